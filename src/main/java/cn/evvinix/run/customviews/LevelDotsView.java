/*
 * Draws a row of dot slots: the first level slots use the active paint and the remaining slots up
 * to five use a dimmer inactive paint. setLevel and setIsColor store state and invalidate. onDraw
 * then picks the active color through updateDot, which at level 1 starts a repeating alpha
 * animation that keeps redrawing the view and cancels it at any other level. onMeasure sizes the
 * view for exactly five dots with spacing, plus padding.
 */
package cn.evvinix.run.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import cn.evvinix.run.utils.DisplayUtils;

public class LevelDotsView extends View {
    private Paint activePaint, inactivePaint;
    private int dotRadius;
    private int dotSpacing;
    private int level;
    private boolean colored;
    private int pulseAlpha;
    private ValueAnimator pulseAnimator;

    public LevelDotsView(Context context) {
        this(context, null);
    }

    public LevelDotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotRadius = DisplayUtils.dpToPx(context, 3);
        dotSpacing = DisplayUtils.dpToPx(context, 2);
    }

  /**
   * Colored mode uses one of three fixed colors by threshold (4 or more, exactly 3, below 3);
   * otherwise white. Runs on every draw, so the animator is created only while the field is null
   * to avoid restarting it each frame.
   */
  private void updateDot(int level, Paint paint) {
    if (!colored) {
      paint.setColor(Color.WHITE);
    } else if (level>=4) {
      paint.setColor(Color.parseColor("#60c464"));
    } else if (level>=3) {
      paint.setColor(Color.parseColor("#eb6100"));
    } else {
      paint.setColor(Color.parseColor("#f44646"));
    }

    // Pulse level 1
    if (level==1) {
      if (pulseAnimator==null) {
        // Alpha goes from 255 down to 100 over two seconds, then reverses, forever; each update
        // stores the value and invalidates, which calls onDraw again.
        pulseAnimator = ValueAnimator.ofInt(255, 100);
        pulseAnimator.setDuration(2000);
        pulseAnimator.setInterpolator(new DecelerateInterpolator());
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            pulseAlpha = (Integer) animation.getAnimatedValue();
            invalidate();
          }
        });
        pulseAnimator.start();
      }
    } else {
      // Any level other than 1 draws the active dots fully opaque.
      pulseAlpha = 255;
      if (pulseAnimator!=null) {
        pulseAnimator.cancel();
        pulseAnimator = null;
      }
    }
  }

  /**
   * Leaves pulseAlpha as it is; if the level is still 1, the next onDraw finds the field null and
   * starts a fresh animator.
   */
  public void stopPulse() {
    if (pulseAnimator!=null) {
      pulseAnimator.cancel();
      pulseAnimator = null;
    }
  }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = dotRadius;
        float y = getMeasuredHeight() / 2;
        canvas.save();
        updateDot(level, activePaint);
        // Must follow updateDot, because setColor also resets alpha from the color value.
        activePaint.setAlpha(pulseAlpha);
        for (int i = 0; i < level; i++) {
            canvas.drawCircle(x, y, dotRadius, activePaint);
            // Center-to-center step is one diameter plus spacing, e.g. 3dp radius and 2dp spacing
            // give 8dp.
            x += dotRadius * 2 + dotSpacing;
        }
        if (!colored) {
            inactivePaint.setColor(Color.WHITE);
            // Integer math gives 153 of 255.
            inactivePaint.setAlpha(255 * 60 / 100);
        } else {
            inactivePaint.setColor(0x99FFE599);
            // Full opacity replaces the alpha byte set by the color just above.
            inactivePaint.setAlpha(255 * 100 / 100);
        }
        // Level 5 or more draws no inactive dots.
        for (int i = level; i < 5; i++) {
            canvas.drawCircle(x, y, dotRadius, inactivePaint);
            x += dotRadius * 2 + dotSpacing;
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ten radii plus four gaps, e.g. 30dp + 8dp = 38dp before padding; height is one diameter
        // plus padding.
        int wantedWidth = 5 * 2 * dotRadius + 4 * dotSpacing + getPaddingLeft() + getPaddingRight();
        int wantedHeight = 2 * dotRadius + getPaddingBottom() + getPaddingTop();
        int width = resolveSize(wantedWidth, widthMeasureSpec);
        int height = resolveSize(wantedHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void setIsColor(boolean isColor) {
        colored = isColor;
        invalidate();
    }

    public void setLevel(int level) {
        this.level = level;
        invalidate();
    }
}
