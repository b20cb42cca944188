/*
 * Draws a circular progress indicator: a full background ring with an open, round-capped arc on
 * top whose sweep is progress times 360 degrees from startAngle. Colors, stroke widths, start
 * angle and initial progress come from XML attributes or built-in defaults at construction.
 * onMeasure derives center, radius and arc bounds from the measured size and padding, and onDraw
 * paints ring then arc with one shared Paint whose color and width are switched for each pass.
 * setProgress clamps its input and either sets the sweep at once, redraws and notifies the
 * listener, or runs a lazily created ValueAnimator from the current sweep to the target.
 */
package cn.evvinix.run.app.common.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import cn.evvinix.run.R;

public class CircleProgressView extends View {

    /**
     * 背景圆的颜色
     */
    private int backgroundColor;
    /**
     * 背景圆的笔触宽度
     */
    private float backgroundStrokeWidth;
    /**
     * 进度的笔触宽度
     */
    private float progressStrokeWidth;
    /**
     * 动画到点的最大所需时间
     */
    private int maxAnimDuration;
    /**
     * 画笔
     */
    private Paint paint;
    /**
     * 设置圆心横坐标
     */
    private float centerX;
    /**
     * 设置圆心纵坐标
     */
    private float centerY;
    /**
     * 设置圆的半径
     */
    private float radius;
    /**
     * 表示圆进度的颜色
     */
    private int progressColor;
    /**
     * 表示圆进度的开始角度
     */
    private float startAngle;
    /**
     * 表示圆移动的角度
     */
    float sweepAngle;
    /**
     * 动画相关
     */
    private ValueAnimator animator;

    /**
     * 进度监听器
     */
    OnProgressChangedListener progressListener;

    /**
     * 矩形区域
     */
    private RectF arcBounds;

    public CircleProgressView(Context context) {
        super(context);
        initFromAttributes(null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(attrs);
    }

    /**
     * 画进度
     *
     * @param canvas 画布
     */
    private void drawProgress(Canvas canvas) {
        paint.setColor(progressColor);
        paint.setStrokeWidth(progressStrokeWidth);
        // useCenter is false, so only the arc stroke is drawn, with no wedge back to the center.
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
    }

    /**
     * 初始化
     *
     * @param attrs 属性集合
     */
    private void initFromAttributes(AttributeSet attrs) {
        // Time in milliseconds for a full 360-degree change; smaller changes get a proportionally
        // shorter animation in setProgress.
        maxAnimDuration = 300;
        // 反锯齿
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // STROKE style makes drawCircle produce a ring rather than a filled disk, and ROUND caps
        // round off both arc ends.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        arcBounds = new RectF();
        // 实际上以下字段会在 "onMeasure" 里面被重新计算
        centerX = centerY = radius = 0.0F;

        sweepAngle = 0.0F;

        Resources resources = getResources();
        // Converts the 3dp default stroke to pixels, e.g. density 2 gives 6px.
        float density = resources.getDisplayMetrics().density;

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
            backgroundColor = typedArray.getColor(R.styleable.CircleProgressView_backgroundColor,
                    resources.getColor(R.color.gray_light));
            progressColor = typedArray.getColor(R.styleable.CircleProgressView_progressColor,
                    resources.getColor(R.color.red_run));
            backgroundStrokeWidth = typedArray.getDimension(R.styleable.CircleProgressView_backgroundStrokeWidth,
                    density * 3.0F);
            // Defaults to the background width as already resolved, including a width set in XML.
            progressStrokeWidth = typedArray.getDimension(R.styleable.CircleProgressView_progressStrokeWidth,
                    backgroundStrokeWidth);
            // -90 puts the arc start at 12 o'clock, since canvas angles run clockwise from 3
            // o'clock.
            startAngle = typedArray.getInt(R.styleable.CircleProgressView_startAngle, -90);
            // The progress attribute is a percentage from 0 to 100, applied without animation; no
            // listener can be set yet, so only sweepAngle changes.
            setProgress(typedArray.getInt(R.styleable.CircleProgressView_progress, 0), false);
            typedArray.recycle();
        } else {
            // 默认值
            backgroundColor = resources.getColor(R.color.gray_light);
            progressColor = resources.getColor(R.color.red_run);
            backgroundStrokeWidth = density * 3.0F;
            progressStrokeWidth = density * 3.0F;
            startAngle = -90.0F;
            setProgress(0, false);
        }
    }

    /**
     * 开始画圆
     *
     * @param canvas 画布
     */
    private void drawBackgroundCircle(Canvas canvas) {
        paint.setColor(backgroundColor);
        paint.setStrokeWidth(backgroundStrokeWidth);
        // centerX, centerY and radius stay 0 until onMeasure has run.
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    /**
     * 设置进度，取值必添在[0, 1]之间
     *
     * @param progress    0-1
     * @param isAnimation 是否使用动画
     */
    public void setProgress(float progress, boolean isAnimation) {
        // Clamp to [0, 1], so -0.2 draws nothing and 1.3 draws a full circle.
        if (progress < 0) {
            progress = 0;
        } else if (progress > 1) {
            progress = 1;
        }

        float newAngle = progress * 360;
        // 是否打开动画
        if (isAnimation) {
            // Duration scales with the angle to cover, e.g. 0 to 180 degrees gives 180 / 360 * 300
            // = 150 ms.
            int duration = (int) (Math.abs(newAngle - sweepAngle) / 360 * maxAnimDuration);
            // Created on first animated call and reused; onDetachedFromWindow sets it to null, so
            // a later animated call builds a new one.
            if (animator == null) {
                animator = new ValueAnimator();
                animator.addUpdateListener(new ProgressAnimatorListener(this));
                animator.setInterpolator(new DecelerateInterpolator(3F));
            }
            // Cancel first, then start from the current sweepAngle, so a new target continues from
            // wherever a running animation had reached.
            animator.cancel();
            animator.setFloatValues(sweepAngle, newAngle);
            animator.setDuration(duration);
            animator.start();
        } else {
            // A running animation is cancelled so it cannot overwrite the value set here.
            if (animator != null) {
                animator.cancel();
            }
            sweepAngle = newAngle;
            invalidate();
            if (progressListener != null) {
                // The percentage is truncated, e.g. 0.456 reports 45; the animated branch above
                // does not call the listener itself.
                progressListener.onProgressChanged((int) (progress * 100));
            }
        }
    }

    /**
     * 设置进度，取值必添在[0, 100]之间
     *
     * @param progress    0-100
     * @param isAnimation 是否使用动画
     */
    public void setProgress(int progress, boolean isAnimation) {
        // Percent is divided by 100, e.g. 150 becomes 1.5 and is clamped to a full circle.
        setProgress(progress / 100F, isAnimation);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Background first so the progress arc is painted over the ring.
        drawBackgroundCircle(canvas);
        drawProgress(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // The padding sum is the desired size, so under an exact spec the view takes the spec
        // size, under AT_MOST it takes the smaller of padding and limit, and unspecified gives
        // just the padding.
        int width = resolveSize(horizontalPadding, widthMeasureSpec);
        int height = resolveSize(verticalPadding, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int viewHeight = getMeasuredHeight();
        int viewWidth = getMeasuredWidth();
        // Center of the padded area, e.g. 200px wide with 10px padding per side gives 180 / 2 + 10
        // = 100.
        centerX = (viewWidth - horizontalPadding) / 2F + getPaddingLeft();
        centerY = (viewHeight - verticalPadding) / 2F + getPaddingTop();
        // Uses the smaller full measured side, not the padded one, minus half the background
        // stroke so the ring stays inside; 200px and a 6px stroke give radius 97.
        radius = Math.min(viewHeight, viewWidth) / 2F - backgroundStrokeWidth / 2F;
        // A square around the center with the same radius, so the arc lies exactly on the
        // background ring.
        arcBounds.top = centerY - radius;
        arcBounds.left = centerX - radius;
        arcBounds.right = centerX + radius;
        arcBounds.bottom = centerY + radius;
    }

    /**
     * 设置监听器
     *
     * @param listener 监听器
     */
    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.progressListener = listener;
        if (listener != null) {
            // Reports the current state straight away, e.g. a sweep of 270 degrees reports 75.
            listener.onProgressChanged((int) (sweepAngle / 360 * 100));
        }
    }
}
