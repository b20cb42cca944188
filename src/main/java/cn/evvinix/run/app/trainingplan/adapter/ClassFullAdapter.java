/*
 * List adapter for training classes that inflates one row layout per item and reuses rows through
 * a view holder stored in the view's tag. setClasses copies the caller's items into the adapter's
 * own list, so later changes to the caller's list are not seen until setClasses is called again.
 * How a row looks depends on the item's sequence value compared with the PlanSettings state
 * constants. Running rows show either no extras or a calendar line, progress and an in-progress
 * tip. Idle rows show a tip image taken from the item's notes. Done rows hide all extras and
 * cannot be clicked.
 */
package cn.evvinix.run.app.trainingplan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.trainingplan.model.PlanSettings;

import java.util.ArrayList;
import java.util.List;

public class ClassFullAdapter extends BaseAdapter {
    private List<PlanSettings> classes = new ArrayList<>();
    /**
     * Kept from the constructor, but rows are inflated from the parent's context instead.
     */
    private final Context context;

    public ClassFullAdapter(Context context) {
        this.context = context;
    }

    public PlanSettings getItemAt(int position) {
        // Throws IndexOutOfBoundsException for any position outside 0 to getCount() minus 1.
        return classes.get(position);
    }

    public void setClasses(List<PlanSettings> list) {
        // Replaces the content in place. A null list throws from addAll after the old items have
        // already been cleared.
        classes.clear();
        classes.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return classes.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever setClasses reorders the data.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FullClassViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.adapter_training_class_full, parent, false);
            holder = new FullClassViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (FullClassViewHolder) convertView.getTag();
        }
        holder.bind(getItemAt(position));
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        PlanSettings item = getItemAt(position);
        // Only rows whose sequence equals STATE_DONE are disabled; every other value, including
        // unknown ones, stays clickable.
        return item.getSequence() != PlanSettings.STATE_DONE;
    }

    private class FullClassViewHolder {
        private final ImageView postView;
        private final TextView nameView;
        private final TextView goalView;
        private final ImageView tipsView;
        private final TextView calendarView;
        private final View progressPanel;
        private final ProgressBar progressBar;
        private final TextView progressText;

        public FullClassViewHolder(View view) {
            postView = (ImageView) view.findViewById(R.id.iv_class_post);
            nameView = (TextView) view.findViewById(R.id.tv_class_name);
            goalView = (TextView) view.findViewById(R.id.tv_class_goal);
            tipsView = (ImageView) view.findViewById(R.id.iv_class_tips);
            calendarView = (TextView) view.findViewById(R.id.tv_class_calendar);
            progressPanel = view.findViewById(R.id.ll_class_progress_panel);
            progressBar = (ProgressBar) view.findViewById(R.id.pb_class_progress);
            progressText = (TextView) view.findViewById(R.id.tv_class_progress);
        }

        /**
         * The image, name and description are set for every row, and the extras below are set per
         * state. A sequence matching none of the three constants leaves the extras as the reused
         * view last had them.
         */
        public void bind(PlanSettings object) {
            MyApplication.displayWithDefaults(object.getLabel(), postView);
            nameView.setText(object.getName());
            goalView.setText(object.getDescription());
            int state = object.getSequence();
            if (state == PlanSettings.STATE_RUNNING) {
                // A visible running item hides all extras and clears the tip image. Otherwise the
                // item shows its duration and count in the calendar line and uses its order value
                // for both the bar and the text. For example, an order of 40 sets the progress to
                // 40 and formats 40 into R.string.completion.
                if (object.isVisible()) {
                    calendarView.setVisibility(View.GONE);
                    progressPanel.setVisibility(View.GONE);
                    tipsView.setVisibility(View.GONE);
                    tipsView.setImageDrawable(null);
                } else {
                    calendarView.setVisibility(View.VISIBLE);
                    progressPanel.setVisibility(View.VISIBLE);
                    Context context = calendarView.getContext();
                    String weeks = context.getString(R.string.day_of_train, object.getDuration(), object.getCount());
                    calendarView.setText(weeks);
                    int traveled = object.getOrder();
                    progressBar.setProgress(traveled);
                    progressText.setText(context.getString(R.string.completion, traveled));
                    tipsView.setVisibility(View.VISIBLE);
                    tipsView.setImageResource(R.drawable.img_tips_in_progress);
                }
            } else if (state == PlanSettings.STATE_IDLE) {
                calendarView.setVisibility(View.GONE);
                progressPanel.setVisibility(View.GONE);
                tipsView.setVisibility(View.VISIBLE);
                // The idle tip image is loaded from the item's notes through the default image
                // loader.
                MyApplication.displayDefault(object.getNotes(), tipsView);
            } else if (state == PlanSettings.STATE_DONE) {
                calendarView.setVisibility(View.GONE);
                progressPanel.setVisibility(View.GONE);
                tipsView.setVisibility(View.GONE);
            }
        }
    }
}
