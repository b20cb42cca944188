/*
 * Draws a row of rounded vertical bars (measured for five) where the first `level` bars are white
 * and the rest grey. At level 1 the white bar pulses its opacity from 255 to 100 and back every 2
 * s. onDraw starts that pulse lazily, and it stops when the level changes away from 1 or the view
 * is detached. Both setters redraw only when the value actually changes.
 */
package cn.evvinix.run.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import cn.evvinix.run.utils.DisplayUtils;

public class GpsStatusBarIndicatorView extends View {

	public GpsStatusBarIndicatorView(Context context) {
		super(context);
		initPaints();
	}

	public GpsStatusBarIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public GpsStatusBarIndicatorView(Context context, AttributeSet attrs,
                                     int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	/**
	 * Number of leading bars painted white. Zero or below leaves all bars grey, and 1 also drives
	 * the pulse.
	 */
	private int level = 1;
	private boolean isColor;
	private Paint activePaint;
	private Paint inactivePaint;
	private RectF rect;

	private int dotSize;
	private int dotSpacing;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each bar is 2*dotSize wide and 6*dotSize tall, with five bars and four gaps. For
		// example, dotSize 4 px and dotSpacing 4 px give width 8*5 + 4*4 = 56 and height 24,
		// before padding and resolveSize limits.
		int w = dotSize * 2;
		int h = dotSize * 6;
		w = w * 5 + dotSpacing * 4;

		w += getPaddingLeft() + getPaddingRight();
		h += getPaddingBottom() + getPaddingTop();
		this.setMeasuredDimension(resolveSize(w, widthMeasureSpec),
				resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// applyLevel sets the colour to opaque white, which resets the paint's alpha, so the pulse
		// alpha has to be applied after it. Since it runs on every draw, this is also where the
		// pulse is started or stopped.
		applyLevel(level, activePaint);
		activePaint.setAlpha(alpha);
		int dl = getPaddingLeft();
		int dt = getPaddingTop();
		int dr = dl + dotSize * 2;
		int db = dt + dotSize * 6;
		// Bars go left to right from the left padding, each step advancing by one bar width plus
		// the spacing. The grey loop below continues from where this loop stopped.
		for (int i = 0; i < level; i++) {
			rect.set(dl, dt, dr, db);
			canvas.drawRoundRect(rect, 5, 5, activePaint);
			dl += dotSize * 2 + dotSpacing;
			dr = dl + dotSize * 2;

		}
		for (int i = level; i < 5; i++) {
			rect.set(dl, dt, dr, db);
			canvas.drawRoundRect(rect, 5, 5, inactivePaint);
			dl += dotSize * 2 + dotSpacing;
			dr = dl + dotSize * 2;
		}
		canvas.restore();
	}

	private void initPaints() {
		inactivePaint = new Paint();
		inactivePaint.setAntiAlias(true);
		inactivePaint.setStyle(Paint.Style.FILL);
		inactivePaint.setAlpha(153);
		inactivePaint.setColor(Color.parseColor("#737880"));

		activePaint = new Paint();
		activePaint.setAntiAlias(true);
		activePaint.setStyle(Paint.Style.FILL);

		dotSize = DisplayUtils.dpToPx(getContext(), 2.0F);
		dotSpacing = DisplayUtils.dpToPx(getContext(), 2);
		rect = new RectF();
	}

	public void setIsColor(boolean isColor) {
		if (this.isColor != isColor) {
			this.isColor = isColor;
			invalidate();
		}
	}

	public void setLevel(int level) {
		if (this.level != level) {
			this.level = level;
			invalidate();
		}
	}

	/**
	 * Non-null only while a pulse is running; alpha holds the latest pulse value that onDraw
	 * applies to the white bars.
	 */
	private ValueAnimator pulseAnimator;
	private int alpha = 255;

	private void applyLevel(int level, Paint paint) {
		paint.setColor(Color.WHITE);
		if (level == 1) {
			if (pulseAnimator == null) {
				pulseAnimator = ValueAnimator.ofInt(255, 100);
				pulseAnimator.setDuration(2000);
				pulseAnimator.setInterpolator(new DecelerateInterpolator());
				pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
				pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
				pulseAnimator
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(
									ValueAnimator animation) {
								// Each frame stores the new alpha and redraws. The redraw calls
								// applyLevel again, which sees the existing animator and leaves it
								// running.
								alpha = (Integer) animation.getAnimatedValue();
								invalidate();
							}
						});
				pulseAnimator.start();
			}
		} else {
			// Any level other than 1 restores full opacity and discards the animator, so a later
			// return to level 1 builds a fresh one.
			alpha = 255;
			if (pulseAnimator != null) {
				pulseAnimator.cancel();
				pulseAnimator = null;
			}
		}
	}

	/**
	 * alpha is left at its last pulse value. If level is still 1, the next onDraw creates and
	 * starts a new pulse.
	 */
	public void stopPulse() {
		if (pulseAnimator != null) {
			pulseAnimator.cancel();
			pulseAnimator = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the infinite animator so it does not keep invalidating a detached view.
		stopPulse();
	}

}
