/*
 * Shows per-kilometre speed detail: a header with average, top and bottom pace and a bar chart,
 * above a list of segment rows. initViews inflates the header and attaches it to the list along
 * with an empty view. On each resume, a new segments presenter built from the activity intent
 * loads the data and calls back into the RecordTrackView methods. showTrackSegments sets the list
 * adapter and records whether there are any segments. addChartListener reads that flag to choose
 * which bitmap to return.
 */
package cn.evvinix.run.app.record.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.record.adapter.KmRecordAdapter;
import cn.evvinix.run.app.record.chart.SpeedBarView;
import cn.evvinix.run.app.record.model.RecordMeta;
import cn.evvinix.run.app.record.model.RunSegment;
import cn.evvinix.run.app.record.presenter.RunSegmentsPresenter;
import cn.evvinix.run.app.record.presenter.RunSegmentsPresenterImpl;
import cn.evvinix.run.app.record.view.RecordTrackView;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.FontUtils;
import cn.evvinix.run.utils.FormatUtils;

import java.util.List;

public class SpeedDetailFragment extends BaseChartFragment implements RecordTrackView {

    private ListView listView;
    private RunSegmentsPresenter presenter;
    private TextView averageSpeedView;
    private TextView topSpeedView;
    private TextView bottomSpeedView;
    private SpeedBarView speedChart;
    /**
     * Set in showTrackSegments; false until then, so a capture taken before data arrives uses the
     * capture area.
     */
    private boolean isEmpty;
    private View emptyView;
    private KmRecordAdapter adapter;
    private View titleView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_speed_detail;
    }

    @Override
    protected void onStart2() {
    }

    @Override
    protected void onResume2() {
        presenter = new RunSegmentsPresenterImpl(this, getActivity().getIntent());
        presenter.loadRunSegments();
    }

    public static BaseChartFragment onRecordStart() {
        return new SpeedDetailFragment();
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        // Inflated with a null parent, so the header's root layout params are not resolved against
        // the list.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.layout_speed_detail_header, null);
        listView = (ListView) rootView.findViewById(R.id.lv_km_record);
        averageSpeedView = (TextView) header.findViewById(R.id.tv_average_speed);
        topSpeedView = (TextView) header.findViewById(R.id.tv_top_speed);
        bottomSpeedView = (TextView) header.findViewById(R.id.tv_bottom_speed);
        speedChart = (SpeedBarView) header.findViewById(R.id.speed_chart);
        emptyView = rootView.findViewById(R.id.empty_view);
        titleView = rootView.findViewById(R.id.ll_item_title);
        // Added before showTrackSegments sets an adapter; the false flag makes the header
        // non-selectable.
        listView.addHeaderView(header, null, false);
        listView.setEmptyView(emptyView);

        FontUtils.applyTypeface(bottomSpeedView, averageSpeedView, topSpeedView);
    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    @Override
    protected void addChartListener(ScreenshotCallback callback) {
        if (!isEmpty) {
            View view = getView().findViewById(R.id.ll_capture_area);
            callback.onCaptured(BitmapUtil.createBitmapFromView(view, view.getWidth(), view.getHeight()));
        } else {
            // With no segments, a 1-pixel-high ARGB_8888 bitmap of the empty view's width is
            // returned; createBitmap rejects a zero width, so emptyView must already be laid out.
            callback.onCaptured(Bitmap.createBitmap(emptyView.getWidth(), 1, Bitmap.Config.ARGB_8888));
        }
    }

    @Override
    public void showTrackPoint(long startTime) {
        // Values from 1 to 3599 are formatted as a pace over 1000 metres; 0, negatives and 3600 or
        // more show the infinity string.
        if (startTime > 0 && startTime < 3600) {
            averageSpeedView.setText(FormatUtils.formatPace(startTime, 1000f));
        } else {
            averageSpeedView.setText(R.string.infinity);
        }
    }

    @Override
    public void setTrackStart(long loopStart) {
        // No range check, unlike showTrackPoint: any value, including 0, is formatted.
        topSpeedView.setText(FormatUtils.formatPace(loopStart, 1000f));
    }

    @Override
    public void setTrackEnd(long loopEnd) {
        bottomSpeedView.setText(FormatUtils.formatPace(loopEnd, 1000f));
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void refreshData() {
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void showTrackPoints(List<RunSegment> runTrackList) {
        speedChart.setData(runTrackList);
    }

    @Override
    public void showTrackSegments(List<RecordMeta> runSegments, long recordId, long userId) {
        adapter = new KmRecordAdapter(getActivity(), runSegments, recordId, userId);
        listView.setAdapter(adapter);
        // A null list counts as empty too, so a later capture returns the blank bitmap.
        isEmpty = runSegments == null || runSegments.isEmpty();
    }
}
