/*
 * Shows a recorded run's curves as a vertical stack of titled chart items, acting as the
 * RecordChartListener for RecordChartPresenterImpl. Each resume builds a presenter from the host
 * activity's intent and calls loadCharts. The presenter's three callbacks then each inflate one
 * item, with its own title and icon, and add it to chartContainer.
 */
package cn.evvinix.run.app.record.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.record.presenter.RecordChartPresenter;
import cn.evvinix.run.app.record.presenter.RecordChartPresenterImpl;
import cn.evvinix.run.app.record.view.RecordChartListener;
import cn.evvinix.run.app.record.widget.RecordChartView;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.DialogUtil;

/**
 * Appends one chart item to the panel per presenter callback. addChartListener(ScreenshotCallback) renders the whole
 * panel.
 */
public class RunDataChartFragment extends BaseChartFragment implements
        RecordChartListener {

    private RecordChartPresenter presenter;
    private ViewGroup chartContainer;
    
    /**
     * Inflates an item against chartContainer without attaching it, sets the title text and left
     * icon, and hands the data to the curve view; the caller adds the result.
     */
    private View createChartItem(int res, int icon, RecordChartView.ChartData chartData) {
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.layout_run_data_chart_item, chartContainer, false);
        TextView textView = (TextView) view.findViewById(R.id.tv_title);
        textView.setText(res);
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        ((RecordChartView) view.findViewById(R.id.chart_curve))
                .setData(chartData);
        return view;
    }

    /**
     * Returns a new instance with no arguments, since the chart data comes from the activity
     * intent.
     */
    public static BaseChartFragment onRecordStart() {
        return new RunDataChartFragment();
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        chartContainer = (ViewGroup) view.findViewById(R.id.ll_chart_panel);
    }

    @Override
    protected void onStart2() {
        
    }

    @Override
    protected void onResume2() {
        presenter = new RecordChartPresenterImpl(this, getActivity().getIntent());
        presenter.loadCharts();
    }

    @Override
    public void onRetry() {
        DialogUtil.showProgress(getActivity());
    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_run_data_chart;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * addChartListener(ChartData) appends the altitude item, removeChartListener the frequency
     * item and notifyChartChanged the heart-rate item. Items stack in whatever order the presenter
     * calls these.
     */
    @Override
    public void addChartListener(RecordChartView.ChartData chartData) {
        chartContainer.addView(createChartItem(R.string.altitude_curve, R.drawable.ic_elevation_white, chartData));
    }

    @Override
    public void removeChartListener(RecordChartView.ChartData chartData) {
        chartContainer.addView(createChartItem(R.string.frequency_curve, R.drawable.ic_frequency_white, chartData));
    }

    @Override
    public void notifyChartChanged(RecordChartView.ChartData chartData) {
        chartContainer.addView(createChartItem(R.string.heartrate_curve, R.drawable.ic_heartrate_white, chartData));
    }

    /**
     * Renders chartContainer at its current width and height, so it should run after layout, when
     * those sizes are non-zero.
     */
    @Override
    protected void addChartListener(ScreenshotCallback callback) {
        View view = chartContainer;
        callback.onCaptured(BitmapUtil.createBitmapFromView(view, view.getWidth(), view.getHeight()));
    }

}
