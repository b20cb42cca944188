/*
 * Custom View that draws one list of floats twice: as a filled gradient area, and as a 1.3dp line
 * in the main colour on top of it. The plot rectangle is inset from the view edges and is framed
 * by grid lines, axis labels and three value labels. setData pushes the values to both series and
 * stores colour, labels and scale. onSizeChanged places the plot rectangle, resizes both series
 * and computes label positions. onDraw paints the grid, then the series, then the labels. Label
 * positions depend on the scales, so setScale must run before setAxisLabels or a size change.
 */
package cn.evvinix.run.app.record.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.evvinix.run.R;

import java.util.Arrays;
import java.util.List;

public class RecordChartView extends View {
    private ChartSeries<Float> primaryChart;
    private ChartSeries<Float> secondaryChart;
    private Rect bounds;
    private Paint paint;
    private String[] valueLabels;
    private String[] xLabels;
    private String[] yLabels;
    private float[] xPositions;
    private float[] yPositions;
    private float xScale;
    private float yScale;
    private int mainColor;

    public RecordChartView(Context context) {
        super(context);
        initPaints(context);
    }

    public RecordChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    public RecordChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    private void initPaints(Context context) {
        // Pixels per dp, used to size the line stroke.
        float dp = getResources().getDisplayMetrics().density;
        primaryChart = new ChartSeries<>(this);
        primaryChart.setSmooth(false);
        primaryChart.setFilled(true);

        secondaryChart = new ChartSeries<>(this);
        secondaryChart.setSmooth(false);
        secondaryChart.setStrokeWidth(1.3f * dp);
        secondaryChart.setFilled(false);

        bounds = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (isInEditMode()) {
            ChartSeries.ValueMapper<Float> tr = new ChartSeries.ValueMapper<Float>() {
                @Override
                public float map(Float min, Float max, Float value) {
                    // Preview mapper: the first argument is the top value, so with (50, 0) the
                    // value 50 maps to 1 and 0 to 0, and 20 gives (20-0)/(50-0) = 0.4.
                    float range = min - max;
                    return (value - max) / range;
                }
            };
            List<Float> values = Arrays.asList(20f, 22f, 26f, 30f, 15f, 19f, 41f, 30f, 20f, 22f, 26f, 30f, 15f, 19f, 41f, 30f, 20f, 22f, 26f, 30f, 15f, 19f, 41f, 30f);
            primaryChart.setData(values, 50f, 0f, tr);
            secondaryChart.setData(values, 50f, 0f, tr);
        }
    }

    /**
     * Bundles everything setData needs; topValue and bottomValue reach the mapper as its first and
     * second arguments.
     */
    public static class ChartData {
        public List<Float> values;
        public Float topValue;
        public Float bottomValue;
        public ChartSeries.ValueMapper<Float> mapper;
        public int color;
        public String topLabel;
        public String middleLabel;
        public String bottomLabel;
        public float xScale;
        public float yScale;
        public String[] xLabels;
        public String[] yLabels;
    }

    private void drawLabels(Canvas canvas) {
        // Nothing is drawn until value labels and both axis label arrays have been set.
        if (valueLabels == null || xLabels == null || yLabels == null) {
            return;
        }
        float dp = getResources().getDisplayMetrics().density;
        Paint paint = this.paint;
        Rect bounds = this.bounds;

        paint.setTextSize(10 * dp);
        paint.setColor(mainColor);
        paint.setTextAlign(Paint.Align.RIGHT);
        // valueLabels[2] sits right-aligned just above the plot's top edge, in the main colour.
        float y = bounds.top - 4 * dp - paint.descent();
        canvas.drawText(valueLabels[2], bounds.right, y, paint);
        paint.setColor(getResources().getColor(R.color.Cf_53));
        float h = (paint.descent() - paint.ascent());
        // valueLabels[1] is right-aligned one text line below the x-axis labels.
        y = bounds.bottom + 4 * dp + h - paint.ascent();
        canvas.drawText(valueLabels[1], bounds.right, y, this.paint);
        paint.setTextAlign(Paint.Align.LEFT);
        y = bounds.top - 4 * dp - paint.descent();
        // valueLabels[0] is left-aligned 10dp from the view edge, on the same baseline as
        // valueLabels[2].
        canvas.drawText(valueLabels[0], 10 * dp, y, paint);

        paint.setTextAlign(Paint.Align.RIGHT);
        // Baseline offset that centres each y label vertically on its grid line.
        h = -((paint.descent() - paint.ascent()) / 2 + paint.ascent());
        float x = bounds.left - 4 * dp;
        // Relies on yPositions being at least as long as yLabels; setAxisLabels sizes both
        // together.
        for (int i = 0; i < yLabels.length; i++) {
            y = yPositions[i];
            canvas.drawText(yLabels[i], x, y + h, paint);
        }

        paint.setTextAlign(Paint.Align.CENTER);
        // x labels are centred on their grid lines, just below the plot's bottom edge.
        y = bounds.bottom + 4 * dp - paint.ascent();
        for (int i = 0; i < xLabels.length; i++) {
            x = xPositions[i];
            canvas.drawText(xLabels[i], x, y, paint);
        }
    }

    private void drawGrid(Canvas canvas) {
        Rect bounds = this.bounds;
        Paint paint = this.paint;
        // Grid lines appear only after setAxisLabels, but the left and bottom axes are always
        // drawn.
        if (xPositions != null && yPositions != null) {
            paint.setColor(getResources().getColor(R.color.Cbg_13));
            for (float x : xPositions) {
                canvas.drawLine(x, bounds.top, x, bounds.bottom, paint);
            }
            for (float y : yPositions) {
                canvas.drawLine(bounds.left, y, bounds.right, y, paint);
            }
        }
        paint.setColor(getResources().getColor(R.color.Cf));
        canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, paint);
        canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, paint);
    }

    public void setScale(float xScale, float yScale) {
        this.xScale = xScale;
        this.yScale = yScale;
    }

    public void setValueLabels(String top, String middle, String bottom) {
        // Order matters: drawLabels draws index 0 at the top left, index 2 at the top right and
        // index 1 below the axis.
        valueLabels = new String[]{top, middle, bottom};
    }

    public void setAxisLabels(String[] xLabels, String[] yLabels) {
        this.xLabels = xLabels;
        // The position arrays are filled in onSizeChanged, and here at once when the view already
        // has a size. Null label arrays throw here.
        xPositions = new float[xLabels.length];
        this.yLabels = yLabels;
        yPositions = new float[yLabels.length];
        if (getWidth() > 0 && getHeight() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw order sets the layering: the grid under the filled area, the line above it, and the
        // labels last.
        drawGrid(canvas);

        primaryChart.draw(canvas);
        secondaryChart.draw(canvas);

        drawLabels(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getPaddingLeft() + getPaddingRight();
        float dp = getResources().getDisplayMetrics().density;
        // Requests only the padding as width and 184dp plus padding as height; resolveSize lets
        // the parent's spec override either, so a wrap_content width gets just the padding.
        int h = getPaddingBottom() + getPaddingTop() + (int) (184 * dp);
        w = resolveSize(w, widthMeasureSpec);
        h = resolveSize(h, heightMeasureSpec);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float dp = getResources().getDisplayMetrics().density;
        Rect bounds = this.bounds;
        // Fixed insets leave room for the labels: at density 2, a 400x368 view gets a plot from
        // (56,56) to (370,284).
        bounds.left = (int) (28 * dp);
        bounds.right = w - (int) (15 * dp);
        bounds.top = (int) (28 * dp);
        bounds.bottom = h - (int) (42 * dp);

        primaryChart.setBounds(bounds.left, bounds.top, bounds.width(), bounds.height());
        secondaryChart.setBounds(bounds.left, bounds.top, bounds.width(), bounds.height());

        if (xPositions != null) {
            float step = bounds.width() / xScale;
            for (int i = 0; i < xPositions.length; i++) {
                xPositions[i] = i * step + bounds.left;
            }
        }

        if (yPositions != null) {
            float step = bounds.height() / yScale;
            for (int i = 0; i < yPositions.length; i++) {
                // y positions climb from the bottom edge, so index 0 lies on the x axis.
                yPositions[i] = bounds.bottom - i * step;
            }
        }
    }

    public void setData(ChartData data) {
        // Both series get the same values, range and mapper; only their paints differ.
        primaryChart.setData(data.values, data.topValue, data.bottomValue, data.mapper);
        secondaryChart.setData(data.values, data.topValue, data.bottomValue, data.mapper);
        setMainColor(data.color);
        setValueLabels(data.topLabel, data.middleLabel, data.bottomLabel);
        // The scale is set before the axis labels so the positions computed inside setAxisLabels
        // use it.
        setScale(data.xScale, data.yScale);
        setAxisLabels(data.xLabels, data.yLabels);
    }

    public void setMainColor(int color) {
        this.mainColor = color;
        int[] colors = new int[2];
        // The gradient runs from the same colour with alpha set to zero at the bottom to the
        // colour itself.
        colors[0] = color & 0x00ffffff;
        colors[1] = color;
        float[] positions = new float[2];
        positions[0] = 0;
        positions[1] = 1f;
        primaryChart.setGradient(colors, positions);
        // The line series gets the plain colour; no gradient is set on it.
        secondaryChart.setColor(color);
    }
}
