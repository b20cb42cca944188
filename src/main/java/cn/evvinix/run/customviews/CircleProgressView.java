/*
 * Draws a progress ring: a full background circle, with a foreground arc on top that starts at
 * startAngle and sweeps progress * 360 degrees. onMeasure derives the centre, radius and arc
 * bounds from the measured size, so the geometry is only valid after a measure pass. onDraw draws
 * the background and then the arc with one shared Paint, setting its colour and stroke width
 * before each shape. setProgress either jumps straight to the new sweep or animates it with a
 * lazily created ValueAnimator, and reports whole percentages to an optional listener. Detaching
 * from the window cancels the animator and drops it.
 */
package cn.evvinix.run.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.evvinix.run.R;

public class CircleProgressView extends View {

    /**
     * radius, centerX, centerY and arcBounds are overwritten on each measure; sweepAngle is in
     * degrees, from 0 to 360.
     */
    private float radius, startAngle, sweepAngle, strokeWidth, circleWidth;
    private int bgColor, fgColor;
    private RectF arcBounds;
    private Paint paint;
    private ValueAnimator animator;
    private ProgressListener progressListener;
    private float centerX, centerY;
    private int animSteps;

    public interface ProgressListener {
        void onProgressChanged(int progress);
    }

    public CircleProgressView(Context context) {
        super(context);
        initAttributes(null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawArc(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view's desired size is only its padding, so under wrap_content it asks for no space
        // beyond that; the parent or an exact size has to supply the ring's size.
        int contentWidth = getPaddingLeft() + getPaddingRight();
        int contentHeight = getPaddingTop() + getPaddingBottom();

        int measuredWidth = resolveSize(contentWidth, widthMeasureSpec);
        int measuredHeight = resolveSize(contentHeight, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);

        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();

        // Example: a measured width of 200 with padding 10 on each side gives 10 + (200 - 20) / 2
        // = 100.
        centerX = getPaddingLeft() + (measuredWidth - contentWidth) / 2.0f;
        centerY = getPaddingTop() + (measuredHeight - contentHeight) / 2.0f;
        // Half the smaller measured side, minus half the background stroke, keeps the stroke's
        // outer edge on that side. Example: 200x300 with stroke 6 gives 100 - 3 = 97.
        radius = Math.min(measuredHeight, measuredWidth) / 2.0f - strokeWidth
                / 2.0f;

        // The arc's bounding square uses the same centre and radius, so the arc lies exactly on
        // the background circle.
        arcBounds.top = centerY - radius;
        arcBounds.left = centerX - radius;
        arcBounds.right = centerX + radius;
        arcBounds.bottom = centerY + radius;
    }

    /**
     * 视图脱离窗口时取消动画
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
            // Cleared so that the next animated setProgress builds a fresh animator.
            animator = null;
        }
    }

    /**
     * 绘制进度圆弧
     */
    private void drawArc(Canvas canvas) {
        // The Paint is shared with drawBackground, so colour and width must be set here every
        // time.
        paint.setColor(fgColor);
        paint.setStrokeWidth(circleWidth); // 圆弧描边宽度
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint); // 画圆弧
    }

    private void drawBackground(Canvas canvas) {
        paint.setColor(bgColor); // 圆圈背景色
        paint.setStrokeWidth(strokeWidth); // 圆圈描边宽度
        canvas.drawCircle(centerX, centerY, radius, paint); // 画出圆背景圆圈
    }

    /**
     * 初始化变量
     */
    private void initAttributes(AttributeSet attrs) {
        animSteps = 300;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);

        arcBounds = new RectF();
        // The sweep starts at 0 so that the setProgressPercent calls below animate from, and clamp
        // against, a defined value.
        sweepAngle = centerX = centerY = radius = 0.0f;
        // Default stroke widths are 3 dp, turned into pixels through the screen density.
        float density = getResources().getDisplayMetrics().density;

        if (attrs != null) { // 属性定制
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.CircleProgressView);
            bgColor = a.getColor(1,
                    Color.parseColor("#fff4f4f4")); // 背景圆环颜色
            fgColor = a.getColor(3,
                    Color.parseColor("#f88140")); // 前景动态圆圈颜色
            strokeWidth = a.getDimension(0, 3 * density); // 背景圆环宽度
            // If the foreground width is not given, it matches the background ring width.
            circleWidth = a.getDimension(2, strokeWidth); // 前景圆圈宽度
            startAngle = a.getInt(5,
                    -90); // 前景动态圆圈从上方开始
            // The initial progress is applied without animation; no listener can be set yet, so
            // nothing is notified.
            setProgressPercent(
                    a.getInt(4, 0),
                    false);
            a.recycle();
        } else { // 默认属性
            bgColor = Color.parseColor("#fff4f4f4");
            fgColor = Color.parseColor("#f88140");
            strokeWidth = circleWidth = 3 * density;
            startAngle = -90;
            setProgressPercent(0, false); // 前景无
        }
    }

    /**
     * 设置进度条值
     *
     * @param progress
     *            进度值（[0.0f, 1.0f]）
     * @param anim
     *            动态显示
     * @param duration
     *            动画时长，不大于0时为1000毫秒
     */
    public void setProgress(float progress, boolean anim, int duration) {
        // Out-of-range input is clamped, e.g. 1.4 becomes 1.0 (a full circle).
        if (progress < 0.0f) {
            progress = 0.0f;
        } else if (progress > 1.0f) {
            progress = 1.0f;
        }
        // Example: a progress of 0.25 becomes a sweep of 90 degrees.
        float sa = progress * 360.0f;
        if (anim) {
            int steps = (int) (Math.abs(sa - sweepAngle) / 360.0f * animSteps);
            if (animator == null) {
                // Created once and reused; its update listener and start delay are attached only
                // at creation.
                animator = new ValueAnimator();
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // Each frame writes the sweep and reports a truncated percentage, e.g.
                        // 89.9 degrees gives (int) 24.97 = 24.
                        sweepAngle = (Float) valueAnimator.getAnimatedValue();
                        invalidate();
                        if (progressListener != null) {
                            progressListener
                                    .onProgressChanged((int) ((sweepAngle / 360.0f) * 100.0f));
                        }
                    }
                });
                animator.setStartDelay(200); // 延缓执行
            }
            // Cancelling before retargeting lets an interrupted animation continue from the sweep
            // it reached, because sweepAngle is the new start value.
            animator.cancel();
            animator.setFloatValues(sweepAngle, sa);
            animator.setDuration(duration > 0 ? duration : 1000L);
            animator.start();
        } else {
            // Stops any running animation, so a later frame cannot overwrite the sweep set here.
            if (animator != null) {
                animator.cancel();
            }
            sweepAngle = sa;
            invalidate();
            if (progressListener != null) {
                // Truncates, e.g. 0.257 reports 25.
                progressListener.onProgressChanged((int) (100 * progress));
            }
        }
    }

    /**
     * 设置进度条值
     *
     * @param percent
     *            百分比（[0,100]）
     * @param anim
     *            动态显示
     */
    public void setProgressPercent(int percent, boolean anim) {
        // Passes a duration of 0, so an animated call takes the 1000 ms default.
        setProgress(percent / 100.0f, anim, 0);
    }

    /**
     * 设置进度背景圆环颜色
     *
     * @param color
     *            进度背景圆环颜色
     */
    public void setBgColor(int color) {
        // No invalidate here; the new colour shows at the next redraw.
        this.bgColor = color;
    }

    /**
     * 设置进度圆环线条的头部样式
     *
     * @param style
     *            线条头部样式（0为圆形，1为方形）
     */
    public void setCapStyle(int style) {
        // Values other than 0 and 1 leave the current cap unchanged.
        if (paint != null) {
            if (style == 0) {
                paint.setStrokeCap(Paint.Cap.ROUND);
            } else if (style == 1) {
                paint.setStrokeCap(Paint.Cap.SQUARE);
            }
        }
    }

    /**
     * 设置圆环画笔的宽度
     *
     * @param width
     *            圆环画笔的宽度
     */
    public void setCircleWidth(float width) {
        // Sets the background and foreground widths together. Radius and bounds still use the old
        // stroke until the next measure.
        this.circleWidth = width;
        this.strokeWidth = width;
    }

    /**
     * 设置进度前景圆弧颜色
     *
     * @param color
     *            进度前景圆弧颜色
     */
    public void setFgColor(int color) {
        this.fgColor = color;
    }

    /**
     * 设置进度变化监听器
     *
     * @param l
     *            进度变化监听器
     */
    public void setOnProgressChangedListener(ProgressListener l) {
        progressListener = l;
        if (l != null) {
            // The new listener is called at once with the current sweep as a percentage.
            l.onProgressChanged((int) ((sweepAngle / 360.0f) * 100.0f));
        }
    }

    /**
     * 设置圆环半径
     *
     * @param r
     *            圆环半径
     */
    public void setRadius(float r) {
        // The next onMeasure overwrites this value, and arcBounds is not updated here, so only the
        // background circle uses it.
        this.radius = r;
    }

    /**
     * 设置起始角度
     *
     * @param startAngle
     *            起始角度
     */
    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }
}
