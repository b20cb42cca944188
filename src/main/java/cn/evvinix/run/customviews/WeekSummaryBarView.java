package cn.evvinix.run.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;

/**
 * Draws a seven-column weekly bar chart: labeled horizontal grid rows from yAxisTitles, one bar
 * per fraction with an x-axis label, a dashed average line and an underline beneath one
 * highlighted column. onSizeChanged derives the chart rectangle, the row and column steps and a
 * vertical gradient from the view size and padding; onDraw only reads these cached values, so it
 * depends on a size pass first. setFractions and setFractionsAnimated grow the bars up from their
 * baseline by driving animationProgress from 0 to 1 and redrawing each frame. The remaining
 * setters only store a value and do not invalidate.
 */
public class WeekSummaryBarView extends View {

  private Paint paint;
  Path path;

  private float paddingLeft;
  private float paddingTop;
  private float chartRight;
  private float chartStartX;
  private float chartEndX;
  private float chartTopY;
  private float chartBottomY;
  private float yStep;
  private float xStep;
  private float xAxisLabelY;
  private float highlightY;
  private DashPathEffect dashEffect;

  private int defaultHighlightIndex = -1;
  private float barWidth = 10;
  private int firstColor = 0xffff0000;
  private int secondaryColor = 0xffbb2483;
  /**
   * Values scale bar height, 1 reaching the top grid row; onDraw reads indices 0 to 6, so a
   * replacement array needs at least seven entries, as does xAxisTitles.
   */
  private float[] fractions = new float[7];
  private int highlightXIndex = 6;
  /**
   * Copies secondaryColor at construction only; setSecondaryColor later does not change it.
   */
  private int highlightColor = secondaryColor;
  private int highlightTextColor = 0xff000000;
  private Shader gradient;
  private String[] xAxisTitles = new String[7];
  private int xAxisTitleColor = 0xff888888;
  private int yAxisTitleColor = 0xff888888;
  /**
   * Length sets the number of grid rows, the measured height and yStep; the last element is drawn
   * on the top row.
   */
  private String[] yAxisTitles = new String[]{"0", "2000", "4000", "6000", "8000", "10000"};
  /**
   * Multiplies each bar's length: 0 keeps bars at the baseline, 1 draws them in full.
   */
  private float animationProgress = 1;
  private int gridColor = 0xff888888;
  private boolean showGrid = true;
  private int averageLineColor = secondaryColor;
  private float averageFraction = 0.5f;

  public WeekSummaryBarView(Context context) {
    super(context);
    initView();
  }

  /**
   * Each call creates a new animator that begins after a 200ms delay.
   */
  private void startAnimation(int duration) {
    ValueAnimator animation = ValueAnimator.ofFloat(0f, 1f);
    animation.setDuration(duration);
    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        animationProgress = animation.getAnimatedFraction();
        Log.d("ShortWeekSummaryView", "onAnimationUpdate: " + animationProgress);
        postInvalidateOnAnimation();
      }
    });
    animation.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        // Reset on start, not when the method is called, so the previous bars stay visible during
        // the delay.
        animationProgress = 0f;
      }
    });
    animation.setStartDelay(200);
    animation.start();
  }

  private void initView() {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Dash and gap lengths are 10 raw pixels, not scaled by density.
    dashEffect = new DashPathEffect(new float[]{10, 10}, 1);
    path = new Path();
    initHighlight();
    // Fills sample data for the layout preview.
    if (isInEditMode()) {
      setFractions(new float[]{0.5f, 0.6f, 0, 0, 0.9f, 0, 0.1f});
      setAverateFaction(0.3f);
      setxAxisTitles(new String[]{"1", "2", "3", "4", "5", "6", "7"});
      setyAxisTitles(new String[]{"1", "2", "3", "4", "5", "6"});
    }
  }

  private void initHighlight() {
    defaultHighlightIndex = highlightXIndex;
  }

  public void setFractionsAnimated(float[] fractions, boolean isAnimated, int duration) {
    // Array is stored as given, not copied.
    this.fractions = fractions;
    if (isAnimated) {
      startAnimation(duration);
    } else {
      // Without animation the bars are shown at full length immediately.
      animationProgress = 1f;
      invalidate();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float density = getResources().getDisplayMetrics().density;
    Paint paint = this.paint;
    float chartLeft = chartStartX;
    float chartTop = chartTopY;
    float chartRight = chartEndX;
    float chartBottom = chartBottomY;
    float yStep = this.yStep;
    float xStep = this.xStep;
    float xAxisLabelY = this.xAxisLabelY;
    Shader gradient = this.gradient;

    // The paint is shared across frames, and its shader, dash effect and alignment from the last
    // frame would otherwise carry over.
    paint.setShader(null);
    paint.setPathEffect(null);
    paint.setTextAlign(Paint.Align.LEFT);
    int N = yAxisTitles.length;

    int axisTextColor = yAxisTitleColor;
    paint.setShader(null);
    float axisFontSize = 14 * density; // dp
    float axisRight = chartLeft - 4 * density; // dp, the gap between axis values and axis line
    for (int i = 0; i < N; i++) {
      // Rows sit 0.3 step below the chart top; since yStep divides the height by N - 1 + 0.3, the
      // last row lands exactly on chartBottom, e.g. six titles give a step of height / 5.3.
      float centerY = chartTop + (i + 0.3f) * yStep;
      paint.setTextAlign(Paint.Align.RIGHT);
      paint.setColor(axisTextColor);
      paint.setTextSize(axisFontSize);
      // Narrows y labels to 80%; reset to full width below for the x labels.
      paint.setTextScaleX(0.8f);
      // Reversed index puts the first title on the bottom row.
      canvas.drawText(yAxisTitles[N - i - 1], axisRight, centerY + paint.descent(), paint);

      paint.setColor(gridColor);
      paint.setStrokeCap(Paint.Cap.SQUARE);
      paint.setStrokeWidth(0.5f * density); // dp
      if (showGrid)
        canvas.drawLine(chartLeft, centerY, chartRight, centerY, paint);
    }

    paint.setTextScaleX(1f);

    // Height spanned from the first grid row to the last.
    float barChartHeight = yStep * (N - 1);
    float barTitleSize = 14 * density; // dp
    float barTitleCenterY = xAxisLabelY;
    // barWidth is in dp; the 10 default gives a 10dp stroke.
    float barStrokeWidth = barWidth * density; // dp
    // Square and round caps extend half a stroke past each endpoint, so insetting both ends by
    // this keeps the caps inside the grid.
    float barPadding = barStrokeWidth / 2;
    float barChartStartY = chartTop + 0.3f * yStep;

    float barStartY = barChartStartY + barPadding;
    float barEndY = chartBottom - barPadding;
    int count = 7;
    for (int i = 0; i < count; i++) {
      paint.setShader(null);
      paint.setStrokeCap(Paint.Cap.SQUARE);
      paint.setStrokeWidth(0.5f * density); // dp
      paint.setColor(gridColor);

      // Columns sit at i + 0.3 steps; with xStep as width / 6.6, column 6 lands 0.3 step short of
      // chartEndX.
      float centerX = chartLeft + (i + 0.3f) * xStep;
      if (showGrid)
        canvas.drawLine(centerX, chartTop, centerX, chartBottom, paint);

      // draw bar title
      paint.setColor(0xff444444);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(barTitleSize);
      // Subtracting the negative ascent puts the top of the text at xAxisLabelY.
      canvas.drawText(xAxisTitles[i], centerX, barTitleCenterY - paint.ascent(), paint);

      paint.setStrokeWidth(barStrokeWidth);

      float f = fractions[i];
      // An empty day is still shown as a 5% stub in translucent gray with the square cap set
      // above; other bars use the gradient shader, which overrides color, and round caps.
      if (f == 0) {
        f = 0.05f;
        paint.setColor(0x5ECCCCCC);
      } else {
        paint.setShader(gradient);
        paint.setStrokeCap(Paint.Cap.ROUND);
      }

      // clamp so the bar never extends below its baseline
      float barTopY = Math.min((1 - f) * barChartHeight + barStartY, barEndY);
      // Scales the distance from the baseline, e.g. a bar 100px tall at progress 0.25 is drawn
      // 25px tall.
      barTopY = barEndY - (barEndY - barTopY) * animationProgress;
      float barBottomY = barEndY;
      canvas.drawLine(centerX, barTopY, centerX, barBottomY, paint);
    }
    paint.setShader(null);

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1 * density);
    paint.setStrokeCap(Paint.Cap.SQUARE);
    paint.setPathEffect(dashEffect);
    // draw average line
    paint.setColor(averageLineColor);
    // Measured from barChartStartY, not the inset barStartY, so for an equal fraction the line
    // sits half a stroke above the bar's end point, where its round cap ends.
    float avgY = barChartStartY + (1 - averageFraction) * barChartHeight;
    path.reset();
    path.moveTo(chartLeft, avgY);
    path.lineTo(chartRight, avgY);
    canvas.drawPath(path, paint);

    paint.setStyle(Paint.Style.FILL);

    // draw highlight underline
    if (highlightXIndex >= 0 && highlightXIndex < count) {
      paint.setColor(highlightColor);
      paint.setStrokeWidth(2 * density);
      paint.setPathEffect(null);
      float centerX = chartLeft + (highlightXIndex + 0.3f) * xStep;
      // Underline spans 0.3 step on each side of the column center.
      float left = centerX - xStep * 0.3f;
      float right = centerX + xStep * 0.3f;
      canvas.drawLine(left, highlightY, right, highlightY, paint);
    }

  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    float density = getResources().getDisplayMetrics().density;
    float chartHMinWidth = 300 * density + getPaddingLeft() + getPaddingRight();
    // In dp: 20 + 10 + 30 per y title + 36, e.g. six titles give 246dp plus padding; width is
    // 300dp plus padding.
    float chartHMinHeight = (20 + (10 + yAxisTitles.length * 30) + 36) * density + getPaddingTop() + getPaddingBottom();
    int desiredWidth = (int) chartHMinWidth, desiredHeight = (int) chartHMinHeight;
    int width = resolveSize(desiredWidth, widthMeasureSpec);
    int height = resolveSize(desiredHeight, heightMeasureSpec);
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    float density = getResources().getDisplayMetrics().density;
    paddingLeft = getPaddingLeft();
    paddingTop = getPaddingTop();
    chartRight = w - getPaddingRight();
    // Layout works upward from the bottom padding: underline 1dp up, labels 20dp above it, chart
    // bottom 12dp above the labels; 40dp on the left holds the y labels.
    highlightY = h - getPaddingBottom() - 1 * density; // height to draw the highlight line
    xAxisLabelY = highlightY - 20 * density; // dp
    chartStartX = paddingLeft + 40 * density; // dp
    chartTopY = paddingTop + 30 * density; // dp
    chartEndX = chartRight - 6 * density; // dp
    chartBottomY = xAxisLabelY - 12 * density; // dp
    float yStep = (chartBottomY - chartTopY) / (yAxisTitles.length - 1 + 0.3f);
    float xStep = (chartEndX - chartStartX) / 6.6f;
    boolean disturbGradient = false;
    // The gradient is rebuilt only when a step changes, so the first call with zero steps always
    // builds it, but color setters take effect only after a resize changes a step.
    if (this.yStep != yStep) {
      this.yStep = yStep;
      disturbGradient = true;
    }
    if (this.xStep != xStep) {
      this.xStep = xStep;
      disturbGradient = true;
    }
    if (disturbGradient) {
      int startColor = secondaryColor;
      int endColor = firstColor;
      // Vertical: secondaryColor at the chart top blending to firstColor at the bottom, clamped
      // beyond.
      gradient = new LinearGradient(0f, chartTopY, 0, chartBottomY, startColor, endColor, Shader.TileMode.CLAMP);
    }
  }

  /**
   * Fraction of the grid height above the bottom row, e.g. 0.5 draws halfway between the top and
   * bottom rows.
   */
  public void setAverateFaction(float averateFaction) {
    this.averageFraction = averateFaction;
  }

  public void setAverateLineColor(int averateLineColor) {
    this.averageLineColor = averateLineColor;
  }

  public void setBarWidth(float barWidth) {
    this.barWidth = barWidth;
  }

  public void setFirstColor(int firstColor) {
    this.firstColor = firstColor;
  }

  public void setFractions(float[] fractions) {
    this.fractions = fractions;
    startAnimation(1000);
  }

  public void setGridColor(int gridColor) {
    this.gridColor = gridColor;
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setHighlightColor(int highlightColor) {
    this.highlightColor = highlightColor;
  }

  public void setHighlightTextColor(int highlightTextColor) {
    this.highlightTextColor = highlightTextColor;
  }

  /**
   * A value outside 0 to 6 hides the underline.
   */
  public void setHighlightXIndex(int highlightXIndex) {
    this.highlightXIndex = highlightXIndex;
  }

  public void setSecondaryColor(int secondaryColor) {
    this.secondaryColor = secondaryColor;
  }

  public void setShowGrid(boolean showGrid) {
    this.showGrid = showGrid;
  }

  @SuppressWarnings("UnusedDeclaration")
  public void setStrokeWidth(float strokeWidth) {
    // Writes the same field as setBarWidth.
    this.barWidth = strokeWidth;
  }

  public void setxAxisTitleColor(int xAxisTitleColor) {
    this.xAxisTitleColor = xAxisTitleColor;
  }

  public void setxAxisTitles(String[] xAxisTitles) {
    this.xAxisTitles = xAxisTitles;
  }

  public void setyAxisTitleColor(int yAxisTitleColor) {
    this.yAxisTitleColor = yAxisTitleColor;
  }

  /**
   * Row layout changes only after the next measure and size change.
   */
  public void setyAxisTitles(String[] yAxisTitles) {
    this.yAxisTitles = yAxisTitles;
  }
}
