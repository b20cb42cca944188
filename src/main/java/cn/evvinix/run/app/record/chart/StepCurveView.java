/*
 * Custom view that draws a gradient-stroked line of values across its padded area, with optional
 * labels at levels 150, 180 and 200 and vertical distance markers. setData swaps the arrays and
 * calls relayout, which feeds the measured size into onSizeChanged; that recomputes the x step,
 * the vertical scale and the marker spacing and rebuilds the curve path, so onDraw only paints
 * what is already built. Values are multiplied by 60 and mapped so that 200 units fill the plot
 * height.
 */
package cn.evvinix.run.app.record.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.FormatUtils;

public class StepCurveView extends View {
	
	/**
	 * Pixels per value unit: the plot height divided by 200.
	 */
	private float unitScale;
	private float stepWidth;
	/**
	 * Gap between distance markers: the width split into distances.length + 1 parts.
	 */
	private float kmSpacing;
	
	private Paint labelPaint;
	private Paint linePaint;
	private boolean showStepRateIndexes=true;
	
	private SmoothCurve curve;
	private float[] values;
	private float[] distances;
	
	private float plotHeight;

	public StepCurveView(final Context context) {
		super(context);
		initPaints(context);
	}

	public StepCurveView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}
	
	private void initPaints(final Context context) {
		
		final float density = context.getResources().getDisplayMetrics().density;
		
		// Setup the line paint.
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStrokeWidth(0.6f * density);
		linePaint.setTextSize(12f * density);
		linePaint.setColor(context.getResources().getColor(R.color.color_gray_translucent));
		
		// Setup the label paint.
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setTextSize(16f * density);
		labelPaint.setColor(0xFFFFFFFF);
		
		curve = new SmoothCurve();
		// Smoothing off, so the curve is built from quadratic segments through midpoints.
		curve.setSmooth(false);
		curve.setStrokeWidth(3.6f * density);
		curve.setStrokeCap(Paint.Cap.ROUND);
		
		// Sample data so the layout editor preview shows a curve.
		if (isInEditMode()) {
			setData(new float[]{ 100, 110, 120, 110, 92, 81, 70, 89, 110, 130, 140, 145, 162, 182, 199, 173, 153, 130 }, new float[]{2f,4f,6f,8f});
		}
	}
	
	private void drawSpeedLabels(final Canvas canvas) {
		
		final int left = getPaddingLeft();
		final int top = getPaddingTop();
		final float height = top+plotHeight;
		final float xPos = left;

		final float fontHeight = labelPaint.getTextSize();
		// Label baselines sit one text size below their level, so each number hangs just under the
		// height it marks.
		final float yPos = height + fontHeight;
		
		
		canvas.drawText("200", xPos, yPos-200*unitScale, labelPaint);
		canvas.drawText("180", xPos, yPos-180*unitScale, labelPaint);
		canvas.drawText("150", xPos, yPos-150*unitScale, labelPaint);
		
	}
	
	/**
	 * Pushes the current measured size through onSizeChanged to rebuild scales and the path;
	 * before the first measure both sizes are 0.
	 */
	private void relayout(){
		final int w = getMeasuredWidth();
		final int h = getMeasuredHeight();
		onSizeChanged(w, h, w, h);
	}

	private void drawDistanceGrid(Canvas canvas) {
		// Nothing is drawn for two or fewer distances.
		if (distances==null||distances.length<=2) return;
		final int left = getPaddingLeft();
		final int top = getPaddingTop();
		final float fontHeight = linePaint.getTextSize();
		final float height = top+plotHeight;
		final float yPos = height;
		// Lines stop a text height plus 10 px above the bottom, leaving room for the distance text
		// drawn at the bottom edge.
		final float endY = height - fontHeight - 10;
		
		
		
		// One marker per distance at kmSpacing steps, starting one spacing in from the left
		// padding; e.g. 4 distances over 500 px give spacing 100 and markers at 100 to 400.
		for (int index = 1; index < distances.length+1; index++) {
			final float x= index * kmSpacing+left;
			
			canvas.drawLine(x, top, x, endY, linePaint);
			String text=FormatUtils.formatFloat(distances[index-1])+"km";
			canvas.drawText(text, x-linePaint.measureText(text)/2, yPos, linePaint);
		}		
	}

	public void setData(float[] values,float[] distances) {
		
		// Compares array references, so refilling the same arrays in place skips the rebuild; new
		// arrays trigger it.
		if(this.values!=values||this.distances!=distances){
			this.values = values;
			this.distances=distances;
			relayout();
			invalidate();
		}
	}
	
	public PointF[] computePoints(){
		
		PointF[] points=new PointF[values.length];
		int left = getPaddingLeft();
		int top = getPaddingTop();
		
		for (int index = 0; index < points.length; index++) {
			// Example: value 3 becomes 180 units; with plot height 400 the scale is 2, so the
			// point sits 360 px above the plot bottom, level with the 180 label.
			float yVal = values[index] * 60;
			yVal *= unitScale;
			// stepWidth divides by the point count, so the last point lands one step short of the
			// right padding.
			final float x= index * stepWidth+left;
			final float y= top+plotHeight-yVal;
			points[index]=new PointF(x, y);
		}
		return points;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		curve.draw(canvas);
		drawDistanceGrid(canvas);
		if(showStepRateIndexes)drawSpeedLabels(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks only for the padding: an EXACTLY spec gives the view its size, while AT_MOST or
		// UNSPECIFIED resolve to just the padding.
		final int reqWidth = getPaddingLeft() + getPaddingRight();
		final int reqHeight = getPaddingBottom() + getPaddingTop() ;
		setMeasuredDimension(resolveSize(reqWidth, widthMeasureSpec), resolveSize(reqHeight, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		
		final float availableWidth = w - getPaddingLeft() - getPaddingRight();
		plotHeight = h - getPaddingTop() - getPaddingBottom();

		// With no values or distances the divisors fall back to 1 so the fields stay finite.
		stepWidth = availableWidth / (values == null ? 1 : values.length);
		unitScale = plotHeight / 200f;
		kmSpacing = availableWidth / (distances == null ? 1 : distances.length+1);
		
		if(values!=null){
		//渐变色
		final int[] colors = new int[]{ 0xFFE11B11, 0xFFFFC000, 0xFFA3FF52, 0xFFA3FF52 };
		final float[] positions = new float[]{ 0f, 0.4f, 0.6f, 1f };
		
		// Gradient runs from the plot-height line up to y 0.
		curve.setShader(new LinearGradient(0f, plotHeight, 0f, 0f, colors, positions, Shader.TileMode.CLAMP));
		curve.setPoints(computePoints());
		}
	
	}
	
	public void setSteprateIndexesVisible(boolean b){
		// Redraws only when visibility actually changes.
		if(showStepRateIndexes!=b){
			showStepRateIndexes=b;
			invalidate();
		}
		
	}

}
