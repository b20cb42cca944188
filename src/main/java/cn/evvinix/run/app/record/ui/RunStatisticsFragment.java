/*
 * Shows a run's summary figures as text fields and can hand a bitmap of them to a screenshot
 * callback. On each resume it builds a new presenter from the host activity's intent and asks it
 * for the statistics. The presenter then calls the RecordMetricsView setters. Each setter looks up
 * its TextView, applies the shared typeface and writes a formatted value. Most setters skip
 * out-of-range values and leave the field as the layout set it, while setMovingTime and
 * setMaxSpeed show the infinity string instead.
 */
package cn.evvinix.run.app.record.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.record.presenter.RunStatisticsPresenter;
import cn.evvinix.run.app.record.presenter.RunStatisticsPresenterImpl;
import cn.evvinix.run.app.record.view.RecordMetricsView;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FontUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.TimeHelper;

import java.util.Locale;

public class RunStatisticsFragment extends BaseChartFragment implements RecordMetricsView {
    /**
     * Null until onResume2 first runs, so getPresenter returns null before that; replaced on every
     * resume.
     */
    private RunStatisticsPresenter presenter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_run_statistics;
    }

    @Override
    protected void onStart2() {
    }

    public static BaseChartFragment onRecordStart() {
        return new RunStatisticsFragment();
    }

    @Override
    protected void onResume2() {
        // A new presenter replaces the old one on every resume, so the statistics are fetched
        // again each time the fragment returns to the foreground; getActivity() must be non-null
        // here.
        presenter = new RunStatisticsPresenterImpl(this, getActivity().getIntent());
        presenter.getRunStatistics2();
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {

    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    @Override
    protected void addChartListener(ScreenshotCallback callback) {
        // Captures only the ll_capture_area subtree at its current laid-out width and height and
        // passes the bitmap to the callback within this call.
        View view = getView().findViewById(R.id.ll_capture_area);
        callback.onCaptured(BitmapUtil.createBitmapFromView(view, view.getWidth(), view.getHeight()));
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void refreshData() {
        // Dismisses the progress dialog that onRetry shows.
        DialogUtil.dismissProgress();
    }

    @Override
    public void onRetry() {
        DialogUtil.showProgress(this.getActivity());
    }

    @Override
    public void setSplitCount(int spitCount) {
        // Inclusive range: 25 leaves tv_heartrate untouched, while 30, 140 and 260 are each
        // written as plain integers.
        if (spitCount >= 30 && spitCount <= 260) {
            TextView tvHeartrate = (TextView) getView().findViewById(R.id.tv_heartrate);
            FontUtils.applyTypeface(tvHeartrate);
            tvHeartrate.setText(String.valueOf(spitCount));
        }
    }

    @Override
    public void setCadence(int cadence) {
        // Exclusive bounds: 0 and 300 are both skipped, while 180 is written as "180".
        if (cadence > 0 && cadence < 300) {
            TextView tvSteprate = (TextView) getView().findViewById(R.id.tv_steprate);
            FontUtils.applyTypeface(tvSteprate);
            tvSteprate.setText(String.valueOf(cadence));
        }
    }

    @Override
    public void setMinAltitude(float minAltitude) {
        TextView tvAltitude = (TextView) getView().findViewById(R.id.tv_altitude);
        FontUtils.applyTypeface(tvAltitude);
        // No range check here; the cast truncates toward zero, so 12.9 shows "12" and -3.7 shows
        // "-3".
        tvAltitude.setText(String.valueOf((int) minAltitude));
    }

    @Override
    public void setElevationGain(float elevationGain) {
        // Only values strictly between 0 and 3 are written, with two decimals in the default
        // locale: 1.2 becomes "1.20", or "1,20" under a comma-decimal locale.
        if (elevationGain > 0 && elevationGain < 3) {
            TextView tvStride = (TextView) getView().findViewById(R.id.tv_stride);
            FontUtils.applyTypeface(tvStride);
            tvStride.setText(String.format(Locale.getDefault(), "%.2f", elevationGain));
        }
    }

    @Override
    public void setMovingTime(long movingTime) {
        TextView tvPace = (TextView) getView().findViewById(R.id.tv_pace);
        FontUtils.applyTypeface(tvPace);
        // Zero or negative moving time shows the infinity string instead of a formatted pace.
        if (movingTime > 0) {
            tvPace.setText(FormatUtils.formatPaceDefault(movingTime));
        } else {
            tvPace.setText(R.string.infinity);
        }
    }

    @Override
    public void setMaxSpeed(float maxSpeed) {
        TextView tvSpeed = (TextView) getView().findViewById(R.id.tv_speed);
        FontUtils.applyTypeface(tvSpeed);
        // Unlike the pace field, zero is formatted as "0.00"; only negative values show infinity.
        if (maxSpeed >= 0) {
            tvSpeed.setText(String.format(Locale.getDefault(), "%.2f", maxSpeed));
        } else {
            tvSpeed.setText(R.string.infinity);
        }
    }

    @Override
    public void setLapCount(int lapsCount) {
        // Zero or negative counts leave tv_stepcount at its layout value.
        if (lapsCount > 0) {
            TextView tvStepcount = (TextView) getView().findViewById(R.id.tv_stepcount);
            FontUtils.applyTypeface(tvStepcount);
            tvStepcount.setText(String.valueOf(lapsCount));
        }
    }

    @Override
    public void setElapsedTime(long elapsedTime) {
        if (elapsedTime > 0) {
            TextView tvDuration = (TextView) getView().findViewById(R.id.tv_duration);
            FontUtils.applyTypeface(tvDuration);
            tvDuration.setText(TimeHelper.formatDurationPadded(elapsedTime));
        }
    }

    @Override
    public void setAverageSpeed(float averageSpeed) {
        if (averageSpeed > 0) {
            TextView tvCalorie = (TextView) getView().findViewById(R.id.tv_calorie);
            FontUtils.applyTypeface(tvCalorie);
            // Truncated, not rounded: 7.9 is shown as "7".
            tvCalorie.setText(String.valueOf((int) averageSpeed));
        }
    }

    @Override
    public void setAltitude(float altitude) {
        // Zero or negative values leave tv_distance unchanged.
        if (altitude > 0) {
            TextView tvDistance = (TextView) getView().findViewById(R.id.tv_distance);
            FontUtils.applyTypeface(tvDistance);
            tvDistance.setText(FormatUtils.formatFloat(altitude));
        }
    }
}
