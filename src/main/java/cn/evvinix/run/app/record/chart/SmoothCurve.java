/*
 * Builds and paints a path through a sequence of points using one reusable Paint and Path.
 * setPoints rebuilds the path, joining points with cubic Bezier segments whose control points
 * follow the neighbouring points, with quadratic segments through midpoints when smoothing is off,
 * or with straight lines when tension is zero. draw then strokes or fills that path depending on
 * setFilled. Style setters change the shared paint, so they take effect on the next draw without
 * rebuilding the path.
 */
package cn.evvinix.run.app.record.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;

public class SmoothCurve {
	private boolean smooth = true;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path path = new Path();
	/**
	 * Fraction of the neighbour-to-neighbour vector used to place each cubic control point; larger
	 * values make the curve bulge more.
	 */
	private float tension = 0.22f;
	private boolean filled;

	public SmoothCurve() {
		setFilled(false);
	}

	public void setStrokeWidth(final float width) {
		paint.setStrokeWidth(width);
	}

	public void setColor(final int color) {
		paint.setColor(color);
	}

	public void draw(final Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	public void setStrokeCap(final Paint.Cap cap) {
		if (cap != null) {
			paint.setStrokeCap(cap);
		}
	}

	public void setShader(final Shader shader) {
		if (shader != null) {
			paint.setShader(shader);
		}
	}

	public void setFilled(final boolean filled) {
		this.filled = filled;
		paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
	}

	public void setPoints(final PointF[] points) {
		// Null or empty input keeps the previous path rather than clearing it.
		if (points != null && points.length > 0) {
			buildPath(points);
		}
	}

	private void buildPath(final PointF[] points) {
		path.reset();
		path.moveTo(points[0].x, points[0].y);

		if (tension == 0f) {
			for (int index = 1; index < points.length; ++index) {
				final PointF point = points[index];
				path.lineTo(point.x, point.y);
			}
		} else {
			if (smooth) {
				for (int index = 0; index < points.length - 1; ++index) {
					addCubicSegment(points, index);
				}
			} else {
				for (int index = 0; index < points.length - 1; ++index) {
					addQuadSegment(points, index);
				}
			}

			final PointF lastPoint = points[points.length - 1];
			// Zero-length quad to the last point; in quadratic mode this carries the path from the
			// final midpoint to the last point itself.
			path.quadTo(lastPoint.x, lastPoint.y, lastPoint.x, lastPoint.y);
		}

	}

	/**
	 * The first control point moves from p[i] by tension times p[i+1] - p[i-1], the second moves
	 * back from p[i+1] by tension times p[i+2] - p[i], with indices clamped at both ends. Example:
	 * tension 0.22 with p[i-1]=(0,0), p[i]=(10,0), p[i+1]=(20,10), p[i+2]=(30,10) gives controls
	 * (14.4, 2.2) and (15.6, 7.8).
	 */
	private void addCubicSegment(final PointF[] points, final int index) {

		final float x0 = points[index].x;
		final float y0 = points[index].y;

		final float x1 = points[index + 1].x;
		final float y1 = points[clampIndex(index + 1, points.length)].y;

		float nextX = points[clampIndex(index + 1, points.length)].x;
		float nextY = points[clampIndex(index + 1, points.length)].y;
		float previousX = points[clampIndex(index - 1, points.length)].x;
		float previousY = points[clampIndex(index - 1, points.length)].y;

		nextX = nextX - previousX;
		nextY = nextY - previousY;

		previousX = points[clampIndex(index + 2, points.length)].x - x0;
		previousY = points[clampIndex(index + 2, points.length)].y - y0;

		final float controlX0 = x0 + tension * nextX;
		final float controlY0 = y0 + tension * nextY;

		final float controlX1 = x1 - tension * previousX;
		final float controlY1 = y1 - tension * previousY;

		path.cubicTo(controlX0, controlY0, controlX1, controlY1, x1, y1);
	}

	/**
	 * Uses the current point as control and ends at the midpoint to the next point, so the path
	 * runs through midpoints rather than the inner points themselves.
	 */
	private void addQuadSegment(final PointF[] points, final int index) {

		final float foo = (points[index].x + points[index + 1].x) / 2f;
		final float fum = (points[index].y + points[index + 1].y) / 2f;

		final float nextX = points[index].x;
		final float nextY = points[index].y;

		path.quadTo(nextX, nextY, foo, fum);
	}

	/**
	 * Pins an index into 0..size-1 so the first and last segments reuse the end points as their
	 * missing neighbours.
	 */
	private int clampIndex(int index, final int size) {
		if (index > size - 1) {
			index = size - 1;
		} else if (index < 0) {
			index = 0;
		}
		return index;
	}

	public void setAlpha(final int i) {
		paint.setAlpha(i);
	}

	public void setSmooth(boolean smooth) {
		this.smooth = smooth;
	}

}
