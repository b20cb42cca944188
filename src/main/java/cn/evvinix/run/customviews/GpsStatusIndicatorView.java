/*
 * Draws a row of five dots: the first level dots use the active paint and the rest the inactive
 * one. onDraw calls updateDot on every pass to choose the active color and to start or stop a
 * pulse. At level 1 the pulse animator changes the shared alpha field and redraws. setLevel and
 * setIsColor only store the value and invalidate, so changes appear on the next draw.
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

public class GpsStatusIndicatorView extends View {
    private Paint activePaint, inactivePaint;
    /**
     * Number of active dots counted from the left. Level 0 draws five inactive dots and level 5
     * draws five active ones.
     */
    private int level = 1;

    private int dotRadius;
    private int dotSpacing;

    /**
     * Alpha applied to the active paint on each draw. It is package-private so that the pulse
     * listener can write to it.
     */
    int alpha = 255;
    private ValueAnimator pulseAnimator;

    private boolean colored;

    public GpsStatusIndicatorView(Context context) {
        super(context);
        initPaints();
    }

    public GpsStatusIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public GpsStatusIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void updateDot(int level, Paint paint) {
        if (!colored) {
            paint.setColor(0xFFFFFFFF);
        } else if (level >= 4) {
            paint.setColor(Color.parseColor("#60c464"));
        } else if (level >= 3) {
            paint.setColor(Color.parseColor("#eb6100"));
        } else {
            paint.setColor(Color.parseColor("#f44646"));
        }

        if (level == 1) {
            // onDraw runs on every animation frame, so this null check keeps later draws from
            // creating and restarting the animator.
            if (pulseAnimator == null) {
                // Alpha fades from 255 to 100 over 2 seconds, then back, and repeats until
                // cancelled.
                pulseAnimator = ValueAnimator.ofInt(255, 100);
                pulseAnimator.setDuration(2000L);
                pulseAnimator.setInterpolator(new DecelerateInterpolator());
                pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
                pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
                pulseAnimator.addUpdateListener(new PulsePaintUpdateListener(this));
                pulseAnimator.start();
            }
        } else {
            alpha = 255;
            if (pulseAnimator != null) {
                pulseAnimator.cancel();
                pulseAnimator = null;
            }
        }
    }

    private void initPaints() {
        inactivePaint = new Paint();
        inactivePaint.setAntiAlias(true);
        inactivePaint.setStyle(Paint.Style.FILL);
        inactivePaint.setAlpha(153);

        activePaint = new Paint();
        activePaint.setAntiAlias(true);
        activePaint.setStyle(Paint.Style.FILL);

        dotRadius = DisplayUtils.dpToPx(getContext(), 2.0F);
        dotSpacing = DisplayUtils.dpToPx(getContext(), 2);
    }

    public void stopAnimation() {
        // After this, the next draw at level 1 builds and starts a fresh animator.
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float startX = (float) (dotRadius);

        float startY = getMeasuredHeight()/2;

        canvas.save();

        //update paint at first
        updateDot(level, activePaint);
        // This must come after updateDot, because Paint.setColor also replaces the alpha with the
        // color's own alpha.
        activePaint.setAlpha(alpha);

        // 正常
        for(int i=0;i<level;i++){
            canvas.drawCircle(startX, startY, dotRadius, activePaint);
            // Each dot moves right by one diameter plus the gap. With a 4 px radius and a 4 px
            // gap, centers fall at 4, 16, 28, 40 and 52.
            startX +=dotRadius*2+dotSpacing;
        }

        // 剩余的点
        if(!colored){
            inactivePaint.setColor(0xFFFFFFFF);
            inactivePaint.setAlpha(153);
        }else {
            inactivePaint.setColor(0x99FFE599);
            // Setting alpha to 255 here overrides the alpha byte carried in the color value above.
            inactivePaint.setAlpha(255);
        }

        // Continues from where the active loop stopped, so the two loops draw five dots in total
        // for levels 0 to 5. Above 5, this loop draws nothing.
        for(int i=level;i<5;i++){
            canvas.drawCircle(startX, startY, dotRadius, inactivePaint);
            startX +=dotRadius*2+dotSpacing;
        }

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Five diameters plus four gaps. With the radius and gap both 4 px, the width is 40 + 16 =
        // 56 px and the height is 8 px, each plus padding.
        int desiredWidth = dotRadius*2*5 + dotSpacing*4 + getPaddingLeft() + getPaddingRight();
        int desiredHeight = dotRadius*2 + getPaddingBottom() + getPaddingTop();

        int measuredWidth = resolveSize(desiredWidth, widthMeasureSpec);
        int measuredHeight = resolveSize(desiredHeight, heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setIsColor(boolean flag) {
        this.colored = flag;

        invalidate();
    }

    public void setLevel(int newLevel) {
        this.level = newLevel;

        invalidate();
    }


    /** Copies the pulse animator's alpha into the view and redraws it. */
    static class PulsePaintUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private final GpsStatusIndicatorView view;

        PulsePaintUpdateListener(GpsStatusIndicatorView view) {
            this.view = view;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            view.alpha = (Integer) animation.getAnimatedValue();
            view.invalidate();
        }
    }
}
