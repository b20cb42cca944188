/*
 * Custom view that plots one vertical bar per RunSegment against a pace axis with horizontal grid
 * lines. setData stores the list, sizes barXs to match and requests a redraw; draw then paints the
 * background, the axes, the bars, the x labels and finally the y labels with grid lines over the
 * bars. Bars must be drawn before the x labels because drawBars records each bar's left edge in
 * barXs and may shrink barWidth, and drawXLabels centres its numbers using both. Height is fixed
 * at 150 dp while width follows the parent.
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
import android.util.Log;
import android.view.View;

import cn.evvinix.run.app.record.model.RunSegment;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.LogUtil2;

import java.util.ArrayList;
import java.util.List;

public class SpeedBarView extends View {
    private List<RunSegment> data = new ArrayList<>();

    /**
     * Y labels from the top grid line down; each division stands for four minutes, so paces of 12,
     * 8 and 4 minutes land on the matching lines.
     */
    private static final String[] LABELS = {"12'00\"", "08'00\"", "04'00\""};

    private Paint axisPaint;
    private Path axisPath;
    private float borderWidth;

    private int axisColor = Color.parseColor("#cccccc");
    private int axisWidth;

    private int originX;
    private int marginBottom;
    private int paddingTop;
    private int marginRight;

    //顶部距离最高刻度线的距离
    private int topOffset;

    private Paint gridPaint;
    private int gridColor;

    private float gridStrokeWidth = 2.0f;

    private int backgroundColor = Color.parseColor("#373d49");

    /**
     * Number of grid divisions; it must not exceed LABELS.length because each division indexes a
     * label.
     */
    private int divisionCount = 3;

    private int spacing;

    private TextPaint labelPaint;
    private int labelColor;
    private int labelTextSize;
    private float labelWidth;
    private int labelHeight;

    private float barWidth;
    private float barGap;
    private Path barPath;
    private Paint barPaint;

    /**
     * Left x of each drawn bar, filled by drawBars and read by drawXLabels; sized in setData.
     */
    private float[] barXs;

    public SpeedBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SpeedBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpeedBarView(Context context) {
        super(context, null);
        init();
    }

    private void init() {
        axisWidth = DisplayUtils.dpToPx(getContext(), 1);
        paddingTop = DisplayUtils.dpToPx(getContext(), 2);
        marginRight = DisplayUtils.dpToPx(getContext(), 15);
        topOffset = DisplayUtils.dpToPx(getContext(), 10);
        spacing = DisplayUtils.dpToPx(getContext(), 3);

        barWidth = DisplayUtils.dpToPx(getContext(), 20);
        barGap = DisplayUtils.dpToPx(getContext(), 8);
        borderWidth = DisplayUtils.dpToPx(getContext(), 2);
        //画轴
        axisPaint = new Paint();
        axisPaint.setAntiAlias(true);
        //颜色固定
        axisPaint.setColor(axisColor);
        axisPaint.setStyle(Paint.Style.STROKE);
        //宽度为1dp
        axisPaint.setStrokeWidth(axisWidth);
        axisPath = new Path();

        //画横线
        gridColor = Color.parseColor("#4f555f");
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(gridColor);
        gridPaint.setStrokeWidth(gridStrokeWidth);
        gridPaint.setStyle(Paint.Style.STROKE);

        //画刻度文字
        labelColor = Color.parseColor("#b4b5b9");
        labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(labelColor);
        labelTextSize = DisplayUtils.dpToPx(getContext(), 10);
        labelPaint.setTextSize(labelTextSize);
        labelWidth = labelPaint.measureText(LABELS[0], 0, LABELS[0].length());
        Rect rect = new Rect();
        labelPaint.getTextBounds(LABELS[0], 0, LABELS[0].length(), rect);
        labelHeight = rect.bottom - rect.top;

        Log.d("SpeedBarView", "init: text width = " + labelWidth);
        //轴原点X坐标
        originX = Math.max(DisplayUtils.dpToPx(getContext(), 30), (int) labelWidth) + spacing;
        // The bottom margin fits one label line and is at least 15 dp.
        marginBottom = Math.max(DisplayUtils.dpToPx(getContext(), 15), labelHeight);

        //画bar
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStyle(Paint.Style.FILL);
        barPath = new Path();
    }

    private void drawAxis(Canvas canvas) {
        axisPath.reset();
        axisPath.moveTo(originX, paddingTop);
        axisPath.lineTo(originX, getHeight() - marginBottom);
        axisPath.lineTo(getWidth() - marginRight, getHeight() - marginBottom);
        canvas.drawPath(axisPath, axisPaint);
    }

    private void drawYLabelsAndGrid(Canvas canvas) {
        LogUtil2.debug("SpeedBarView", "drawYLabelsAndGrid() called with: " + "");
        // Splits the plot height below the top offset into equal divisions; lines are drawn at the
        // top and after one and two gaps, and the third gap ends near the x axis, which gets the 0
        // label.
        int gap = (getHeight() - marginBottom - paddingTop - topOffset) / divisionCount;
        int lineStartX = originX + axisWidth;
        int lineStartY = paddingTop + topOffset;
        int lineEndX = getWidth() - marginRight;
        // Draws from the top line down; label baselines are shifted by half the text height to
        // centre them on their line, right-aligned a spacing left of the axis.
        for (int i = 0; i < divisionCount; i++) {
            //画横线
            canvas.drawLine(lineStartX, lineStartY, lineEndX, lineStartY, gridPaint);
            //画文字
            canvas.drawText(LABELS[i], lineStartX - labelWidth - spacing, lineStartY + labelHeight / 2, labelPaint);
            lineStartY += gap;
        }
        // The 0 label sits right-aligned under the origin, below the x axis.
        float width = labelPaint.measureText("0", 0, 1);
        //画0
        canvas.drawText("0", lineStartX - spacing - width, getHeight() - marginBottom + spacing + labelHeight, labelPaint);
    }

    private void drawBars(Canvas canvas) {
        if (data == null || data.size() <= 0) return;

        int count = data.size();
        int availableWidth = getWidth() - marginRight - axisWidth - originX;
        // When the default bars do not fit, each bar gets a slot of availableWidth / count split
        // 3:1 between bar and gap; e.g. 300 px for 20 bars gives a 15 px slot, an 11.25 px bar and
        // a 3.75 px gap. The shrunken sizes stay in the fields for later draws.
        if ((barGap + barWidth) * count > availableWidth) {
            float s = availableWidth * 1f / count;
            barWidth = 3 * s / 4;
            barGap = s / 4;
        }
        float sx = originX + axisWidth;

        sx += barGap;
        // Bars stand on the x axis, lifted by its stroke width.
        int baseY = getHeight() - marginBottom - axisWidth;
        int startY = paddingTop + topOffset;
        // Same division height as the grid, so bar tops line up with the labelled lines.
        int unitGap = (getHeight() - marginBottom - paddingTop - topOffset) / divisionCount;

        int i = 0;
        for (RunSegment segment : data) {
            barPath.reset();

            float y;

            // Slower paces give taller bars: the top grid line is 720 s and each division is 240
            // s. Example: unitGap 40 and pace 600 s give y = startY + 120 * 40 / 240 = startY +
            // 20. Paces above 720 s reach up to the top padding.
            if (segment.getPaceSeconds() <= 12 * 60) {
                y = startY + (12 * 60 - segment.getPaceSeconds()) * unitGap * 1.0f / (4 * 60);
            } else {
                y = paddingTop;
            }


            //画矩形
            barPath.moveTo(sx, baseY);
            barPath.lineTo(sx + barWidth, baseY);
            barPath.lineTo(sx + barWidth, y);
            barPath.lineTo(sx, y);
            barPath.close();

            barPaint.setColor(segment.getColor());
            canvas.drawPath(barPath, barPaint);


            //画边
            barPath.reset();
            // A strip borderWidth high along the bar's top edge, painted in the border colour.
            barPath.moveTo(sx, y);
            barPath.lineTo(sx, y + borderWidth);
            barPath.lineTo(sx + barWidth, y + borderWidth);
            barPath.lineTo(sx + barWidth, y);
            barPath.close();

            barPaint.setColor(segment.getBorderColor());
            canvas.drawPath(barPath, barPaint);

            // Records the left edge for label centring, then advances by one slot.
            barXs[i++] = sx;
            sx += barGap + barWidth;
        }
    }

    private void drawXLabels(Canvas canvas) {
        if (data == null || data.size() <= 0) return;
        int count = data.size();
        int startIndex, gap;
        // Label density by bar count: over 45 bars label every tenth (10, 20, ...), under 20 label
        // every bar, otherwise every fifth (5, 10, ...); e.g. 30 bars get 5 through 30. Numbers
        // are 1-based, index + 1.
        if (count > 45) {
           gap = 10;
            startIndex = 9;
        } else if (count < 20) {
            startIndex = 0;
            gap = 1;
        } else {
            startIndex = 4;
            gap = 5;
        }

        Rect r = new Rect();
        String s;
        float b,w;
        int y = getHeight() - marginBottom + spacing;
        while (startIndex < count) {
            s = String.format("%d", startIndex + 1);
            w = labelPaint.measureText(s);
            labelPaint.getTextBounds(s, 0, s.length(), r);
            b = barXs[startIndex];
            // Centres the number under its bar, one label height below the axis plus spacing.
            canvas.drawText(s, b + (barWidth - w)/ 2, y + labelHeight, labelPaint);
            startIndex += gap;

        }

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The background covers the whole canvas after super.draw, so the chart layers start from
        // a solid fill.
        canvas.drawColor(backgroundColor);
        drawAxis(canvas);
        drawBars(canvas);
        drawXLabels(canvas);
        drawYLabelsAndGrid(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is fixed at 150 dp; width takes the spec's size whatever its mode.
        int height = DisplayUtils.dpToPx(getContext(), 150);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

    }

    public void setData(List<RunSegment> data) {
        this.data = data;
        // Allocates one slot per segment so drawBars can record every bar's x; data must not be
        // null.
        barXs = new float[data.size()];
        invalidate();
    }
}
