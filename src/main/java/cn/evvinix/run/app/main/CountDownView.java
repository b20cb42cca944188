/*
 * Draws a circular "skip" button that fills a gradient ring over a set number of seconds and
 * reports when the countdown ends. A ValueAnimator drives sweepAngle from -90 to 270, each update
 * triggers a redraw, and onDraw turns that angle into an arc starting at the top. Sizes come from
 * onMeasure, which fits the text's diagonal inside the ring, and onSizeChanged derives the oval,
 * arc and text positions from the measured size. A click runs the caller's listener and then stops
 * the animation; the end listener fires both when the timer runs out and when a click cancels it,
 * since cancel also ends the animator.
 */
package cn.evvinix.run.app.main;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import cn.evvinix.run.R;
import android.animation.AnimatorListenerAdapter;

/**
 * 点击跳过按钮
 */
public class CountDownView extends View implements ValueAnimator.AnimatorUpdateListener {

  private Paint ringPaint;
  private Paint overlayPaint;

  private String skipText;
  private Paint textPaint;

  private RectF arcBounds, outerBounds;
  private float textX, textY;

  private Rect textBounds;
  private float ringPadding;
  /**
   * Defaults to 2dp when no attribute set is given or the attribute is absent.
   */
  private float strokeWidth;//小环的宽度

  private float density;
  private ValueAnimator animator;
  private boolean running = false;
  /**
   * Starts at -90 so the drawn sweep of 90 + sweepAngle is 0 before the animation begins.
   */
  private float sweepAngle;//小环的角度
  /**
   * setSeconds(5) in init gives 5000 ms unless the caller changes it before start.
   */
  private int durationMs;

  private CountDownListener countEndListener;
  private OnClickListener clickListener;

  public CountDownView(Context context) {
    super(context);
    init(context, null);
  }

  public CountDownView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    Resources res = context.getResources();
    density = res.getDisplayMetrics().density;

    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CountDownView);
      // Index 0 reads the first attribute declared in the CountDownView styleable.
      strokeWidth = a.getDimensionPixelSize(0, (int) (2 * density));
      a.recycle();
    } else {
      strokeWidth = 2 * density;
    }

    arcBounds = new RectF();
    outerBounds = new RectF();
    textBounds = new Rect();

    sweepAngle = -90;
    ringPadding = 2 * density;

    overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    overlayPaint.setColor(Color.argb(51, 0, 0, 0)); //20% black
    overlayPaint.setStyle(Paint.Style.FILL);

    ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ringPaint.setStyle(Paint.Style.STROKE);
    ringPaint.setStrokeWidth(strokeWidth);

    setSeconds(5);
    skipText = context.getString(R.string.skip);
    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setTextSize(12 * density);
    textPaint.setColor(Color.WHITE);
    textPaint.getTextBounds(skipText, 0, skipText.length(), textBounds);

    animator = new ValueAnimator();
    animator.setFloatValues(-90.0f, 270.0f);
    animator.addUpdateListener(this);
    // Animator.cancel also delivers onAnimationEnd, so a skipped countdown reports its end too.
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        if (countEndListener != null) countEndListener.onCountEnd(CountDownView.this);
        running = false;
      }
    });

    // The view's own listener is set on the superclass, because the overridden setOnClickListener
    // only stores the caller's listener; the caller runs first, then stop.
    super.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (clickListener != null) clickListener.onClick(v);
        stop();
      }
    });
  }

  public void start() {
    // Calling start while running does nothing; the duration is read here, so setSeconds must be
    // called before start to take effect.
    if (!running) {
      animator.setDuration(durationMs);
      animator.start();
      running = true;
    }
  }

  public void stop() {
    if (isRunning()) {
      animator.cancel();
      running = false;
    }
  }


  public boolean isRunning() {
    return running;
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    sweepAngle = (Float) animation.getAnimatedValue();
    invalidate();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    animator.removeAllListeners();
    animator.removeAllUpdateListeners();
    stop();
    animator = null;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawOval(outerBounds, overlayPaint); //外层背景

    //小环
    canvas.drawArc(arcBounds, -90, 90 + sweepAngle, false, ringPaint);

    //中间文字
    canvas.drawText(skipText, textX, textY, textPaint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Example: density 2, stroke 4, padding 4 and text bounds 40x20 give sqrt(2000) ≈ 44.7 + 16 +
    // 4 = 64.7, truncated to 64 pixels.
    int size = (int) (Math.sqrt(textBounds.width() * textBounds.width() + textBounds.height() * textBounds.height())
        + (strokeWidth + ringPadding) * 2 + 2 * density);
    int w = getPaddingLeft() + getPaddingRight() + size;
    int h = getPaddingTop() + getPaddingBottom() + size;
    setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    outerBounds.left = getPaddingLeft();//内容区域的坐标系下left,right,top,bottom
    outerBounds.top = getPaddingTop();
    outerBounds.right = getMeasuredWidth() - getPaddingRight();
    outerBounds.bottom = getMeasuredHeight() - getPaddingBottom();

    // The arc is inset by the stroke width so the ring stays inside the background oval.
    arcBounds.left = outerBounds.left + strokeWidth;
    arcBounds.top = outerBounds.top + strokeWidth;
    arcBounds.right = outerBounds.right - strokeWidth;
    arcBounds.bottom = outerBounds.bottom - strokeWidth;

    // Subtracting the text bounds' center places the baseline so the text sits centred on the
    // arc's center.
    textX = arcBounds.centerX() - textBounds.centerX();
    textY = arcBounds.centerY() - textBounds.centerY();

    // The sweep gradient is rebuilt only when the size really changes and is positive, since it is
    // centred on the arc.
    if ((oldh != h || oldw != w) && h > 0 && w > 0) {
      int[] sm = {Color.argb(204, 246, 208, 61), Color.argb(204, 245, 94, 55),
          Color.argb(204, 246, 208, 61)};
      ringPaint.setShader(new SweepGradient(arcBounds.centerX(), arcBounds.centerY(), sm, null));
    }

  }

  @Override
  public void setOnClickListener(OnClickListener l) {
    clickListener = l;
  }

  public void setOnCountEndListener(CountDownListener l) {
    countEndListener = l;
  }

  @Override
  public void setPressed(boolean pressed) {
    super.setPressed(pressed);
    // Pressing darkens the overlay from alpha 51 to 85 out of 255.
    overlayPaint.setColor(pressed ? Color.argb(85, 0, 0, 0) : Color.argb(51, 0, 0, 0));
    invalidate();
  }

  public void setSeconds(int sec) {
    durationMs = sec * 1000;
  }

  public interface CountDownListener {
    void onCountEnd(CountDownView wpv);
  }
}
