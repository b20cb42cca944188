/*
 * Image view with a cooling overlay driven by a five-second animator that runs from -90 to 270
 * degrees: while it runs, a translucent white pie covers the part not yet swept, and when
 * showOuterRing is set an outer ring arc grows behind the sweep. onAnimationUpdate stores the
 * angle and invalidates, and onDraw draws the image and then the overlay. Padding from setRing
 * insets the image so the ring has room around it, and onMeasure recomputes both arc rectangles
 * after each measure pass. Callers can swap the single animator listener and change the duration.
 */
package cn.evvinix.run.customviews;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.DisplayUtils;

public class CoolingImageView extends ImageView implements ValueAnimator.AnimatorUpdateListener {
    /**
     * One dp in pixels once initialize has run; used as the inset of the ring rectangle.
     */
    private int ringWidth;
    private ValueAnimator coolingAnimator;
    private Animator.AnimatorListener coolingListener;
    private Paint fillPaint;
    private RectF fillBounds;
    private RectF strokeBounds;
    /**
     * Start of the unswept part in degrees, from -90 (top) to 270.
     */
    private float currentAngle;
    private Paint strokePaint;
    private boolean showOuterRing;
    private int padding;

    public CoolingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CoolingImageView(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        // Alpha 0x99 makes the white about 60% opaque.
        fillPaint.setColor(0x99ffffff);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(ringWidth);
        strokePaint.setColor(0xff000000);

        coolingAnimator = new ValueAnimator();
        coolingAnimator.setDuration(5000);
        // -90 is 12 o'clock in Canvas angles, and the 360-degree span is one full turn.
        coolingAnimator.setFloatValues(-90, 270);
        coolingAnimator.addUpdateListener(this);

        ringWidth = DisplayUtils.dpToPx(getContext(), 1);

        fillBounds = new RectF();
        strokeBounds = new RectF();

        setRing(ringWidth, ringWidth * 2);
        setOuterOvalColor(getResources().getColor(R.color.red_theme));
    }


    private void drawCooling(Canvas canvas) {
        if (coolingAnimator.isRunning()) {
            // The pie runs from currentAngle to 270, so it shrinks: at 90 degrees, halfway, it
            // spans 180.
            canvas.drawArc(fillBounds, currentAngle, 270 - currentAngle, true, fillPaint);
        }
        if (showOuterRing) {
            // The ring grows from the top by 90 + currentAngle degrees: 0 at the start, 360 at the
            // end.
            canvas.drawArc(strokeBounds, -90, 90 + currentAngle, false, strokePaint);
        }
    }

    public void setRing(int width, int padding) {
        // Negative widths are clamped to 0.
        if (width < 0) {
            width = 0;
        }
        // The stroke takes the padding argument, and the view padding is their sum: initialize's
        // setRing(w, 2w) gives a stroke of 2w and padding of 3w on every side.
        strokePaint.setStrokeWidth(padding);
        this.padding = width + padding;
        setPadding(this.padding, this.padding, this.padding, this.padding);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        currentAngle = (Float) animation.getAnimatedValue();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCooling(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both arguments are the height spec, so the measured width comes from the height
        // constraint.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        // The pie is inset by the full padding so it covers only the image area.
        fillBounds.left = padding;
        fillBounds.top = padding;
        fillBounds.right = getMeasuredWidth() - padding;
        fillBounds.bottom = getMeasuredHeight() - padding;

        // The ring rectangle is inset only by ringWidth, so it lies in the padding band around the
        // image.
        strokeBounds.left = ringWidth;
        strokeBounds.top = ringWidth;
        strokeBounds.right = getMeasuredWidth() - ringWidth;
        strokeBounds.bottom = getMeasuredHeight() - ringWidth;
    }

    /**
     * Keeps at most one listener from this method on the animator: the same instance does nothing,
     * a new one replaces the old, and null removes it.
     */
    public void setColdAnimatorListener(Animator.AnimatorListener listener) {
        if (listener != null) {
            if (coolingListener != listener) {
                if (coolingListener != null) {
                    coolingAnimator.removeListener(coolingListener);
                }
                coolingListener = listener;
                coolingAnimator.addListener(coolingListener);
            }
        } else {
            if (coolingListener != null) {
                coolingAnimator.removeListener(coolingListener);
            }
            coolingListener = null;
        }
    }

    public void setCoolingDuration(int duration) {
        coolingAnimator.setDuration(duration);
    }

    public void setOuterOvalColor(int color){
        strokePaint.setColor(color);
    }
}
