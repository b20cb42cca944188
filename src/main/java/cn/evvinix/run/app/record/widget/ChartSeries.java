/*
 * Turns a list of values into one Android Path inside a rectangle and draws it with its own Paint,
 * either as a stroked line or as a filled area down to the bottom edge. A caller-supplied
 * ValueMapper turns each value into a fraction of the height from the two range values, with 1 at
 * the top. The path is rebuilt when the bounds change, and when data arrives while bounds are set.
 * The gradient shader is rebuilt with the bounds, so setData and setBounds can come in either
 * order. Filled mode adds a baseline corner point at each end, and the curve builders skip them.
 */
package cn.evvinix.run.app.record.widget;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;

import java.util.List;

public class ChartSeries<T> {
    public interface ValueMapper<T> {
        /**
         * Returns the height fraction for value: 0 puts the point on the bottom edge and 1 on the
         * top edge; results outside 0 to 1 land outside the bounds.
         */
        float map(T min, T max, T value);
    }

    private final View view;
    private ValueMapper<T> mapper;
    private Paint paint;
    private Path path;
    private Rect bounds;
    /**
     * Also picks the paint style and makes rebuildPath add the two baseline corners.
     */
    private boolean filled;
    /**
     * True builds cubic segments with control points taken from the neighbours; false builds
     * quadratic curves ending at midpoints.
     */
    private boolean smooth = true;
    /**
     * Control-point tension; at 0, buildStrokePath draws straight segments instead, but only the
     * constructor assigns it, with 0.22.
     */
    private float smoothness;

    private List<T> values;
    private T topValue;
    private T bottomValue;
    private int[] gradientColors;
    private float[] gradientPositions;

    public ChartSeries(View view) {
        this.view = view;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        path = new Path();
        smoothness = 0.22f;

        setFilled(false);

        bounds = new Rect();
    }

    /**
     * Keeps neighbour lookups at the ends inside the array: -1 becomes 0 and pointsNum becomes
     * pointsNum-1, so the end point stands in for its missing neighbour.
     */
    private int clampIndex(int point, int pointsNum) {
        if (point > pointsNum - 1)
            point = pointsNum - 1;
        else if (point < 0)
            point = 0;
        return point;
    }

    private void buildStrokePath(PointF[] points) {
        path.reset();
        // Polyline through every point; no moveTo is issued first, so the path begins from its
        // origin.
        if (this.smoothness == 0) {
            for (PointF p : points) {
                path.lineTo(p.x, p.y);
            }
            return;
        }

        // For a filled shape, the path starts at the last data point, drops to the bottom-right
        // corner, runs across to bottom-left and rises to the first data point, so the curve that
        // follows closes the area along the baseline.
        boolean wrapped = isFilled();
        if (wrapped) {
            PointF p0 = points[points.length - 2];
            PointF p1 = points[points.length - 1];
            PointF p2 = points[0];
            PointF p3 = points[1];
            path.moveTo(p0.x, p0.y);
            path.lineTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
            path.lineTo(p3.x, p3.y);
        } else {
            PointF p0 = points[0];
            path.moveTo(p0.x, p0.y);
        }

        int start = 0;
        if (wrapped) {
            start = 1;
        }

        if (smooth) {
            // In filled mode i runs from 1 to length-3, so the curve spans first to last data
            // point; unfilled, it runs from 0 to length-2.
            for (int i = start; i < points.length - 1 - start; ++i) {
                addCubicSegment(points, i);
            }
        } else {
            for (int i = start; i < points.length - 1 - start; ++i) {
                addMidCurve(points, i);
            }
        }

        // Ends on the last data point, which is the last array entry only when unfilled; the FILL
        // style closes the shape back to the moveTo start.
        PointF p0 = points[points.length - 1 - start];
        path.quadTo(p0.x, p0.y, p0.x, p0.y);
    }

    private void addMidCurve(PointF[] points, int i) {
        float dx = (points[i].x + points[i + 1].x) / 2;
        float dy = (points[i].y + points[i + 1].y) / 2;
        path.quadTo(points[i].x, points[i].y, dx, dy);
    }

    private void addCubicSegment(PointF[] points, int i) {
        // A filled series carries a baseline point at each end; leave those out of the curve.
        if (isFilled()) {
            // Copies the data points without the two corners and shifts i down by one, so
            // buildStrokePath's loop index matches the copy: with 4 data points (array length 6),
            // i=1 becomes segment inner[0] to inner[1]; the copy is made for every segment.
            PointF[] inner = new PointF[points.length - 2];
            System.arraycopy(points, 1, inner, 0, inner.length);
            i--;

            points = inner;
        }
        PointF p0 = points[i];
        float px = points[i + 1].x;
        // The end point's x is read unclamped, so i+1 must be a real index; only the i-1 and i+2
        // neighbours rely on clamping.
        float py = points[clampIndex(i + 1, points.length )].y;

        float p2x = px - points[clampIndex(i - 1, points.length)].x;
        float p2y = py - points[clampIndex(i - 1, points.length)].y;
        float p3x = points[clampIndex(i + 2, points.length )].x - p0.x;
        float p3y = points[clampIndex(i + 2, points.length )].y - p0.y;
        // The first control point leaves p0 along the direction from the previous point to the end
        // point, scaled by smoothness: with prev (0,0), p0 (10,0) and end (20,10), it lands at
        // (14.4, 2.2).
        float cx = p0.x + smoothness * p2x;
        float cy = p0.y + smoothness * p2y;
        // The second control point mirrors the first, stepping back from the end point along the
        // line from p0 to the point after the end.
        float qx = px - smoothness * p3x;
        float qy = py - smoothness * p3y;
        path.cubicTo(cx, cy, qx, qy, px, py);
    }

    private void invalidateView() {
        view.invalidate(this.bounds);
    }

    private boolean hasBounds() {
        // Guards calls made before the first setBounds, while the rect is still empty.
        return this.bounds.width() != 0 && this.bounds.height() != 0 && view != null;
    }

    private void rebuildPath() {
        path.reset();

        List<T> values = this.values;
        if (values == null)
            return;

        Rect bounds = this.bounds;
        final int pointsNum = values.size();
        boolean wrapped = isFilled();
        final int x = bounds.left;
        final int y = bounds.top;
        PointF[] points;
        if (wrapped) {
            int b = bounds.bottom;
            points = new PointF[pointsNum + 2];
            // Bottom-left and bottom-right corners that close the filled area along the baseline.
            points[0] =
                    new PointF(x, b);
            points[pointsNum + 1] =
                    new PointF(bounds.right, b);
        } else {
            points = new PointF[pointsNum];
        }

        int height = bounds.height();
        ValueMapper<T> mapper = this.mapper;
        T min = this.topValue;
        T max = this.bottomValue;
        // Points are spread evenly across the full width: width 300 with 4 values gives x offsets
        // 0, 100, 200 and 300.
        float offsetX = bounds.width() * 1f  / (pointsNum - 1);
        int offsetI = wrapped ? 1 : 0;
        for (int i = 0; i < pointsNum; ++i) {
            float v = mapper.map(min, max, values.get(i));
            // Flips the fraction because screen y grows downward: v=1 lands on bounds.top, v=0 on
            // the bottom, and v=0.25 with height 200 at top+150.
            float dy = (1 - v) * height;
            points[i + offsetI] =
                    new PointF(x + i * offsetX, y + dy);
        }

        buildStrokePath(points);
    }

    private void updateShader() {
        int[] colors = this.gradientColors;
        float[] positions = this.gradientPositions;
        if (colors == null || positions == null) {
            paint.setShader(null);
        } else {
            Rect b = this.bounds;
            // The gradient runs from the bottom to one full height above the top, so inside the
            // bounds it covers only the first half of the colour ramp; CLAMP holds the end colours
            // beyond it.
            paint.setShader(new LinearGradient(b.left, b.bottom, b.left, b.top - b.height(), colors, positions, Shader.TileMode.CLAMP));
        }
        // Repaints only this series' rectangle.
        invalidateView();
    }

    public void setStrokeWidth(float strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setBounds(int x, int y, int width, int height) {
        Rect bounds = this.bounds;
        // Only a real change rebuilds the path and shader, so repeated layouts at the same size do
        // no extra work.
        if (bounds.left != x
                || bounds.top != y
                || bounds.width() != width
                || bounds.height() != height) {
            bounds.left = x;
            bounds.top = y;
            bounds.right = x + width;
            bounds.bottom = y + height;

            rebuildPath();
            updateShader();
        }
    }

    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    public void setData(List<T> values, T min, T max, ValueMapper<T> mapper) {
        // Fails only when both range values are null; a single null passes through to the mapper.
        if (min == null && max == null) {
            throw new NullPointerException("topValue & bottomValue can't be null." );
        }

        // Null values are allowed and leave the path empty on the next rebuild; non-null values
        // need a mapper.
        if (values != null && mapper == null) {
            throw new NullPointerException("translation can't be null where values're not null.");
        }

        this.values = values;
        this.topValue = min;
        this.bottomValue = max;
        this.mapper = mapper;
        // Before bounds exist the data is only stored, and setBounds builds the path later.
        if (hasBounds()) {
            rebuildPath();
            invalidateView();
        }
    }

    /**
     * Does not rebuild the path, so the corner points and the new style's shape appear only on the
     * next rebuild; call it before data and bounds are set.
     */
    public void setFilled(boolean filled) {
        this.filled = filled;
        paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
    }

    /**
     * If either array is null, the next shader update removes the gradient.
     */
    public void setGradient(int[] colors, float[] positions) {
        this.gradientColors = colors;
        this.gradientPositions = positions;
        if (hasBounds()) {
            updateShader();
        }
    }

    public boolean isFilled() {
        return this.filled;
    }

    /**
     * Takes effect only on the next path rebuild.
     */
    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }
}
