package cn.evvinix.run.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The curved lower edge of the running screen's data panel: part of a circle centred at
 * (width / 2, centerY) whose lowest point touches the view's bottom. A very negative centerY
 * gives an almost flat edge, 0 a half circle. The area under the arc is filled; the listener hears
 * each change of size or centre so the buttons placed on the arc (getArcY) can follow.
 */
public class RunArcView extends View {

    public interface OnArcChangeListener {
        void onArcChanged(RunArcView arcView);
    }

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int centerY = -8000;
    private OnArcChangeListener listener;

    public RunArcView(Context context) {
        this(context, null);
    }

    public RunArcView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RunArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint.setColor(0x33FFFFFF);
    }

    public void setOnArcChangeListener(OnArcChangeListener listener) {
        this.listener = listener;
    }

    public void setCenterY(int centerY) {
        if (this.centerY != centerY) {
            this.centerY = centerY;
            invalidate();
            notifyChanged();
        }
    }

    /** The arc's y at x (view coordinates). */
    public float getArcY(float x) {
        float radius = getHeight() - centerY;
        float dx = x - getWidth() / 2f;
        double under = (double) radius * radius - dx * dx;
        return under <= 0 ? centerY : (float) (centerY + Math.sqrt(under));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                notifyChanged();
            }
        });
    }

    private void notifyChanged() {
        if (listener != null) {
            listener.onArcChanged(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        path.reset();
        path.moveTo(0, getArcY(0));
        for (int x = 8; x <= w; x += 8) {
            path.lineTo(x, getArcY(x));
        }
        path.lineTo(w, h);
        path.lineTo(0, h);
        path.close();
        canvas.drawPath(path, fillPaint);
    }
}
