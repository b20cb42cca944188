/*
 * Draws a small weight chart: three guide lines labelled target plus range, target and target
 * minus range, a gradient-filled area and polyline through the weights, a dot per point and a date
 * under each. setWeights stores the series, derives the range and labels, and requests a layout;
 * onMeasure places the guide lines and turns each weight into a point and a closed fill path;
 * onDraw then paints from those fields. One Paint serves every step, which sets and restores
 * color, stroke width, shader and dash effect as it goes.
 */
package cn.evvinix.run.app.trainingsummary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import cn.evvinix.run.R;

import java.util.Calendar;
import java.util.Locale;

public class SimpleWeightControl extends View {

    /**
     * Raw series, plus the screen points onMeasure computes for it; setWeights sizes pointX and
     * pointY to match weights.
     */
    private float[] weights;
    private float[] pointX;
    private float[] pointY;
    private Calendar[] dates;
    private Path linePath;

    private String[] labels;
    private float targetWeight;
    /**
     * Distance in kg from the target to either outer line; a weight this far above target sits on
     * the top line.
     */
    private float weightRange;
    private float[] yPositions;
    private Paint paint;
    private float labelX;
    private float lineStartX;
    private float lineEndX;
    private float density;
    private float labelGap;

    private int faintLineColor;
    private int accentColor;
    private int lightColor;

    private int gradientStartColor;
    private int gradientEndColor;

    private int lineColor;
    private int labelColor;

    public SimpleWeightControl(Context context) {
        super(context);
        initView(context, null);
    }

    public SimpleWeightControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public SimpleWeightControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        density = getResources().getDisplayMetrics().density;
        faintLineColor = Color.argb(58, 255, 255, 255);
        accentColor = getResources().getColor(R.color.Cassist_2);
        lightColor = Color.argb(186, 255, 255, 255);

        labelColor = lightColor;
        lineColor = accentColor;

        // gradient fades from transparent to the line color
        gradientStartColor = lineColor;
        gradientStartColor &= 0xFFFFFF;
        gradientEndColor = lineColor;

        labelGap = 5 * density;
        yPositions = new float[3];
        labels = new String[] {
                "70kg",
                "65kg",
                "60kg"
        };
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setTextSize(density * 10);

        linePath = new Path();

        if (isInEditMode()) {
            setWeights(68, new float[] {70.6f, 70f, 64f},
                    new Calendar[] {Calendar.getInstance(), Calendar.getInstance(), Calendar.getInstance()});
        }
    }

    private void drawDates(Canvas canvas) {
        if (dates != null) {
            int color = paint.getColor();
            paint.setColor(labelColor);
            // Baseline one text line plus labelGap below the bottom guide line, the room onMeasure
            // leaves for it.
            float y = yPositions[2] + labelGap + paint.descent() - paint.ascent();
            for (int i = 0; i < dates.length; i++) {
                CharSequence text = DateFormat.format("M.d", dates[i]);
                float textWidth = paint.measureText(text.toString());
                // Centred under the point with the same index, formatted as month and day without
                // leading zeros.
                float x = pointX[i] - textWidth / 2;
                canvas.drawText(text, 0, text.length(), x, y, paint);
            }
            paint.setColor(color);
        }
    }

    private void drawChart(Canvas canvas) {
        // pointX and pointY hold positions after the measure pass that setWeights requests.
        if (weights == null || pointX == null) return;

        // Two points are needed for the path to enclose an area; the vertical gradient runs from
        // transparent at the bottom line to the line color at the top line.
        if (pointY.length >= 2) {
            Shader shader = new LinearGradient(
                    lineStartX, yPositions[2], lineStartX, yPositions[0],
                    gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            canvas.drawPath(linePath, paint);
            paint.setShader(null);
        }

        if (pointX.length >= 2) {
            float lastX;
            float lastY;
            float originThickness = paint.getStrokeWidth();
            paint.setStrokeWidth(density);
            paint.setColor(lineColor);
            lastX = pointX[0];
            lastY = pointY[0];
            for (int i = 1; i < pointX.length; i++) {
                float newX = pointX[i];
                float newY = pointY[i];
                canvas.drawLine(lastX, lastY, newX, newY, paint);
                lastX = newX;
                lastY = newY;
            }
            paint.setStrokeWidth(originThickness);
        }

        // A white disc under a smaller line-colored one leaves a white ring around each point.
        float largeRadius = 3 * density;
        float smallRadius = 2 * density;
        int centerColor = lineColor;
        paint.setColor(Color.WHITE);
        for (int i = 0; i < pointX.length; i++) {
            canvas.drawCircle(pointX[i], pointY[i], largeRadius, paint);
        }
        paint.setColor(centerColor);
        for (int i = 0; i < pointX.length; i++) {
            canvas.drawCircle(pointX[i], pointY[i], smallRadius, paint);
        }
    }

    private void drawGuideLines(Canvas canvas) {
        Paint p = paint;
        float startX = lineStartX;
        float[] yPositions = this.yPositions;
        float endX = lineEndX;

        p.setColor(faintLineColor);
        p.setPathEffect(null);
        canvas.drawLine(startX, yPositions[0], endX, yPositions[0], p);

        p.setColor(accentColor);
        // The dashed middle line marks the target, 7 px on and 2 px off; the effect is cleared
        // before the bottom line so later drawing is solid.
        p.setPathEffect(new DashPathEffect(new float[] {7, 2}, 1));
        canvas.drawLine(startX, yPositions[1], endX, yPositions[1], p);

        p.setColor(lightColor);
        p.setPathEffect(null);
        canvas.drawLine(startX, yPositions[2], endX, yPositions[2], p);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The chart is drawn over the guide lines, and dates come last.
        drawLabels(canvas);

        drawGuideLines(canvas);
        drawChart(canvas);
        drawDates(canvas);
    }

    private void drawLabels(Canvas canvas) {
        Paint p = paint;
        String[] labels = this.labels;
        float[] yPositions = this.yPositions;
        float x = labelX;

        Paint.FontMetrics fontMetrics = p.getFontMetrics();
        final float centerLine = (fontMetrics.descent - fontMetrics.ascent) / 2; //基线中间点的y轴计算公式
        // Equals the midpoint of ascent and descent, a negative value, so subtracting it centres
        // each label on its guide line.
        final float baseline = fontMetrics.ascent + centerLine;

        p.setColor(labelColor);
        canvas.drawText(labels[0], x, yPositions[0] - baseline, p);

        p.setColor(lineColor);
        canvas.drawText(labels[1], x, yPositions[1] - baseline, p);

        p.setColor(labelColor);
        canvas.drawText(labels[2], x, yPositions[2] - baseline, p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minimumWidth = 100;
        int minimumHeight = 100;
        int width = getPaddingLeft() + getPaddingRight() + minimumWidth;
        int height = getPaddingTop() + getPaddingBottom() + minimumHeight;

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));

        float labelTextWidth = paint.measureText("100.0kg");
        labelX = getPaddingLeft();
        // Leaves room for a label as wide as 100.0kg plus 2 dp before the lines begin.
        lineStartX = getPaddingLeft() + labelTextWidth + 2 * density;
        lineEndX = getMeasuredWidth() - getPaddingRight();
        float lineHeight = (paint.descent() - paint.ascent());
        // Two text lines and labelGap stay outside the two gaps, half a line above the top line
        // and the rest below the bottom line for dates; e.g. content 200 px, line height 30 and
        // labelGap 15 give lineGap 62.5 and lines at 15, 77.5 and 140.
        float lineGap = (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - 2 * lineHeight - labelGap) / 2;
        yPositions[0] = getPaddingTop() + lineHeight / 2;
        yPositions[1] = yPositions[0] + lineGap;
        yPositions[2] = yPositions[1] + lineGap;

        // Points are positioned only here; setWeights requests a layout, so a new series takes its
        // place on the measure pass that follows.
        if (weights != null && weights.length > 0) {
            float xGap = -1;
            if (weights.length == 1) {
                xGap = 0;
            } else if (weights.length > 1) {
                // Points are inset 10 dp from each end and spaced evenly, and a single weight sits
                // at the left inset; if the lines are shorter than both insets the gap is negative
                // and no points or path are built.
                xGap = (lineEndX - lineStartX - 2 * 10 * density) / (weights.length - 1);
            }

            if (xGap >= 0) {
                float startX = lineStartX + 10 * density;
                float startY = yPositions[0];
                float endY = yPositions[2];

                linePath.reset();
                // Starts on the bottom line under the first point, follows the points, drops under
                // the last and closes, enclosing the area beneath the series.
                linePath.moveTo(startX, endY);
                for (int i = 0; i < weights.length; i++) {
                    // p is 0 on the top line, 1 on the target line and 2 on the bottom line; with
                    // target 68 and range 5.6, 70.6 kg gives p about 0.54 and 64 kg about 1.71.
                    float p = 1 - (weights[i] - targetWeight) / weightRange;
                    pointX[i] = startX + i * xGap;
                    pointY[i] = startY + p * lineGap;
                    linePath.lineTo(pointX[i], pointY[i]);
                }
                linePath.lineTo(pointX[weights.length - 1], endY);
                linePath.close();
            }
        }
    }

    /**
     * weights must be non-null; dates, if given, are drawn by index under the points.
     */
    public void setWeights(float targetWeight, float[] weights, Calendar[] dates) {
        this.targetWeight = targetWeight;
        this.weights = weights;
        this.dates = dates;
        pointX = new float[weights.length];
        pointY = new float[weights.length];

        float maxDeviation = 0;
        for (float weight : weights) {
            float weightDeviation = Math.abs(targetWeight - weight);
            if (weightDeviation > maxDeviation) {
                maxDeviation = weightDeviation;
            }
        }

        // Scaling by 1.4 keeps the farthest point inside the outer lines, at p about 0.29 or 1.71,
        // and equal weights fall back to a 1 kg range so the division stays finite. E.g. target 68
        // with 70.6, 70 and 64 gives deviation 4, range 5.6 and labels 73.6, 68.0 and 62.4 kg.
        if (maxDeviation == 0) {
            maxDeviation += 1;
        } else {
            maxDeviation *= 1.4f;
        }
        weightRange = maxDeviation;

        labels[0] = String.format(Locale.getDefault(), "%.1fkg", targetWeight + maxDeviation);
        labels[1] = String.format(Locale.getDefault(), "%.1fkg", targetWeight);
        labels[2] = String.format(Locale.getDefault(), "%.1fkg", targetWeight - maxDeviation);

        requestLayout();
        invalidate();
    }
}
