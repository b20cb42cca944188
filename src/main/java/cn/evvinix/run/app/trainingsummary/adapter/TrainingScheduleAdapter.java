/*
 * List adapter that mixes week header rows and day rows in one schedule. getItemViewType returns 0
 * (header) when an entry isActive and 1 (day) otherwise. getView builds or reuses the holder that
 * matches the type, relying on getViewTypeCount being 2 so the list only hands back a convertView
 * of the same type. Headers are disabled, so only day rows reach onItemClick, which opens the
 * detail screen for that day's date. recoupMode changes how missed days are marked.
 */
package cn.evvinix.run.app.trainingsummary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.trainingsummary.entity.TrainingScheduleInfo;
import cn.evvinix.run.app.trainingsummary.ui.TrainingDetailActivity;

import java.util.List;
import java.util.Locale;

public class TrainingScheduleAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    /**
     * The caller's list is kept as passed, not copied, so later changes to it must be followed by
     * notifyDataSetChanged.
     */
    private List<TrainingScheduleInfo> items;
    private Context context;
    private boolean recoupMode;

    public TrainingScheduleAdapter(List<TrainingScheduleInfo> items, Context context) {
        this.items = items;
        this.context = context;
    }

    private void bindHeader(ScheduleHeaderViewHolder holder, int position) {
        // The cast requires every entry with isActive true to be an ExerciseProgress.
        TrainingScheduleInfo.ExerciseProgress item = (TrainingScheduleInfo.ExerciseProgress) getScheduleItem(position);
        // The week's total duration is in seconds, shown as minutes. For example, 1800 reads
        // 跑步30分钟, and integer division turns 90 into 1.
        holder.titleView.setText(String.format(Locale.getDefault(), "第%d周", item.getWeekIndex()));
        holder.subTitleView.setText(String.format(Locale.getDefault(), "跑步%d分钟", item.getDuration() / 60));
    }

    private void bindItem(ScheduleItemViewHolder holder, int position) {
        // The cast requires every entry with isActive false to be an ExerciseItem.
        TrainingScheduleInfo.ExerciseItem item = (TrainingScheduleInfo.ExerciseItem) getScheduleItem(position);
        // For today only the today label is shown. Day-of-month and weekday are written for other
        // days and cleared for today, since a reused view may still hold another day's.
        if (item.isToday()) {
            holder.todayView.setVisibility(View.VISIBLE);
            holder.dayOfMonthView.setText("");
            holder.dayOfWeekView.setText("");
        } else {
            holder.todayView.setVisibility(View.INVISIBLE);
            holder.dayOfMonthView.setText(padTwoDigits(item.getDayOfMonth()));
            holder.dayOfWeekView.setText(weekdayName(item.getDayOfWeek()));
        }
        // Exercise type 1 is a rest day: it gets the rest icon, the fixed text 休息 and no status
        // icon; every other type gets the training icon and its note.
        if (item.getExerciseType() == 1) {
            holder.typeIcon.setImageResource(R.drawable.img_xiu);
            holder.exerciseView.setText("休息");
            holder.statusIcon.setImageDrawable(null);
        } else {
            holder.typeIcon.setImageResource(R.drawable.img_lian);
            holder.exerciseView.setText(item.getNote());
            // Status 1 shows the recoup icon in recoupMode and the red warning otherwise, and
            // status 2 shows the green check. Any other status clears the icon so a reused row
            // does not keep an old one.
            if (item.getStatus() == 1) {
                if (recoupMode) {
                    holder.statusIcon.setImageResource(R.drawable.img_recoup);
                } else {
                    holder.statusIcon.setImageResource(R.drawable.img_warning_red);
                }
            } else if (item.getStatus() == 2) {
                holder.statusIcon.setImageResource(R.drawable.img_checked_green);
            } else {
                holder.statusIcon.setImageDrawable(null);
            }
        }
    }

    /**
     * Maps 1 to 7 onto Sunday to Saturday, the same numbering as Calendar.DAY_OF_WEEK; for
     * example, 4 gives Wednesday. Any other value falls back to Sunday.
     */
    private String weekdayName(int day) {
        String weekday;
        switch (day) {
            case 1:
                weekday = context.getString(R.string.sunday);
                break;
            case 2:
                weekday = context.getString(R.string.monday);
                break;
            case 3:
                weekday = context.getString(R.string.tuesday);
                break;
            case 4:
                weekday = context.getString(R.string.wednesday);
                break;
            case 5:
                weekday = context.getString(R.string.thursday);
                break;
            case 6:
                weekday = context.getString(R.string.friday);
                break;
            case 7:
                weekday = context.getString(R.string.saturday);
                break;
            default:
                weekday = context.getString(R.string.sunday);
                break;
        }
        return weekday;
    }

    /**
     * Pads single digits with a leading zero: 7 gives 07, and 15 stays 15.
     */
    private String padTwoDigits(int d) {
        if (d >= 10) {
            return ""+d;
        } else {
            return "0"+d;
        }
    }

    public TrainingScheduleInfo getScheduleItem(int position) {
        return items.get(position);
    }

    public void setRecoupMode(boolean recoupMode) {
        // The list is redrawn only when the mode actually changes.
        if (this.recoupMode != recoupMode) {
            this.recoupMode = recoupMode;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getScheduleItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the data changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        final TrainingScheduleInfo scheduleItem = getScheduleItem(position);
        return scheduleItem.isActive() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int viewType = getItemViewType(position);
        if (viewType == 0) {
            ScheduleHeaderViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_training_schedule_header, parent, false);
                holder = new ScheduleHeaderViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.subTitleView = (TextView) convertView.findViewById(R.id.tv_sub_title);
                convertView.setTag(holder);
            } else {
                holder = (ScheduleHeaderViewHolder) convertView.getTag();
            }
            bindHeader(holder, position);
        } else {// viewType == 1
            ScheduleItemViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_training_schedule_item, parent, false);
                holder = new ScheduleItemViewHolder();
                holder.dayOfMonthView = (TextView) convertView.findViewById(R.id.tv_day_of_month);
                holder.dayOfWeekView = (TextView) convertView.findViewById(R.id.tv_day_of_week);
                holder.todayView = (TextView) convertView.findViewById(R.id.tv_today);
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_type);
                holder.exerciseView = (TextView) convertView.findViewById(R.id.tv_exercise_content);
                holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_status);
                convertView.setTag(holder);
            } else {
                holder = (ScheduleItemViewHolder) convertView.getTag();
            }
            bindItem(holder, position);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only day rows are enabled, which keeps header rows out of onItemClick.
        return getItemViewType(position) == 1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Adapter adapter = parent.getAdapter();
        // The item is read through the adapter the list reports, at the clicked position. The cast
        // holds because only day rows are enabled.
        TrainingScheduleInfo.ExerciseItem item = (TrainingScheduleInfo.ExerciseItem) adapter.getItem(position);
        TrainingDetailActivity.start(context, item.getExerciseDate());
    }

    /**
     * Holders are stored in each row's tag, so findViewById runs once per inflated row.
     */
    private static class ScheduleHeaderViewHolder {
        TextView titleView;
        TextView subTitleView;
    }

    private static class ScheduleItemViewHolder {
        TextView dayOfMonthView;
        TextView dayOfWeekView;
        TextView todayView;
        ImageView typeIcon;
        TextView exerciseView;
        ImageView statusIcon;
    }

}
