package cn.evvinix.run.app.living.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.LogUtil2;

import java.util.Arrays;

/**
 * 声音播放波动动画
 */
public class VoicePlayingAniView extends View {
    /**
     * Shared by the ticker and start/stop; the ticker reschedules itself only while this is false.
     */
    private boolean stopped = true;
    private RectF[] ovalRects;
    private Paint paint;
    /**
     * Number of arcs onDraw paints, from 0 to 3; 3 is the idle look.
     */
    private int visibleArcs = 3;
    private int measuredWidth, measuredHeight;
    private AnimationTicker ticker;

    public VoicePlayingAniView(Context context) {
        this(context, null);
    }

    public VoicePlayingAniView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(attrs);
    }

    private void initPaint(AttributeSet attrs) {
        this.ticker=new AnimationTicker();
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(0xffffffff);
        this.paint.setDither(true);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(DisplayUtils.dpToPx(this.getContext(), 1));
        int count = 3;
        this.ovalRects = new RectF[count];
        for (int i = 0; i < count; i++) {
            this.ovalRects[i] = new RectF();
        }
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.VoicePlayingAniView);
            // Index 0 of the styleable gives the arc colour, or white if it is absent.
            int color = ta.getColor(0, 0xffffffff);
            this.paint.setColor(color);
            ta.recycle();
        }
    }

    /**
     * 开始播放动画
     */
    public void start() {
        if (this.stopped) {
            this.stopped = false;
            // Starting from 0 means the first tick shows one arc.
            this.visibleArcs=0;
            this.post(this.ticker);
            LogUtil2.debug("VoicePlayingAniView", "play");
        }
    }

    public void stop() {
        if (!this.stopped) {
            this.stopped = true;
            this.removeCallbacks(this.ticker);
            LogUtil2.debug("VoicePlayingAniView", "stop");
        }
    }

    public void reset() {
        this.stop();
        // It redraws only when the frame differs from the full idle look.
        if (this.visibleArcs != 3) {
            this.visibleArcs = 3;
            invalidate();
            this.removeCallbacks(null);
            LogUtil2.debug("VoicePlayingAniView", "cancel");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping here keeps the ticker from posting to a detached view.
        this.reset();
        this.removeCallbacks(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < this.visibleArcs; i++) {
            RectF r = this.ovalRects[i];
            // Each arc sweeps 60 degrees centred on 0, the 3 o'clock direction, so it faces right.
            canvas.drawArc(r, -30.0f, 60.0f, false, this.paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Arc bounds are rebuilt only on the first measure or when the size changes.
        if (this.measuredHeight <= 0 ||
                this.measuredHeight != getMeasuredHeight() ||
                this.measuredWidth != getMeasuredWidth()) {
            this.measuredHeight = getMeasuredHeight();
            this.measuredWidth = getMeasuredWidth();
            // Example: height 30 with no padding gives radius 15 and gap 5, so the arcs have radii
            // 5, 10 and 15 centred at (0, 15), and the outer arc touches the top and bottom.
            int radius = (this.measuredHeight - getPaddingTop() - getPaddingBottom()) / 2;
            int originX = getPaddingLeft();
            int originY = getPaddingTop() + radius;
            float gap = radius / (float) this.ovalRects.length;
            for (int i = 0; i < this.ovalRects.length; i++) {
                this.ovalRects[i].left = originX - (i + 1) * gap;
                this.ovalRects[i].top = originY - (i + 1) * gap;
                this.ovalRects[i].right = originX + (i + 1) * gap;
                this.ovalRects[i].bottom = originY + (i + 1) * gap;
            }
            LogUtil2.debug("VoicePlayingAniView", "onMeasure ovalRectangles = " + Arrays.toString(this.ovalRects));
        }
    }
    private class AnimationTicker implements Runnable{
       @Override
       public void run() {
            if (!VoicePlayingAniView.this.stopped) {
                // The cycle runs through 1, 2, 3 and 0 arcs, so a full wave takes four ticks, or
                // 1.6 s.
                VoicePlayingAniView.this.visibleArcs++;
                if (VoicePlayingAniView.this.visibleArcs > 3) {
                    VoicePlayingAniView.this.visibleArcs = 0;
                }
                invalidate();
                // The ticker reschedules itself; stop breaks the chain by removing this callback
                // and setting stopped.
                VoicePlayingAniView.this.postDelayed(this, 400);
                LogUtil2.debug("VoicePlayingAniView", "post delay 400");
            }
        }
    }
}
