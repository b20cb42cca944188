/*
 * Shows a chart drawn by a ChartRenderer and lets the user drag a vertical cursor across it to
 * pick a data point. Touches are kept from the parent until a gesture turns out not to be
 * horizontal. During a horizontal drag the cursor follows the finger, and ChartListener.onPoint
 * gets the position as a fraction of the width together with the nearest point. On release or
 * cancel the cursor slides left off the view in 10-pixel steps and onReset is called. Each frame
 * draws the chart, then a dimmed band left of the cursor, then the cursor bitmap.
 */
package cn.evvinix.run.app.record.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import cn.evvinix.run.utils.BitmapUtil;

/**
 * 可拖动游标选值的图表
 */
public class ChartView extends View {
    /**
     * -11 places the cursor left of the view, which is where the slide-back animation stops.
     */
    private float cursorX = -11f;
    private float downX = 0;
    private float downY = 0;
    private float touchSlop;

    private boolean horizontalDrag;
    private boolean animatingBack;

    private int stickResId;
    private Bitmap stickBitmap;

    private Paint stickPaint;

    private ChartRenderer scale;
    private ChartListener valueSelector; // 选中值的回调

    private Paint backgroundPaint;

    /**
     * Rounds x to the nearest point index and clamps it to the valid range. Example with step 10:
     * x = 27 first gives index 2, but 27 is 7 from 20 and only 3 from 30, so index 3 is used; x =
     * 24 stays at 2.
     */
    private DataPoint tickAt(float x) { // 通过x坐标获取选中的Data
        float step = scale.getStepX();

        int idx = (int) (x / step);

        if (Math.abs(x - idx * step) > Math.abs(step * (idx + 1) - x))
            idx++;

        if (idx < 0)
            idx = 0;
        else if (idx >= scale.getPointCount())
            idx = scale.getPointCount() - 1;

        return scale.getPoint(idx);
    }

    public ChartView(Context context) {
        super(context);
        init(context);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        if (!isInEditMode()) {
            setPadding(0, 0, 0, 0);
            scale = new ChartRenderer();

            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }
    }

    private void drawBackground(Canvas canvas) { // 画游标左侧的背景
        if (backgroundPaint == null) {
            backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(Color.BLACK);
            backgroundPaint.setAlpha(51); // 20%不透明度
        }

        canvas.drawRect(0, 0, cursorX, getHeight(), backgroundPaint);
    }

    private void animateCursorTo(final float target) {
        // Each run moves the cursor 10 pixels left and posts itself again until cursorX is -11 or
        // less. A new drag clears animatingBack, which stops the chain. Example: a release at 35
        // moves through 25, 15, 5, -5 and -15, then stops.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (animatingBack) {
                    cursorX = target - 10f;
                    invalidate();

                    if (cursorX > -11f)
                        animateCursorTo(cursorX);
                    else
                        animatingBack = false;
                }
            }
        }, 0);
    }

    private void drawStick(Canvas canvas) {
        if (stickBitmap != null) {
            if (stickPaint == null) { // 游标画笔初始化
                stickPaint = new Paint();
                stickPaint.setStyle(Paint.Style.STROKE);
                stickPaint.setStrokeWidth(stickBitmap.getWidth());
            }

            canvas.drawBitmap(stickBitmap,
                    cursorX - stickBitmap.getWidth() / 2, 0, stickPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event first asks the parent not to intercept; onTouchEvent hands interception back
        // when a move turns out not to be horizontal.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (isInEditMode())
            return;

        scale.draw(canvas); // 画图
        drawBackground(canvas);
        drawStick(canvas); // 画游标
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (isInEditMode())
            return;

        scale.layout(w, h);

        if (stickResId > 0) {
            stickBitmap = BitmapUtil.decodeResourceScaled(getResources(),
                    stickResId, 10, h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        if (event.getAction() == 0) { // 手按下的Action
            downX = event.getX();
            downY = event.getY();

            handled = true;
        } else if (event.getAction() == 2) { // 手移动
            if (!horizontalDrag) { // 判断是否初始化手势不是横向的
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);

                // A gesture counts as horizontal when dx is at least touchSlop and dy is either
                // under touchSlop or no larger than dx. Example with a slop of 8: dx 10, dy 6 is
                // horizontal, while dx 10, dy 12 is not and the parent may take the gesture.
                if ((dy < touchSlop || dy <= dx) && dx >= touchSlop) {
                    handled = true;

                    horizontalDrag = true; // 初始化手势定义为横向手势
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false); // 允许父控件拦截事件
                    horizontalDrag = false;
                }
            }

            if (horizontalDrag) {
                animatingBack = false;

                cursorX = event.getX();

                if (valueSelector != null) { // 刷新选中值
                    valueSelector.onPoint(cursorX / getWidth(),
                            tickAt(cursorX));
                }

                postInvalidate();

                handled = true;
            }
        } else if (event.getAction() == 1 || event.getAction() == 3) {
            // Actions 1 and 3 are MotionEvent ACTION_UP and ACTION_CANCEL; either one ends the
            // drag and starts sliding the cursor back.
            horizontalDrag = false;

            animatingBack = true;
            animateCursorTo(cursorX); // 动画

            if (valueSelector != null)
                valueSelector.onReset();

            handled = true;
        }

        return handled;
    }

    public void setAltitudeVisible(boolean visible) { // 设置海拔线的可见性
        if (scale.showPrimaryCurve != visible) {
            scale.showPrimaryCurve = visible;
            invalidate();
        }
    }

    public void setData(ChartData data) {
        scale.setData(data); // 设置数据并刷新显示
        postInvalidate();
    }

    public void setStickResId(int resId) { // 设置游标
        this.stickResId = resId;

        // getHeight is 0 before the first layout; onSizeChanged decodes the bitmap again with the
        // real height whenever stickResId is positive.
        stickBitmap = BitmapUtil.decodeResourceScaled(getResources(),
                stickResId, 10, getHeight());
    }

    public void setValueSelector(ChartListener valueSelector) { // 设置选中图表的回调
        this.valueSelector = valueSelector;
    }
}
