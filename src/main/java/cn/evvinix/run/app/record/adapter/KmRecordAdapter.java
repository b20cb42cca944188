/*
 * Shows one list row per split, numbered from 1, with the split's note and name as text and
 * backgrounds that alternate from row to row. The name text and a tag icon are styled by comparing
 * each split's time with the fastest and slowest values passed to the constructor. Row views are
 * inflated once, and their child views are kept in a holder stored as the view's tag, so recycled
 * rows skip the lookups.
 */
package cn.evvinix.run.app.record.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.record.model.RecordMeta;
import cn.evvinix.run.utils.FontUtils;

import java.util.List;

public class KmRecordAdapter extends BaseAdapter {

    /**
     * Row background is chosen by position % 2: positions 0, 2 and 4 use the first colour, and
     * positions 1, 3 and 5 use the second.
     */
    private static int[] rowColors = new int[]{Color.parseColor("#f8f8f8"), Color.parseColor("#fff4f4f4")};

    private List<RecordMeta> splits;
    private Context context;
    /**
     * Compared with each split's getTime() by exact equality to pick the slow or fast styling,
     * with no tolerance.
     */
    private long fastestSpeed;
    private long slowestSpeed;

    public KmRecordAdapter(Context context, List<RecordMeta> splits, long fastestSpeed, long slowestSpeed) {
        this.splits = splits;
        this.fastestSpeed = fastestSpeed;
        this.slowestSpeed = slowestSpeed;
        this.context = context;
    }

    public RecordMeta getSplit(int position) {
        return splits.get(position);
    }

    @Override
    public int getCount() {
        return splits.size();
    }

    @Override
    public Object getItem(int position) {
        return getSplit(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        KmViewHolder holder;

        // Only a freshly inflated row looks up its views and applies fonts; a recycled row takes
        // the holder back from its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_every_km_record,
                    parent, false);
            holder = new KmViewHolder();
            holder.distanceView = (TextView) convertView.findViewById(R.id.tv_content_distance);
            holder.speedView = (TextView) convertView.findViewById(R.id.tv_content_speed);
            holder.durationView = (TextView) convertView.findViewById(R.id.tv_content_duration);
            holder.speedTagView = (ImageView) convertView.findViewById(R.id.iv_speed_tag);

            // change font
            FontUtils.applyTypeface(holder.distanceView, holder.speedView, holder.durationView);

            convertView.setTag(holder);
        } else {
            holder = (KmViewHolder) convertView.getTag();
        }

        RecordMeta split = getSplit(position);
        // Rows are numbered from 1, so position 0 shows "1".
        holder.distanceView.setText("" + (position + 1));
        holder.durationView.setText(split.getNote());
        holder.speedView.setText(split.getName());

        // A lone split is never tagged, even if its time equals the fastest or slowest value.
        // Slowest is tested before fastest, so when both limits hold the same time the slow tag
        // wins. Every branch sets both visibility and colour because a recycled row keeps the
        // previous row's styling.
        if (getCount() == 1) {
            holder.speedTagView.setVisibility(View.INVISIBLE);
            holder.speedView.setTextColor(Color.parseColor("#ff485051"));
        } else if (split.getTime() == slowestSpeed) {
            holder.speedTagView.setVisibility(View.VISIBLE);
            holder.speedTagView.setImageResource(R.drawable.img_speed_low);
            holder.speedView.setTextColor(Color.parseColor("#f45448"));
        } else if (split.getTime() == fastestSpeed) {
            holder.speedTagView.setVisibility(View.VISIBLE);
            holder.speedTagView.setImageResource(R.drawable.img_speed_high);
            holder.speedView.setTextColor(Color.parseColor("#3bb814"));
        } else {
            holder.speedTagView.setVisibility(View.INVISIBLE);
            holder.speedView.setTextColor(Color.parseColor("#ff485051"));
        }

        convertView.setBackgroundColor(rowColors[position % 2]);

        return convertView;
    }

    private class KmViewHolder {
        TextView distanceView;
        TextView speedView;
        TextView durationView;
        ImageView speedTagView;

    }
}
