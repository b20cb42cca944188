/*
 * Turns activity outlines into one flat list that puts a month summary row ahead of the run rows
 * of each month, then shows that list with two row layouts. The static buildRunRecords2 builds the
 * list; the adapter holds it, and setRecords or addRecords replace or extend it and redraw.
 * getItemViewType and isEnabled both read isSummary(), so summary rows recycle only among
 * themselves and cannot be selected. Each layout's child views are found once and kept in a holder
 * in the view tag, then rebound on every getView call.
 */
package cn.evvinix.run.app.record.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.record.model.RecordSummary;
import cn.evvinix.run.message.ActivityOutline;
import cn.evvinix.run.utils.FontUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RunRecordAdapter extends BaseAdapter {

    /**
     * This empty default is replaced by whatever the constructor receives, which may be null;
     * getCount treats null as zero rows.
     */
    private List<RecordSummary> records = new ArrayList<>();
    private Context context;
    /**
     * When false, every run row hides its status tag whatever the record's status is.
     */
    private boolean showStatusTag;

    public RunRecordAdapter(List<RecordSummary> records, Context context, boolean showStatusTag) {
        this.records = records;
        this.context = context;
        this.showStatusTag = showStatusTag;
    }

    /**
     * Builds the list items, inserting a summary item before the records of each month.
     *
     * @param markedIds records whose start time is contained in one of these ids are shown as not synced
     */
    public static List<RecordSummary> buildRunRecords2(List<ActivityOutline> activities, List<String> markedIds) {

        LogUtil2.debug("ActivityListAdapter", "buildRunRecords() called with: ");

        List<RecordSummary> records = new ArrayList<>();

        if (activities != null) {

            // One Calendar is reused for both the current and the previous activity; the current
            // month is read before the calendar is reset to the previous start time.
            Calendar calendar = Calendar.getInstance();

            // Totals and run count of the month group being built; firstItemIndexOfMonth is the
            // index in records where that group's summary row will be inserted.
            float totalDistance = 0;
            long totalDuration = 0;

            int itemCountOfMonth = 0;

            int firstItemIndexOfMonth = 0;

            RecordSummary.DetailedRecordSummary summary;

            for (int i = 0; i < activities.size(); i++) {

                ActivityOutline act = activities.get(i);

                summary = new RecordSummary.DetailedRecordSummary();

                // update marked status

                if (markedIds != null && markedIds.size() != 0) {

                    // A record counts as marked when any id string contains its start time written
                    // in decimal, so start time 1500 matches the id "1500_x"; a match stops it
                    // from being shown as synced even when its activity id is positive.
                    boolean unMarked = true;

                    for (String id : markedIds) {
                        if (id.contains(act.startTime + "")) {
                            unMarked = false;
                            break;
                        }
                    }

                    summary.setSynced(act.activityID > 0 && unMarked);

                } else {
                    summary.setSynced(act.activityID > 0);
                }

                summary.setTrainRun(!TextUtils.isEmpty(act.userTrainId));

                // act.metrics is read with no null check, so every activity must carry metrics.
                summary.setDistance(act.metrics.totalDistance);
                summary.setDuration(act.metrics.totalDuration);
                summary.setStartTime(act.startTime);

                summary.setPace(FormatUtils.formatPace(act.metrics.totalDuration, act.metrics.totalDistance));

                summary.setActivityId(act.activityID);

                summary.setStatus(act.resultState);


                boolean itemAtFirstInOneMonth;

                calendar.setTimeInMillis(act.startTime);

                int currentItemMonth = calendar.get(Calendar.MONTH);
                // For i == 0 the value stays -1; the first activity is handled by the i == 0 tests
                // below, not by this comparison.
                int lastItemMonth = -1;

                if (i > 0) {
                    calendar.setTimeInMillis(activities.get(i - 1).startTime);
                    lastItemMonth = calendar.get(Calendar.MONTH);
                }

                // True for the first activity or one whose MONTH equals its predecessor's; only
                // the month field is compared, not the year. Only such activities are added to the
                // totals here, and an activity that opens a new month is counted by the reset
                // further down instead.
                itemAtFirstInOneMonth = (i == 0 || currentItemMonth == lastItemMonth);

                if (itemAtFirstInOneMonth) {

                    // Distance is added after a round trip through FormatUtils.formatDouble and
                    // Float.valueOf, whereas the reset at a month change stores the raw distance.
                    totalDistance += Float.valueOf(FormatUtils.formatDouble(act.metrics.totalDistance));
                    totalDuration += act.metrics.totalDuration;

                    itemCountOfMonth++;
                }

                // With a single activity its summary goes to index 0 with count 1 and that
                // activity's totals, and neither month-change branch runs.
                if (activities.size() == 1) {

                    RecordSummary.LapRecordSummary lapSummary = new RecordSummary.LapRecordSummary();
                    lapSummary.setStartTime(act.startTime);
                    lapSummary.setDistance(totalDistance);
                    lapSummary.setDuration(totalDuration);
                    lapSummary.setPace(FormatUtils.formatPace(totalDuration, totalDistance));
                    lapSummary.setRunCount(1);
                    records.add(0, lapSummary);

                } else if (i > 0 && currentItemMonth != lastItemMonth) {

                    // The month has changed, so the previous group is closed. Its summary is
                    // inserted at firstItemIndexOfMonth, ahead of that group's run rows, and dated
                    // by the previous activity. Example: for Jan A, Jan B, Feb C, records is now
                    // [Jan summary (2 runs), A, B].
                    LogUtil2.error("ActivityListAdapter", "[month item count] = " + itemCountOfMonth);
                    LogUtil2.error("ActivityListAdapter", "[total distance] = " + totalDistance);
                    LogUtil2.error("ActivityListAdapter", "[total duration] = " + totalDuration);

                    RecordSummary.LapRecordSummary lapSummary = new RecordSummary.LapRecordSummary();
                    lapSummary.setStartTime(activities.get(i - 1).startTime);
                    lapSummary.setDistance(totalDistance);
                    lapSummary.setDuration(totalDuration);
                    lapSummary.setPace(FormatUtils.formatPace(totalDuration, totalDistance));
                    lapSummary.setRunCount(itemCountOfMonth);
                    records.add(firstItemIndexOfMonth, lapSummary);

                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.debug("ActivityListAdapter", "[item index] = " + i);
                        LogUtil2.debug("ActivityListAdapter", "[cur item month] = " + currentItemMonth);
                        LogUtil2.debug("ActivityListAdapter", "[pre item month] = " + lastItemMonth);
                        LogUtil2.debug("ActivityListAdapter", "[first item index of same month] = " + firstItemIndexOfMonth);
                        LogUtil2.debug("ActivityListAdapter", "[start time] = " + act.startTime);
                    }

                    // The current activity opens the new group, so the counters restart from it
                    // rather than from zero.
                    itemCountOfMonth = 1;

                    totalDistance = act.metrics.totalDistance;
                    totalDuration = act.metrics.totalDuration;

                    // The current run row has not been added yet, so this is the index it will
                    // take, and the next summary is inserted there, before it.
                    firstItemIndexOfMonth = records.size();

                    // If the month-opening activity is also the last one, its one-run summary is
                    // inserted now because no later iteration will do it. Continuing the example
                    // gives [Jan (2), A, B, Feb (1), C].
                    if (i == activities.size() - 1) {
                        lapSummary = new RecordSummary.LapRecordSummary();
                        lapSummary.setStartTime(act.startTime);
                        lapSummary.setDistance(totalDistance);
                        lapSummary.setDuration(totalDuration);
                        lapSummary.setPace(FormatUtils.formatPace(totalDuration, totalDistance));
                        lapSummary.setRunCount(1);
                        records.add(firstItemIndexOfMonth, lapSummary);
                        itemCountOfMonth = 1;
                    }
                } else if (i == activities.size() - 1) {

                    // The last activity is still in the ongoing month, so that group's summary is
                    // inserted with the accumulated count and dated by this activity.
                    RecordSummary.LapRecordSummary lapSummary = new RecordSummary.LapRecordSummary();
                    lapSummary.setStartTime(act.startTime);
                    lapSummary.setDistance(totalDistance);
                    lapSummary.setDuration(totalDuration);
                    lapSummary.setPace(FormatUtils.formatPace(totalDuration, totalDistance));
                    lapSummary.setRunCount(itemCountOfMonth);
                    records.add(firstItemIndexOfMonth, lapSummary);

                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.debug("ActivityListAdapter", "[item index] = " + i);
                        LogUtil2.debug("ActivityListAdapter", "[cur item month] = " + currentItemMonth);
                        LogUtil2.debug("ActivityListAdapter", "[pre item month] = " + lastItemMonth);
                        LogUtil2.debug("ActivityListAdapter", "[first item index of same month] = " + firstItemIndexOfMonth);
                        LogUtil2.debug("ActivityListAdapter", "[start time] = " + act.startTime);
                    }
                }

                // Run rows are appended after any inserts for this step, which leaves each summary
                // row ahead of the runs it covers.
                records.add(summary);
            }

            LogUtil2.debug("ActivityListAdapter", "buildRunRecords() returned: " + records.size());
        }

        // A null activities list, like an empty one, yields an empty result.
        return records;
    }

    public RecordSummary getRecord(int position) {
        return records.get(position);
    }

    public List<RecordSummary> getRecords() {
        return records;
    }

    /**
     * Appends into the list object already held, so a list passed to the constructor or to
     * setRecords is changed as well. That list must be non-null and must accept additions.
     */
    public void addRecords(List<RecordSummary> records) {
        this.records.addAll(records);
        notifyDataSetChanged();
    }

    /**
     * Keeps the given list object itself, so later changes made by the caller show up after the
     * next redraw.
     */
    public void setRecords(List<RecordSummary> records) {
        this.records = records;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 marks a summary row and 1 a run row; both values stay below getViewTypeCount().
        return getRecord(position).isSummary() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // ListView only hands back a convertView of the same view type, which is why the tag can
        // be cast to the matching holder.
        if (getItemViewType(position) == 0) {
            RunSummaryHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_run_summary, parent, false);
                holder = new RunSummaryHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (RunSummaryHolder) convertView.getTag();
            }
            // Summary rows must be LapRecordSummary and other rows DetailedRecordSummary, as
            // buildRunRecords2 builds them; any other subclass fails the cast.
            holder.bind((RecordSummary.LapRecordSummary) getRecord(position));
        } else {
            RunHistoryHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_run_history, parent, false);
                holder = new RunHistoryHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (RunHistoryHolder) convertView.getTag();
            }
            holder.bind((RecordSummary.DetailedRecordSummary) getRecord(position));
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Summary rows return false, so the list treats them as not clickable.
     */
    @Override
    public boolean isEnabled(int position) {
        return !getRecord(position).isSummary();
    }

    /**
     * Caches the views of a summary row; fonts are applied once when the holder is created, not on
     * each bind.
     */
    private class RunSummaryHolder {
        private TextView totalCountView;
        private TextView yearMonthView;
        private TextView distanceView;
        private TextView paceView;

        public RunSummaryHolder(View contentView) {
            totalCountView = (TextView) contentView.findViewById(R.id.tv_total_run_count);
            yearMonthView = (TextView) contentView.findViewById(R.id.tv_year_month);
            distanceView = (TextView) contentView.findViewById(R.id.tv_distance);
            paceView = (TextView) contentView.findViewById(R.id.tv_average_speed);

            FontUtils.applyTypeface(yearMonthView, distanceView, paceView);
        }

        public void bind(RecordSummary.LapRecordSummary summary) {

            Context context = paceView.getContext();

            totalCountView.setText(context.getString(R.string.total_run_count, summary.getRunCount()));
            // The month label comes from the summary's start time, which for a month group is the
            // start time of one of its activities.
            yearMonthView.setText(TimeHelper.formatWithPattern(summary.getStartTime(), "yyyy.MM"));
            // Distance is divided by 1000 before formatting, and pace is recomputed here from the
            // group's total duration and distance.
            distanceView.setText(FormatUtils.formatDouble(summary.getDistance() / 1000));
            paceView.setText(FormatUtils.formatPace(summary.getDuration(), summary.getDistance()));
        }
    }

    /**
     * Caches the views of a run row; like the summary holder, it applies fonts only once at
     * creation.
     */
    private class RunHistoryHolder {
        private TextView timeView;
        private TextView trainRunView;
        private TextView distanceView;
        private TextView paceView;
        private TextView durationView;
        private View unsyncWarningView;

        // 运动异常提示
        private TextView statusTagView;

        public RunHistoryHolder(View contentView) {
            timeView = (TextView) contentView.findViewById(R.id.tv_time);
            trainRunView = (TextView) contentView.findViewById(R.id.tv_train_run);
            distanceView = (TextView) contentView.findViewById(R.id.tv_distance);
            durationView = (TextView) contentView.findViewById(R.id.tv_duration);
            paceView = (TextView) contentView.findViewById(R.id.tv_pace);
            unsyncWarningView = contentView.findViewById(R.id.v_unsync_warning);
            statusTagView = (TextView) contentView.findViewById(R.id.tv_status_tag);

            // change font
            FontUtils.applyTypeface(durationView, distanceView, paceView);
        }

        /**
         * Status 0 hides the tag. Statuses 6, 5, 1–3 and 4 each map to their own string, and any
         * other value leaves content empty, which also hides it. Visibility is set on every path
         * because holders are reused across rows with different statuses.
         */
        private void updateStatusTag(RecordSummary.DetailedRecordSummary summary) {

            if (showStatusTag) {
                int status = summary.getStatus();
                if (status == 0) {
                    statusTagView.setVisibility(View.GONE);
                } else {
                    String content = "";
                    if (status == 6) {
                        content = context.getString(R.string.run_status_tag_distance_too_short);
                    } else if (status == 5) {
                        content = context.getString(R.string.run_status_tag_pause_too_long);
                    } else if (status == 1 || status == 2 || status == 3) {
                        content = context.getString(R.string.run_status_tag_speed_not_valid);
                    } else if (status == 4) {
                        content = context.getString(R.string.run_status_tag_biking_or_bus);
                    }
                    if (!TextUtils.isEmpty(content)) {
                        statusTagView.setText(content);
                        statusTagView.setVisibility(View.VISIBLE);
                    } else {
                        statusTagView.setVisibility(View.GONE);
                    }
                }
            } else {
                statusTagView.setVisibility(View.GONE);
            }
        }

        public void bind(RecordSummary.DetailedRecordSummary summary) {
            boolean trianRun = summary.getRunType() == 1;
            timeView.setText(TimeHelper.formatDate(summary.getStartTime()));
            trainRunView.setVisibility(trianRun ? View.VISIBLE : View.GONE);
            // Distance is divided by 1000 before formatting, and pace comes from this run's
            // duration and distance.
            distanceView.setText(FormatUtils.formatDouble(summary.getDistance() / 1000));
            durationView.setText(TimeHelper.formatDurationPadded(summary.getDuration()));
            paceView.setText(FormatUtils.formatPace(summary.getDuration(), summary.getDistance()));

            // The warning shows only for unsynced records, which buildRunRecords2 decides from the
            // activity id and the marked ids.
            unsyncWarningView.setVisibility(summary.isSynced() ? View.GONE : View.VISIBLE);

            updateStatusTag(summary); // 运动异常提示
        }
    }
}
