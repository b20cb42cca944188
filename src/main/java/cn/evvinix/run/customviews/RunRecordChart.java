/*
 * A FrameLayout that stacks a ChartView under an OverlayView, with both filling the container.
 * Each child is given this container when it is created. setData hands the arrays to the chart.
 * The container claims every touch stream from its parent, and it keeps package-visible fields for
 * data, markers, scale, the no-data text and the selection listener.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 图表
 */
public class RunRecordChart extends FrameLayout {
    private ChartView chart;

    boolean dataReady = false;
    float scale;
    PointF[] dataPoints;
    PointF[] markerPoints;


    public RunRecordChart(Context context) {
        super(context);
        initViews(context);
    }

    public RunRecordChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public RunRecordChart(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Adding order matters: the overlay is added second, so FrameLayout draws it on top and offers
     * it touches first.
     */
    private void initViews(Context context) {
        chart = new ChartView(this,context);
        chart.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(chart);

        OverlayView overlayView = new OverlayView(this,context);
        overlayView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(overlayView);
    }

    /**
     * Passes the arrays to the chart unchanged; no length or null check happens here.
     */
    public void setData(float[] xData, float[] yData) {
        chart.setData(xData, yData);
    }


    //**********************************************************************************************

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs for every event, including ACTION_DOWN, so a scrolling parent cannot take over a
        // drag on the chart.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    //**********************************************************************************************


    private String noDataText = "No Data!";

    /**
     * postInvalidate schedules a redraw and can be called from a background thread.
     */
    public void setNoDataText(String hint) {
        this.noDataText = hint;
        postInvalidate();
    }

    ValueSelectListener valueSelectListener;

    public void setOnValueSelectListener(ValueSelectListener listener) {
        this.valueSelectListener = listener;
    }


}
