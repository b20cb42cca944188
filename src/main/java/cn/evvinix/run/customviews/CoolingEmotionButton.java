/*
 * Image button that, once a cooling run starts, turns unclickable and draws a translucent pie that
 * shrinks from a full circle to nothing over six seconds, optionally outlined in orange. The
 * background drawable is driven by level: 1 while cooling, 2 while a finger is down or moving, and
 * 0 otherwise. The animator's updates write sweepAngle, which onDraw reads, and its end listener
 * restores clickability and the background. Arc bounds come from onSizeChanged.
 */
package cn.evvinix.run.customviews;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import android.animation.AnimatorListenerAdapter;

/**
 * 表情按钮，带冷却动画
 */
public class CoolingEmotionButton extends ImageView {
    private Paint paint;
    /**
     * Fixed at -90 so arcs start at 12 o'clock, since Canvas angles count clockwise from 3
     * o'clock.
     */
    private float startAngle;
    /**
     * Degrees of arc still shown; 0 until an animation runs, so the arcs are empty by default.
     */
    private float sweepAngle;
    private RectF arcBounds;

    private ValueAnimator animator;
    private boolean showStroke;

    public CoolingEmotionButton(Context context) {
        this(context, null);
    }

    public CoolingEmotionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoolingEmotionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        arcBounds = new RectF();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        final float scale = getResources().getDisplayMetrics().density;
        // One density-independent pixel: 1 px at density 1.0, 3 px at 3.0.
        paint.setStrokeWidth(scale * 1.0f);
        startAngle = -90;
    }

    private void startAnimation() {
        // A restart cancels the previous run; cancel also fires that run's onAnimationEnd, and the
        // steps below then override what it restored.
        if (animator != null) {
            animator.cancel();
        }

        showLoadingBackground();

        setClickable(false);
        // The value runs from 1 to 0, so the sweep runs from 360 to 0; at 3 s it is 180 degrees.
        animator = ValueAnimator.ofFloat(1, 0).setDuration(6000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                sweepAngle = value * 360;
                // postInvalidate queues a redraw and can also be called off the UI thread.
                CoolingEmotionButton.this.postInvalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs on a normal end and after cancel, so detaching also restores clickability
                // and background level 0.
                setClickable(true);
                resetBackground();
            }
        });
        animator.start();
    }

    private void showLoadingBackground() {
        getBackground().setLevel(1);
    }

    private void resetBackground() {
        setColorFilter(null);
        getBackground().setLevel(0);
    }

    public void startCoolingWithStroke() {
        showStroke = true;
        startAnimation();
    }

    public void startCoolingWithoutStroke() {
        showStroke = false;
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops further updates from redrawing a view that is no longer attached.
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Alpha 0x33 makes the grey fill about 20% opaque.
        paint.setColor(0x33999999);
        paint.setStyle(Paint.Style.FILL);
        // useCenter true draws a pie wedge; the outline below passes false so only the rim is
        // stroked.
        canvas.drawArc(arcBounds, startAngle, sweepAngle, true, paint);
        if (showStroke) {
            paint.setColor(0xffff7f4a);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
        }
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insets by half the stroke so the outline's full width stays inside the padded area; a 3
        // px stroke on a 100 px view without padding gives bounds 1.5 to 98.5.
        final float width = paint.getStrokeWidth() / 2;
        arcBounds.left = getPaddingLeft() + width;
        arcBounds.top = getPaddingTop() + width;
        arcBounds.right = getMeasuredWidth() - width - getPaddingRight();
        arcBounds.bottom = getMeasuredHeight() - width - getPaddingBottom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch during cooling replaces level 1 with 2, and the end of the gesture sets 0.
        if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
            //if finger is on the screen combine background image with pressed drawable
            getBackground().setLevel(2);
        }else {
            getBackground().setLevel(0);
        }

        // Still delegates, so clicks follow the clickable flag that the animation toggles.
        return super.onTouchEvent(event);
    }
}
