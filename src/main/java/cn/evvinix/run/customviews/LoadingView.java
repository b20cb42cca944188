/*
 * Draws a spinner of twelve grey wedges around a white centre disc. A self-reposting Runnable
 * shifts the wedges' colours one step every 63 ms. The ticker chain starts on attach or when the
 * view becomes visible, and is removed on detach or when the view is hidden. The arc bounds are
 * recomputed on each size change and then reused by onDraw.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class LoadingView extends View {

    private Runnable ticker;
    private RectF arcBounds;
    private Paint paint;

    private int angle;
    private int[] colors;

    public LoadingView(Context context) {
        super(context);
        initView();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView(){
        arcBounds = new RectF();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        angle = 0;
        // These are the same grey with alpha falling from 0xDD to 0x22. Index 0 is the most
        // opaque, and onDraw rotates the mapping by the angle counter.
        colors = new int[]{0xDD999999,0xCC999999,0xBB999999,0xAA999999,0x99999999,0x88999999,
                0x77999999,0x66999999,0x55999999,0x44999999,0x33999999,0x22999999};
        ticker = new FrameTicker();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        angle = 0;
        // Removing any pending tick before posting keeps a single chain; two chains would advance
        // the spinner twice as fast.
        removeCallbacks(ticker);
        postDelayed(ticker, 63);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(ticker);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final RectF bounds = arcBounds;
        final Paint p = paint;

        final int[] colors = this.colors;
        final int count = colors.length;
        final int baseAngle = 30;
        final int currentAngle = this.angle;
        for (int i = 0; i < count; i++) {
            // Wedge i spans 10 degrees starting at -95 - 30*i, centred 30*i degrees
            // counter-clockwise from the top. At angle 0, wedge 0 gets the most opaque grey. After
            // one tick, wedge 11 (30 degrees clockwise from the top) gets it, so the bright wedge
            // moves clockwise.
            p.setColor(colors[(i + currentAngle) % count]);
            canvas.drawArc(bounds, -baseAngle * i - 95, 10, true, p);
        }

        p.setColor(0xFFffffff);
        // The wedges are filled pie slices reaching the centre, so this disc covers their inner
        // part and leaves only the outer ends visible.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() * 0.2f, p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = getPaddingLeft() + getPaddingRight();
        int desiredHeight = getPaddingTop() + getPaddingBottom();

        int w = resolveSize(desiredWidth, widthMeasureSpec);
        int h = resolveSize(desiredHeight, heightMeasureSpec);

        // The desired size is only the padding, so a wrap_content side can resolve to 0. In that
        // case both sides take the larger value: for example, width EXACTLY 48 with zero-padding
        // wrap height measures 48 x 48.
        if (w == 0 || h == 0) {
            int max = Math.max(w, h);
            setMeasuredDimension(max, max);
        } else {
            setMeasuredDimension(w, h);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final RectF bounds = arcBounds;
        final int innerW = w - getPaddingLeft() - getPaddingRight();
        final int innerH = h - getPaddingTop() - getPaddingBottom();
        // r is half the larger inner side. For example, a 100 x 100 view with no padding gives r =
        // 50 and bounds (0, 0, 100, 100).
        final int r = Math.max(innerW, innerH) / 2;
        bounds.left = innerW / 2 - r;
        bounds.top = h / 2 - r;
        bounds.right = w - bounds.left;
        bounds.bottom = h - bounds.top;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == View.VISIBLE) {
            removeCallbacks(ticker);
            postDelayed(ticker, 63);
        } else {
            removeCallbacks(ticker);
        }
    }

    private class FrameTicker implements Runnable {

        @Override
        public void run() {
            // The counter only grows, and onDraw takes it modulo the colour count.
            LoadingView.this.angle = angle + 1;
            invalidate();
            postDelayed(LoadingView.this.ticker, 63);
        }
    }
}
