/*
 * Draws a monthly bar chart of running distance with one bar per day of the month. initSizes fixes
 * every pixel size once, including the total view height, which onMeasure reports as the exact
 * height. setData stores the month's RecordSplits, counts the days in that month and picks an even
 * y-axis scale from the total distance. onDraw then paints the background, grid, axes, titles, y
 * labels, bars and day labels in that order. drawXLabels2 relies on the bar positions that
 * drawBars2 stores in barLeft.
 */
package cn.evvinix.run.app.record.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import cn.evvinix.run.app.record.model.RecordSplits;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import java.util.Calendar;

/**
 * 描述 : 跑步里程柱状图
 */
public class DistanceBarChartView extends View {
    private RecordSplits dailyRecord;
    private Path axisPath;

    private Paint axisPaint;
    private Paint gridPaint;
    private Paint titlePaint;
    private Paint barPaint;
    private Path barPath;

    private TextPaint valuePaint;
    private int valueColor = Color.parseColor("#cccccc");
    private int gridColor = Color.parseColor("#515661");
    private int axisColor = Color.parseColor("#86898e");
    private int titleColor = Color.parseColor("#b3b5b8");
    private int barColor = Color.parseColor("#f87f40");

    private float rightMargin;
    private float bottomMargin;
    private float topMargin;

    private float axisStroke;
    private float gridStroke;

    private int titleSize;
    private float valueLabelHeight;

    private float chartHeight;

    private float labelGap;
    private float valueGap;
    private float xLabelGap;

    private float yAxisX;
    private float baseline;
    private float gridSpacing;

    private float yLabelWidth;
    private float valueLabelWidth;
    private float totalHeight;

    private String distanceTitle = "跑步里程：公里";
    private String dateTitle = "日期：日";
    private String[] yLabels = new String[]{//y轴刻度
            "5", "10"
    };

    int titleHeight;
    private int valueTextSize;
    private int daysInMonth = 30;
    /**
     * The scale top used to size bars; it stays 10 until setData sees a positive total distance.
     */
    private int topValue = 10;
    private float[] barLeft;
    private float barWidth;
    private float barSpace;

    public DistanceBarChartView(Context context) {
        super(context);
        initSizes(context);
    }

    public DistanceBarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSizes(context);
    }

    public DistanceBarChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSizes(context);
    }

    private void initSizes(Context context) {

        yLabelWidth = DisplayUtils.dpToPx(context, 12);

        rightMargin = DisplayUtils.dpToPx(context, 10);
        bottomMargin = DisplayUtils.dpToPx(context, 15);
        topMargin = DisplayUtils.dpToPx(context, 15);

        axisStroke = DisplayUtils.dpToPx(context, 1);

        axisPath = new Path();
        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(axisStroke);
        axisPaint.setColor(axisColor);

        valueTextSize = DisplayUtils.dpToPx(context, 8);
        valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setTextSize(valueTextSize);
        valuePaint.setColor(valueColor);

        valueLabelWidth = valuePaint.measureText("100", 0, 3);

        Rect bound = new Rect();
        valuePaint.getTextBounds("10", 0, 2, bound);
        valueLabelHeight = bound.bottom - bound.top;

        xLabelGap = DisplayUtils.dpToPx(context, 2);
        valueGap = DisplayUtils.dpToPx(context, 2);

        // The y axis sits right of a label column wide enough for the text "100" plus a small gap,
        // so labels of up to three digits fit.
        yAxisX = yLabelWidth + valueLabelWidth + valueGap;

        chartHeight = DisplayUtils.dpToPx(context, 115);

        gridSpacing = DisplayUtils.dpToPx(context, 50);

        gridStroke = DisplayUtils.dpToPx(context, 1);
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(gridColor);
        gridPaint.setStrokeWidth(gridStroke);
        gridPaint.setStyle(Paint.Style.STROKE);

        titleSize = DisplayUtils.dpToPx(context, 10);
        labelGap = DisplayUtils.dpToPx(context, 5);
        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(titleColor);
        titlePaint.setTextSize(titleSize);
        titlePaint.getTextBounds(distanceTitle, 0, distanceTitle.length(), bound);
        titleHeight = bound.bottom - bound.top;

        // Stacks, from top to bottom: the top margin, the distance title and its gap, the chart
        // area, a gap and the row of day labels, a gap and the date title, and the bottom margin.
        totalHeight = chartHeight + xLabelGap + valueLabelHeight
                + bottomMargin + 2.0F * (labelGap + titleHeight) + topMargin;

        // This works out to topMargin + titleHeight + labelGap + chartHeight. The vertical axis,
        // drawn from just below the top title, is therefore exactly chartHeight (115 dp) long,
        // which leaves room for grid lines at 50 and 100 dp.
        baseline = totalHeight - valueLabelHeight - xLabelGap - labelGap - titleHeight - bottomMargin;

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPath = new Path();
        barPaint.setColor(barColor);
        barPaint.setStyle(Paint.Style.FILL);

        Calendar calendar = Calendar.getInstance();
        // getMaximum returns the largest day count of any month, so the chart shows 31 slots until
        // setData supplies the real month.
        daysInMonth = calendar.getMaximum(Calendar.DAY_OF_MONTH);
    }

    private void drawAxis(Canvas canvas) {
        axisPath.moveTo(yAxisX, topMargin + labelGap + titleHeight);
        axisPath.lineTo(yAxisX, baseline);
        axisPath.lineTo(getWidth() - rightMargin, baseline);

        canvas.drawPath(axisPath, axisPaint);
    }

    /**
     * The grid lines sit one and two gridSpacing above the top of the axis stroke; they mark half
     * of topValue and all of topValue.
     */
    private void drawGrid(Canvas canvas) {
        canvas.drawLine(yAxisX, baseline - axisStroke - gridSpacing, getWidth() - rightMargin,
                baseline - axisStroke - gridSpacing, gridPaint);

        canvas.drawLine(yAxisX, baseline - axisStroke - gridSpacing * 2, getWidth() - rightMargin,
                baseline - axisStroke - gridSpacing * 2, gridPaint);
    }

    private void drawYLabels(Canvas canvas) {
        canvas.drawText(yLabels[0], yLabelWidth,
                baseline - axisStroke - gridSpacing + valueLabelHeight / 2, valuePaint);
        canvas.drawText(yLabels[1], yLabelWidth,
                baseline - axisStroke - gridSpacing * 2 + valueLabelHeight / 2, valuePaint);

        // Adding half the label height puts each label's vertical centre on its line.
        canvas.drawText("0", yLabelWidth,
                baseline - axisStroke + valueLabelHeight / 2, valuePaint);
    }

    private void drawTitles(Canvas canvas) {
        canvas.drawText(distanceTitle, yLabelWidth, topMargin + titleHeight / 2, titlePaint);
        float titleWidth = titlePaint.measureText(dateTitle, 0, dateTitle.length());
        canvas.drawText(dateTitle, getWidth() - rightMargin - titleWidth - 10, getHeight() - bottomMargin, titlePaint);
    }


    private void drawBars2(Canvas canvas) {
        LogUtil2.debug("DistanceBarView", "drawBars() called with: ");

        // Reallocated on each draw with the current day count, so drawXLabels2, called right after
        // in onDraw, indexes an array of matching length.
        barLeft = new float[daysInMonth];
        // Each day gets an equal slot of the width right of the axis, split two thirds bar and one
        // third space. Example: width 360, rightMargin 10, yAxisX 40, axisStroke 1 and 30 days
        // give a slot of 10.3, bars of 6.87 and spaces of 3.43.
        float availibleWidth = (getWidth() - rightMargin - yAxisX - axisStroke) * 1.0f / (daysInMonth);
        barWidth = availibleWidth * 2 / 3;
        barSpace = availibleWidth / 3;
        LogUtil2.debug("DistanceBarView", "bar width = " + barWidth + " bar space = " + barSpace +
                "days of month = " + daysInMonth);
        float left = yAxisX + axisStroke + barSpace;
        float bottom = baseline - axisStroke;
        for (int i = 0; i < daysInMonth; i++) {
            barPath.reset();

            // Splits are looked up by day number i + 1. A day without a split gets a flat bar, one
            // axis stroke thick, lying on the axis line.
            if (null == dailyRecord || null == dailyRecord.getSplits().get(i + 1)) {
                // 无数据
                barPath.moveTo(left, baseline);
                barPath.lineTo(left + barWidth, baseline);
                barPath.lineTo(left + barWidth, baseline - axisStroke);
                barPath.lineTo(left, baseline - axisStroke);
                barPath.close();
            } else {
                RecordSplits.Split record = dailyRecord.getSplits().get(i + 1);
                LogUtil2.debug("DistanceBarView", "distance = " + record.getDistance() + " topValue = " + topValue);
                // Bar height is distance * 2 / topValue grid spacings, so a day at half of
                // topValue reaches the lower grid line and a day at topValue reaches the upper
                // one. Example: topValue 6000 and distance 3000 give exactly one gridSpacing.
                float t = bottom - record.getDistance() * 2.0F / topValue * gridSpacing;
                barPath.moveTo(left, bottom);
                barPath.lineTo(left + barWidth, bottom);
                barPath.lineTo(left + barWidth, t);
                barPath.lineTo(left, t);
                barPath.close();
            }
            canvas.drawPath(barPath, barPaint);
            barLeft[i] = left;
            LogUtil2.debug("DistanceBarView", "left = " + left);
            left += barSpace + barWidth;
        }
    }


    private void drawXLabels2(Canvas canvas) {
        LogUtil2.debug("DistanceBarView", "drawXLabels() called with: ");

        // Labels start at index 4 and step by 5, showing days 5, 10, 15, 20, 25 and 30, each
        // centred under its bar.
        int startX = 4;
        int breadth = 5;//每个间隔5天。
        // The text baseline lies below the axis by the gap, the stroke and one label height, so
        // the digits hang just under the axis.
        float top = baseline + xLabelGap + axisStroke + valueLabelHeight;

        for (int i = startX; i < daysInMonth; i = i + breadth) {
            String text = String.format("%d", i + 1);
            float textWidth = valuePaint.measureText(text);
            float left = barLeft[i] + (barWidth - textWidth) / 2;
            LogUtil2.debug("DistanceBarView", "left = " + left);
            canvas.drawText(text, left, top, valuePaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.parseColor("#373d49"));

        drawGrid(canvas);
        drawAxis(canvas);
        drawTitles(canvas);
        drawYLabels(canvas);
        drawBars2(canvas);
        drawXLabels2(canvas);

    }

    /**
     * Width follows the parent's spec size, while height is always totalHeight, whatever the
     * parent asks for.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度固定为图表总高度
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) totalHeight, MeasureSpec.EXACTLY));

    }

    /**
     * record must not be null, since it is dereferenced at once. getDuration is used as a
     * millisecond timestamp to choose the month.
     */
    public void setData(RecordSplits record) {
        LogUtil2.debug("DistanceBarView", "setData() called with: " + "data = [" + record + "]" + "date = " + TimeHelper.formatDate(record.getDuration()));

        dailyRecord = record;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(record.getDuration());
        daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        LogUtil2.debug("DistanceBarView", "mDaysOfMonth = " + daysInMonth);

        if (record.getDistance() > 0) {
            // 保证刻度是2000米的倍数
            int y1 = Math.max((Math.round(record.getDistance() / 1000.0F) + 1) / 2 * 2000, 2000);
            int y2 = y1 / 2;
            LogUtil2.debug("DistanceBarView", "y1 = " + y1 + " y2 = " + y2 + " topDiatance = " + dailyRecord.getDistance());
            // y1 is already a multiple of 2000, so this leaves its value unchanged.
            topValue = y1 / 1000 * 1000;//y轴顶部刻度的距离，单位米。
            yLabels[0] = (y2 / 1000) + "";
            yLabels[1] = (y1 / 1000) + "";
        }
        invalidate();
    }


}
