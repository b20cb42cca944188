/*
 * List adapter for weight history records. Each row shows the weight, its signed change coloured
 * by direction, and the record's time. setRecords copies the given records into the adapter's own
 * list. Neither setRecords nor clear calls notifyDataSetChanged, so callers must do that
 * themselves.
 */
package cn.evvinix.run.app.trainingsummary.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.trainingsummary.entity.WeightHistoryRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Weight History Record Adapter
 */
public class WeightRecordAdapter extends BaseAdapter {
    private List<WeightHistoryRecord> records = new ArrayList<>();
    /**
     * A single formatter per adapter, reused for every row, printing the month, day, hour and
     * minute.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd hh:mm", Locale.getDefault());

    public void clear() {
        this.records.clear();
    }

    public void setRecords(Collection<WeightHistoryRecord> records) {
        this.records.clear();
        // An empty collection leaves the adapter with a count of 0.
        this.records.addAll(records);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WeightRecordViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_weight_record, parent, false);
            holder = new WeightRecordViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A reused row gets its holder back from the tag set when it was inflated.
            holder = (WeightRecordViewHolder) convertView.getTag();
        }
        holder.bind(records.get(position));
        return convertView;
    }

    private class WeightRecordViewHolder {
        private TextView weightView;
        private TextView diffView;
        private TextView timeView;

        public WeightRecordViewHolder(View root) {
            weightView = (TextView) root.findViewById(R.id.tv_weight);
            diffView = (TextView) root.findViewById(R.id.tv_weight_difference);
            timeView = (TextView) root.findViewById(R.id.tv_time);
        }

        public void bind(WeightHistoryRecord record) {
            float diff = record.getDiff();
            // The weight is printed with %s, so it keeps its own string form; for example, 62.5
            // gives 62.5 kg.
            weightView.setText(String.format("%s kg", record.getWeight()));
            // A drop is green and keeps its own minus sign: -0.46 gives -0.5 kg. Zero or a gain is
            // red with a forced plus sign: 1.2 gives +1.2 kg, and 0 gives +0.0 kg.
            if (diff < 0) {
                diffView.setText(String.format(Locale.getDefault(), "%.1f kg", diff));
                diffView.setTextColor(Color.GREEN);
            } else {
                diffView.setText(String.format(Locale.getDefault(), "%+.1f kg", diff));
                diffView.setTextColor(Color.RED);
            }

            timeView.setText(dateFormat.format(record.getTime()));
        }
    }
}
