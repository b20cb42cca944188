/*
 * Draws a radar chart with one axis per XAxisValue, pieceCount nested filled polygons, a filled
 * polygon through the YAxisValue points with a dot on each, and a label beside each outer vertex.
 * setValues stores the data and marks the geometry dirty. onDraw recomputes the value points,
 * rings and value path only while dirty, then paints labels, rings, value shape and dots, in that
 * order. onMeasure sets the radius and center the geometry is built from, and values must be set
 * before the first draw. In the layout editor it fills itself with sample data.
 */
package cn.evvinix.run.app.record.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import cn.evvinix.run.R;

import java.util.Random;

public class WebChart extends View {
    private TextPaint textPaint;
    private Paint ringPaint;
    private Paint valuePaint;
    private Paint whiteDotPaint;
    private Paint redDotPaint;

    /**
     * center and radius are set in onMeasure and baked into the cached paths whenever the geometry
     * is rebuilt.
     */
    private PointF center;
    private float radius;
    private int seedA;
    private int seedB;
    /**
     * Number of nested rings, 3 by default; changed through setXAxisPieceCount.
     */
    private int pieceCount = 3;

    /**
     * Ring outlines, with index 0 the outermost; axisPoints holds that outer ring's vertices as
     * label anchors.
     */
    private Path[] ringPaths;
    private PointF[] axisPoints;
    /**
     * Screen coordinates of each YAxisValue point, in yAxisValues order.
     */
    private float[] valueXs;
    private float[] valueYs;
    private Path valuePath;

    /**
     * Set by setValues; onDraw rebuilds the cached geometry only while it is true.
     */
    private boolean dirty = true;

    private float density;
    private XAxisValue[] xAxisValues;
    private YAxisValue[] yAxisValues;

    public WebChart(Context context) {
        super(context);
        initPaints(context);
    }

    public WebChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    /**
     * X of vertex i of an n-sided polygon around the origin at the current radius. The start angle
     * 3π/2 − π/n puts vertex 0 half a sector before straight up, and with y pointing down the
     * vertices advance clockwise. For n = 4 the angles are 5π/4, 7π/4, π/4 and 3π/4: upper-left,
     * upper-right, lower-right, lower-left.
     */
    private double pointX(int pointCount, int i) {
        return radius * Math.cos(Math.PI * 3 / 2 - Math.PI / pointCount
                + Math.PI * 2 * i / pointCount);

    }

    /**
     * Builds pieceCount closed polygons, each scaled by f = (N − i) / N, so ring 0 is full size;
     * with N = 3 the scales are 1, 2/3 and 1/3. Existing Path objects are reset and reused, and
     * the arrays are reallocated only when the ring count changes.
     */
    private void buildRings() {
        final int N = pieceCount;
        final int M = xAxisValues.length;
        if(ringPaths == null || ringPaths.length != N) {
            ringPaths = new Path[N];
            axisPoints = new PointF[M];
        }
        Path path;
        for (int i = 0; i < N; i++) {
            path = ringPaths[i];
            if(path == null) {
                path = new Path();
            }
            path.reset();
            final float f = (N - i) / 1f / N; 
            float px = (float)(center.x + f * pointX(M, 0));
            float py = (float)(center.y + f * pointY(M, 0));
            path.moveTo(px, py);
            // Only the outermost ring's vertices are kept, as label anchors.
            if(i == 0) {
                if(axisPoints[0] == null) {
                    axisPoints[0] = new PointF();
                }
                axisPoints[0].x = px;
                axisPoints[0].y = py;
            }
            for (int j = 1; j < M; j++) {
                px = (float)(center.x + f * pointX(M, j));
                py = (float)(center.y + f * pointY(M, j));
                path.lineTo(px, py);
                if(i == 0) {
                    if(axisPoints[j] == null) {
                        axisPoints[j] = new PointF();
                    }
                    axisPoints[j].x = px;
                    axisPoints[j].y = py;
                }
            }
            path.close();
            ringPaths[i] = path;
        }
    }

    private void initPaints(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        seedA = 63932436;
        seedB = 164595732;

        // 文字
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(getResources().getColor(R.color.text_gray));
        textPaint.setTextSize(12 * density);

        // 几根蜘蛛绳子
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.FILL);

        // 的那个大块橘红色
        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setColor(0xA0F88140);

        // 白色端点
        whiteDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteDotPaint.setStyle(Paint.Style.FILL);
        whiteDotPaint.setColor(Color.WHITE);

        // 红色端点
        redDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redDotPaint.setStyle(Paint.Style.FILL);
        redDotPaint.setColor(Color.RED);

        center = new PointF();
        // Placeholder radius until onMeasure computes the real one; it also feeds the first
        // desired size.
        radius = 50;
        
        // Layout-editor preview with four rings, five axes ranged 0 to 100, and random values from
        // 10 to 89.
        if(isInEditMode()) {
            setXAxisPieceCount(4);
            XAxisValue[] xAxisValues = new XAxisValue[4 + 1];
            for(int i = 0; i < xAxisValues.length; i++) {
                xAxisValues[i] = new XAxisValue("Label" + i, 0, 100);
            }
            Random r = new Random(SystemClock.currentThreadTimeMillis());
            YAxisValue[] yAxisValues = new YAxisValue[4 + 1];
            for(int i = 0; i < yAxisValues.length; i++) {
                yAxisValues[i] = new YAxisValue(r.nextInt(80) + 10, i);
            }
            setValues(xAxisValues, yAxisValues);
        }
    }

    /**
     * Labels at indexes 1 through N/2 go right of their vertex; the rest go left, shifted by their
     * measured width. For N = 5 that puts 1 and 2 on the right and 0, 3 and 4 on the left. The
     * baseline sits half a font height below the vertex.
     */
    private void drawLabels(Canvas canvas) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float fontHeight = fm.descent - fm.ascent;
        final int N = xAxisValues.length;
        for (int i = 0; i < N; i++) {
            String val = xAxisValues[i].label;
            float fontX;
            float fontY;
            float pxx = axisPoints[i].x;
            float pxy = axisPoints[i].y;
            if(i > 0 && i <= N / 2) {
                fontX = pxx + fontHeight / 2;
                fontY = pxy + fontHeight / 2;
            } else {
                fontX = pxx - fontHeight / 2 - textPaint.measureText(val);
                fontY = pxy + fontHeight / 2;
            }
            canvas.drawText(val, fontX, fontY, textPaint);
        }
    }

    /**
     * Y counterpart of pointX, using the same angle.
     */
    private double pointY(int pointCount, int i) {
        return radius * Math.sin(Math.PI * 3 / 2 - Math.PI / pointCount
                + Math.PI * 2 * i / pointCount);
    }

    /**
     * Connects the value points in array order and closes the shape. It needs at least one value,
     * since index 0 is read unconditionally.
     */
    private void buildValuePath() {
        if(valuePath == null) {
            valuePath = new Path();
        }
        valuePath.reset();
        valuePath.moveTo(valueXs[0], valueYs[0]);
        for (int i = 1; i < yAxisValues.length; i++) {
            valuePath.lineTo(valueXs[i], valueYs[i]);
        }
        valuePath.close();
    }

    private void drawRings(Canvas canvas) {
        // 画N圈
        int N = ringPaths.length;
        Path path;
        for (int i = 0; i < N; i++) {
            path = ringPaths[i];
            // Alpha rises linearly from 0x14 at the outer ring to 0x64 at the innermost, so the
            // overlapping inner rings look denser; with N = 3 the alphas are 20, 60 and 100. With
            // N = 1, 0/0 gives NaN, which casts to 0, so alpha is 0x14.
            int a = (int) ((i / (N - 1f)) * 0x50) + 0x14;
            // Multiplying by 0x1000000 shifts alpha into the top byte of the ARGB int and keeps
            // the same RGB.
            int color = a * 0x1000000 + 0xF88140;
            ringPaint.setColor(color);
            canvas.drawPath(path, ringPaint);
        }
    }

    /**
     * Places each value on the axis named by its index, scaled by value / (maxValue − minValue) of
     * that axis. With a range of 0 to 100, a value of 50 lands halfway between the center and the
     * outer vertex. Each index must be a valid position in xAxisValues.
     */
    private void computeValuePoints() {
        final int Q = yAxisValues.length;
        if(valueXs == null || valueXs.length != Q) {
            valueXs = new float[yAxisValues.length];
            valueYs = new float[yAxisValues.length];
        }

        final int N = xAxisValues.length;
        for (int i = 0; i < Q; i++) {
            final int a = yAxisValues[i].index;
            final float value = yAxisValues[i].value;
            final double xx = pointX(N, a);
            final double yy = pointY(N, a);
            final float cc = value / (xAxisValues[a].maxValue - xAxisValues[a].minValue);
            final double px = xx * cc + center.x;
            final double py = yy * cc + center.y;
            valueXs[i] = (float) px;
            valueYs[i] = (float) py;
        }
    }

    private void drawValuePath(Canvas canvas) {
        canvas.drawPath(valuePath, valuePaint);
    }

    /**
     * A 3 dp white circle under a 2 dp red one, leaving a 1 dp white rim.
     */
    private void drawDots(Canvas canvas) {
        final float R = 3 * density;
        final float r = 2 * density;
        for (int i = 0; i < yAxisValues.length; i++) {
            float pxx = valueXs[i];
            float pxy = valueYs[i];
            canvas.drawCircle(pxx, pxy, R, whiteDotPaint);
            canvas.drawCircle(pxx, pxy, r, redDotPaint);
        }
    }

    /**
     * Throws on null arrays or on more y values than axes. The fields are assigned before the
     * length check, so a rejected call still leaves them holding the new arrays, without marking
     * dirty.
     */
    public void setValues(XAxisValue[] xAxisValues, YAxisValue[] yAxisValues) {
        if (xAxisValues == null || yAxisValues == null) {
            throw new NullPointerException("XAxisValues & YAxisValues can't be null!");
        }
        this.xAxisValues = xAxisValues;
        this.yAxisValues = yAxisValues;
        if (this.yAxisValues.length > this.xAxisValues.length) {
            throw new IllegalArgumentException(
                    "YAxisValues.length must less equal then XAxisValues.length!");
        }
        dirty = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(dirty) {
            computeValuePoints();
            buildRings();
            buildValuePath();
            dirty = false;
        }
        drawLabels(canvas);
        drawRings(canvas);
        drawValuePath(canvas);
        drawDots(canvas);
    }

    /**
     * Asks for twice the current radius plus a 20 dp margin on each side, then derives the real
     * radius from the granted size. At density 2, 300×200 px and no padding: margin 40, radius
     * min(150, 100) − 40 = 60, center (150, 100).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float margin = 20 * density;
        int desiredWidth = (int) (getPaddingLeft() + getPaddingRight() + radius * 2 + margin * 2);
        int desiredHeight = (int) (getPaddingTop() + getPaddingBottom() + radius * 2 + margin * 2);
        int width = resolveSize(desiredWidth, widthMeasureSpec);
        int height = resolveSize(desiredHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
        final int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        float radW = w / 2.0f;
        float radH = h / 2.0f;
        radius = Math.min(radW, radH) - margin;
        center.x = (int) (radW + getPaddingLeft());
        center.y = (int) (radH + getPaddingTop());
    }

    /**
     * One data point; computeValuePoints scales value against the range of xAxisValues[index].
     */
    public static class YAxisValue {
        public final float value;
        public final int index;
        
        public YAxisValue(float value, int index) {
            this.value = value;
            this.index = index;
        }
    }
    
    /**
     * One axis: its label and the range used to scale values on it.
     */
    public static class XAxisValue {
        public final String label;
        public final float minValue;
        public final float maxValue;
        public XAxisValue(String label, float minValue, float maxValue) {
            this.label = label;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }
    }
    
    /**
     * Only stores the ring count; the rings are rebuilt on the next dirty draw.
     */
    public void setXAxisPieceCount(int pieceCount) {
        this.pieceCount = pieceCount;
    }
}
