/*
 * Draws a round progress ring over a square text view that fills or empties over a set number of
 * seconds, then tells a listener when the time is up. init reads the XML attributes and builds the
 * paint and a ValueAnimator that sweeps from -90 to 270, or the reverse when direction is 1. Each
 * animator frame stores the value in arcAngle and redraws, and onDraw turns that value into a
 * sweep from the top. The running flag keeps start and stop from repeating, and any click stops
 * the timer.
 */
package cn.evvinix.run.customviews;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.evvinix.run.R;
import android.animation.AnimatorListenerAdapter;

/**
 * 自定义计时 TextView
 */
public class TimerTextView extends SquareTextView implements ValueAnimator.AnimatorUpdateListener {

    /** 动画持续时间 */
    private int duration;
    /** 动画方向，默认为0 */
    private int direction;
    /** 外圈圆弧粗细 */
    private float strokeWidth;
    /** 外圈圆弧颜色 */
    private int strokeColor;

    /** 计时动画效果 */
    private ValueAnimator animator;
    /** 圆弧类型画笔 */
    private Paint paint;
    /** 圆弧边界 */
    private RectF arcBounds;
    /** 动画执行过程变化的扇形大小 */
    private float arcAngle;
    /** 计时动画是否在执行中 */
    private boolean running;

    /** TextView点击事件 */
    private OnClickListener clickListener;
    /** 计时结束监听器接口 */
    private OnTimerEndListener timerEndListener;

    public TimerTextView(Context context) {
        super(context);
        init(context, null);
    }

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * 初始化布局参数
     */
    private void init(Context context, AttributeSet attrs) {
        // The density turns the 2dp default stroke into pixels, so that 2dp becomes 6px when the
        // density is 3.
        float density = context.getResources().getDisplayMetrics().density;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TimerTextView);
            // 默认5秒
            duration = ta.getInt(2, 5) * 1000;
            strokeWidth = ta.getDimensionPixelSize(1, (int) (2 * density));
            strokeColor = ta.getColor(0, 0xfff);
            // 0: 圆弧逐渐增长（默认）; 1: 圆弧逐渐缩小;
            direction = ta.getInt(3, 0);
            ta.recycle();
        } else {
            duration = 5000;
            strokeWidth = 2 * density;
            direction = 0;
        }
        // 配置画笔
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
        paint.setStrokeCap(Paint.Cap.ROUND); // 圆角
        // 初始化圆弧边界
        arcBounds = new RectF();
        // At -90 the sweep in onDraw is 0, so no ring is drawn before start, whichever direction
        // is set.
        arcAngle = -90;
        // 配置计时动画
        animator = new ValueAnimator();
        if (direction == 1) {
            // A direction of 1 starts with a full 360 degree sweep and shrinks it to nothing.
            animator.setFloatValues(270, -90);
        } else {
            animator.setFloatValues(-90, 270);
        }
        animator.addUpdateListener(this);
        // 配置动画结束监听器
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // ValueAnimator.cancel also calls onAnimationEnd, so stopping by click fires
                // onTimerEnd too, not only the natural end.
                if (timerEndListener != null) {
                    timerEndListener.onTimerEnd(TimerTextView.this);
                }
                running = false;
            }
        });
        // The click handler goes to the superclass because this class overrides setOnClickListener
        // to only store the caller's listener, so this handler stays in place and each click runs
        // the caller's listener and then stop.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
                stop();
            }
        });
    }

    /**
     * 开始计时
     */
    public void start() {
        if (!running) {
            // The duration is set on each start, so a setSeconds call takes effect on the next
            // start and not on a running timer.
            animator.setDuration(duration);
            animator.start();
            running = true;
        }
    }

    /**
     * 停止计时
     */
    public void stop() {
        if (isRunning()) {
            animator.cancel();
            running = false;
        }
    }

    /**
     * 计时动画是否在执行中
     */
    public boolean isRunning() {
        return running;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        arcAngle = (Float) animation.getAnimatedValue();
        invalidate(); // 刷新视图
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The listeners are removed before stop, so the cancel inside it does not call onTimerEnd
        // for a view that has left the window.
        animator.removeAllListeners();
        animator.removeAllUpdateListeners();
        stop();
        animator = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The arc starts at the top (-90), and its sweep is 90 plus arcAngle: at the halfway value
        // 90 the sweep is 180, a clockwise half circle.
        canvas.drawArc(arcBounds, -90, 90 + arcAngle, false, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The stroke is centred on the arc's path, so the bounds move in by half its width to keep
        // it inside the view: a 100px view with a 4px stroke and no padding gets bounds from 2 to
        // 98.
        arcBounds.left = getPaddingLeft() + strokeWidth / 2;
        arcBounds.top = getPaddingTop() + strokeWidth / 2;
        arcBounds.right = w - getPaddingRight() - strokeWidth / 2;
        arcBounds.bottom = h - getPaddingBottom() - strokeWidth / 2;
    }

    /**
     * 设置圆弧方向
     */
    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * 设置计时监听器
     */
    public void setOnTimerEndListener(OnTimerEndListener listener) {
        timerEndListener = listener;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * 设置计时时长，单位：秒
     */
    public void setSeconds(int seconds) {
        duration = seconds * 1000;
    }

    /**
     * 计时结束监听器接口
     */
    public static interface OnTimerEndListener {
        void onTimerEnd(TimerTextView timerTextView);
    }
}
