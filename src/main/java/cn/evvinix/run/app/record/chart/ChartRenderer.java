/*
 * Turns a ChartData sample array into up to three curves plus dashed vertical grid lines on a
 * canvas of the size given to layout. layout stores that size, derives a vertical scale per
 * plotted series from its range, maps samples to pixel points and hands them to reusable
 * SmoothCurve objects; setData repeats this only once a size is known. draw paints the filled
 * primary area, the grid, the optional count curve and the gradient-stroked secondary curve in
 * that order, so later layers sit on top. The minimums field is shared scratch state written by
 * the scale methods and read by the point builders.
 */
package cn.evvinix.run.app.record.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.utils.DisplayUtils;

public class ChartRenderer {

	/**
	 * Per-series offsets: the negated minimum when a series dips below zero, else zero; added to
	 * every sample before scaling so no value falls below the baseline.
	 */
	private final DataPoint minimums;
	private ChartData data;
	private float stepX;
	private float primaryScale;
	private float secondaryScale;
	private float tertiaryScale;
	private final Paint gridPaint;

	private float width;
	private float height;

	private SmoothCurve primaryCurve;
	private SmoothCurve gradientCurve;
	private SmoothCurve tertiaryCurve;
	private boolean layoutReady = false;
	/**
	 * When false, draw skips the filled primary area; package-visible so classes in this package
	 * can toggle it.
	 */
	boolean showPrimaryCurve=true;

	public ChartRenderer() {
		
		final float density = MyApplication.getInstance().getResources().getDisplayMetrics().density;
		
		this.minimums = new DataPoint();
		
		gridPaint = new Paint();
		
		// Dashes of 5 px on and 5 px off, starting 5 px into the pattern.
		gridPaint.setPathEffect(new DashPathEffect(new float[]{ 5f, 5f, 5f, 5f }, 5f));
		gridPaint.setStyle(Paint.Style.STROKE);
	    gridPaint.setStrokeWidth(density * 1f);
	    gridPaint.setAlpha(200);
	    gridPaint.setColor(Color.GRAY);
	}
	
	private void drawGridLines(final Canvas canvas) {
		float height = this.height;
		final Path gridPath = new Path();
		float xPos = 0;
		float yPos = 0;
		//划分成五等份
		float xSpacing = this.width / 5;

		// Four lines at 1/5 to 4/5 of the width, none at the outer edges; the path is reset after
		// each line so earlier lines are not drawn again.
		for (int i = 0; i < 4; i++) {
			
			xPos += xSpacing;

			gridPath.moveTo(xPos, yPos);
			gridPath.lineTo(xPos, height);
			canvas.drawPath(gridPath, gridPaint);
			gridPath.reset();
		}
	}

	private boolean hasData() {
		return data != null && data.points != null;
	}

	private void computeStepX() {
		// Spreads samples so the first sits at x 0 and the last at the full width; e.g. width 500
		// with 6 points gives a step of 100.
		stepX = width / (data.points.length - 1);
	}

	private void computePrimaryScale() {
		float max = data.points[0].primaryValue;
		float min = max;

		// Starting min and max at the first sample lets the else-if skip the max test whenever a
		// new minimum is found.
		for (int i = 1; i < data.points.length; ++i) {
			final float sample = data.points[i].primaryValue;
			if (sample < min) {
				min = sample;
			} else if (sample > max) {
				max = sample;
			}
		}
		if (min < 0) {
			minimums.primaryValue = -min;
		} else {
			minimums.primaryValue = 0f;
		}
		// Maps the shifted range onto 70% of the height, with 100 added to the divisor as
		// headroom. Example: height 1000 and samples from -50 to 300 give an offset of 50 and a
		// scale of 700 / 450 ≈ 1.56.
		this.primaryScale = this.height * 0.7f / (max + minimums.primaryValue + 100f);
	}

	private void computeSecondaryScale() {
		float max = data.points[0].secondaryValue;
		float min = max;
		for (int i = 1; i < data.points.length; ++i) {
			final float sample = data.points[i].secondaryValue;
			if (sample < min) {
				min = sample;
			} else if (sample > max) {
				max = sample;
			}
		}
		if (min < 0) {
			minimums.secondaryValue = -min;
		} else {
			minimums.secondaryValue = 0f;
		}
		// Without the headroom term the largest shifted value spans exactly 70% of the height:
		// height 1000 with max 80 and min 0 gives scale 8.75, so 80 lands at y 850 - 700 = 150.
		secondaryScale = this.height * 0.7f / (max + minimums.secondaryValue);
	}

	private void computeTertiaryScale() {
		float max = data.points[0].count;
		float min = max;
		for (int i = 1; i < data.points.length; ++i) {
			final float sample = data.points[i].count;
			if (sample < min) {
				min = sample;
			} else if (sample > max) {
				max = sample;
			}
		}
		if (min < 0) {
			minimums.count = (int) -min;
		} else {
			minimums.count = 0;
		}
		tertiaryScale = this.height * 0.7f / (max + minimums.count);
	}

	public DataPoint getPoint(final int index) {
		return data.points[index];
	}

	/**
	 * Must be called with the view size before draw; it creates each SmoothCurve once and
	 * afterwards only replaces its points and shader.
	 */
	public void layout(final float width, final float height) {
		this.width = width;
		this.height = height;
		layoutReady = true;
		if (hasData()) {
			computeStepX();
			computePrimaryScale();
			computeSecondaryScale();
			// The tertiary offset and scale are only refreshed when the data has the extra series,
			// matching the curve built below.
			if (data.hasExtra) {
				computeTertiaryScale();
			}
			if (primaryCurve == null) {
				primaryCurve = new SmoothCurve();
				primaryCurve.setFilled(true);
				primaryCurve.setColor(0x415D80);
				// The colour set above has a zero alpha byte, so this setAlpha must come after it
				// for the fill to show.
				primaryCurve.setAlpha(204);
				
			}
			primaryCurve.setPoints(primaryPoints());

			if (gradientCurve == null) {
				gradientCurve = new SmoothCurve();
				gradientCurve.setStrokeWidth(DisplayUtils.dpToPx(MyApplication.getInstance(), 3f));
				gradientCurve.setStrokeCap(Paint.Cap.ROUND);
				gradientCurve.setAlpha(200);
			}
			final int[] colors = new int[]{ 0xFFE11B11, 0xFFFFC000, 0xFFA3FF52 };
			final float[] positions = new float[]{ 0.15f, 0.35f, 0.85f };
			// Vertical gradient from the bottom edge to the top, rebuilt on every layout because
			// it depends on the height; colours are clamped below 15% and above 85% of that span.
			gradientCurve.setShader(new LinearGradient(0f, this.height, 0f, 0f, colors, positions, Shader.TileMode.CLAMP));
			gradientCurve.setPoints(secondaryPoints());

			if (data.hasExtra) {
				if (tertiaryCurve == null) {
					tertiaryCurve = new SmoothCurve();
					tertiaryCurve.setColor(0x66FF4034);
					tertiaryCurve.setStrokeWidth(DisplayUtils.dpToPx(MyApplication.getInstance(), 1.65f));
					tertiaryCurve.setStrokeCap(Paint.Cap.ROUND);
					tertiaryCurve.setSmooth(false);
				}
				tertiaryCurve.setPoints(tertiaryPoints());
			}
		}
	}

	/**
	 * Relies on layout having run since the data was set, because the curves are only created
	 * there; the extra curve also needs hasExtra to have been true at that layout.
	 */
	public void draw(final Canvas canvas) {
		if (hasData()) {
			if(showPrimaryCurve)primaryCurve.draw(canvas);
			drawGridLines(canvas);
			if (data.hasExtra) {
				tertiaryCurve.draw(canvas);
			}
			gradientCurve.draw(canvas);
		}
	}

	/**
	 * Before the first layout only the reference is stored; scales and curves wait for layout.
	 */
	public void setData(final ChartData data) {
		this.data = data;

		if (layoutReady) {
			layout(width, height);
		}

	}

	/**
	 * Adds bottom-left and bottom-right corners around the samples so the filled path closes down
	 * to the bottom edge; e.g. 3 samples yield 5 points, with the corners at indices 0 and 4.
	 */
	public PointF[] primaryPoints() {
		final PointF[] points = new PointF[2 + data.points.length];

		points[0] = new PointF(0f, height);
		points[data.points.length + 1] = new PointF(width, height);

		for (int i = 0; i < data.points.length; ++i) {
			// The baseline is 85% down the height and values rise above it; a shifted value of
			// zero sits on the baseline, which is the lowest sample whenever any sample is
			// negative.
			final float yPos = (data.points[i].primaryValue + minimums.primaryValue) * primaryScale;
			points[i + 1] = new PointF(i * stepX, height * 0.85f - yPos);
		}

		return points;
	}

	public PointF[] secondaryPoints() {
		final PointF[] points = new PointF[data.points.length];

		for (int i = 0; i < points.length; ++i) {
			final float yPos = (data.points[i].secondaryValue + minimums.secondaryValue) * secondaryScale;
			points[i] = new PointF(i * stepX, height * 0.85f - yPos);
		}

		return points;
	}

	public PointF[] tertiaryPoints() {
		final PointF[] points = new PointF[data.points.length];

		for (int i = 0; i < points.length; ++i) {
			final float yPos = (data.points[i].count + minimums.count) * tertiaryScale;
			points[i] = new PointF(i * stepX, height * 0.85f - yPos);
		}

		return points;
	}

	public int getPointCount() {
		// -1 signals that no data is set, distinct from an empty array's 0.
		return hasData() ? data.points.length : -1;
	}

	public float getStepX() {
		return stepX;
	}
}
