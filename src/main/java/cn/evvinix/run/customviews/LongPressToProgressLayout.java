/*
 * A FrameLayout that draws a progress ring over its children while a press is held. A touch-down
 * seen during interception runs a 1 s animation from 0 to 360 degrees. Reaching 360 resets the
 * ring and calls onComplete. Releasing or cancelling mid-run reverses the ring back toward 0 and
 * calls onCancel. Events are only observed, never intercepted, so the children still handle the
 * touch.
 */
package cn.evvinix.run.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import cn.evvinix.run.utils.LogUtil2;

public class LongPressToProgressLayout extends FrameLayout {
    private CompleteListener completeListener;
    private RectF arcRect;
    private float progress = 0;
    private int strokeWidth = 8;
    private int progressColor = Color.WHITE;
    private Paint progressPaint;
    private ValueAnimator progressAnimator;

    public LongPressToProgressLayout(Context context) {
        super(context);
        initPaint();
    }

    public LongPressToProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public LongPressToProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint(){
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions are measured from the height spec.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }

    private void drawProgress(Canvas canvas) {
        canvas.save();

        if (arcRect == null) {
            // The rectangle is computed once, from the size at the first draw, and reused
            // afterwards. For example, 100 x 100 with stroke 8 gives radius 96 and rect (4, 4, 96,
            // 96), inset by half the stroke.
            int radius = Math.min(getMeasuredHeight(), getMeasuredWidth()) - strokeWidth / 2;
            arcRect = new RectF(strokeWidth / 2, strokeWidth / 2, radius, radius);
        }

        // Starts at 12 o'clock and sweeps progress degrees clockwise.
        canvas.drawArc(arcRect, -90, progress, false, progressPaint);
        canvas.restore();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // This draws after the children so the ring lies on top of them.
        drawProgress(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Because false is returned, later UP or CANCEL events reach this method only while a
        // child is handling the gesture.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                LogUtil2.debug("LongPressToCompleteView", "ACTION_DOWN");
                startAnimation();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                LogUtil2.debug("LongPressToCompleteView", "ACTION_UP mProgress = " + progress);
                // Only a ring still animating toward 360 is reversed; reverse plays it back down
                // to 0 from its current point.
                if (progress >= 0 && progress < 360 && progressAnimator.isRunning()) {
                    progressAnimator.reverse();

                    if (completeListener != null) {
                        completeListener.onCancel();
                    }
                }
                break;
        }
        return false;
    }
    private void startAnimation() {
        if (progressAnimator == null) {
            progressAnimator = ValueAnimator.ofFloat(0, 360);
            progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            progressAnimator.setDuration(1000);
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (float) animation.getAnimatedValue();
                    LogUtil2.debug("LongPressToCompleteView", "onAnimationUpdate mProgress = "+ progress);
                    invalidate();
                    //判断进度条是否执行完毕
                    if (progress >= 360 && null != completeListener) {
                        // On completion the ring is cleared and onComplete fires, but only when a
                        // listener is set.
                        progress = 0;
                        invalidate();
                        completeListener.onComplete();
                    }
                }
            });
        } else {
            // A new press cancels a run still in progress, so the ring restarts from 0.
            if (progressAnimator.isRunning()){
                progressAnimator.cancel();
            }
        }
        //重置
        progress = 0;
        progressAnimator.start();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // No redraw is requested here, so the value shows at the next draw.
        this.progress = progress;
    }

    public interface CompleteListener {
        void onComplete();
        void onCancel();
    }

    public void setCompleteListener(CompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    public void setProgressColor(int color) {
        progressColor = color;
        progressPaint.setColor(progressColor);
    }

}
