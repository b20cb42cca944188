package cn.evvinix.run.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * 刻度尺: a horizontal scale from min to max in steps of 0.1, with the selected value under the
 * centre line. Dragging moves the scale; every change, including setSelectedValue, is handed to
 * the listener.
 */
public class RulerView extends View {

    public interface OnScaleListener {
        void onScale(float scale);
    }

    /** Pixels between two 0.1 ticks. */
    private static final float TICK_SPACING = 12f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int min = 10;
    private int max = 250;
    /** The selected value in tenths, so 725 is 72.5. */
    private int selectedTenths = 600;
    private float lastX;
    private float dragRemainder;
    private OnScaleListener listener;

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(24f);
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        setTenths(selectedTenths);
    }

    public void setSelectedValue(int value) {
        setTenths(value * 10);
    }

    public float getSelectedValue() {
        return selectedTenths / 10f;
    }

    public void setOnScaleListener(OnScaleListener listener) {
        this.listener = listener;
    }

    private void setTenths(int tenths) {
        selectedTenths = Math.max(min * 10, Math.min(max * 10, tenths));
        invalidate();
        if (listener != null) {
            listener.onScale(getSelectedValue());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centre = getWidth() / 2f;
        int visible = (int) (centre / TICK_SPACING) + 1;
        for (int t = selectedTenths - visible; t <= selectedTenths + visible; t++) {
            if (t < min * 10 || t > max * 10) {
                continue;
            }
            float x = centre + (t - selectedTenths) * TICK_SPACING;
            float length = t % 10 == 0 ? getHeight() / 2f : t % 5 == 0 ? getHeight() / 3f : getHeight() / 5f;
            canvas.drawLine(x, 0, x, length, paint);
            if (t % 10 == 0) {
                canvas.drawText(String.format(Locale.getDefault(), "%d", t / 10), x, getHeight() - 4f, paint);
            }
        }
        canvas.drawLine(centre, 0, centre, getHeight() * 0.6f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                dragRemainder = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging left moves larger values under the centre line.
                dragRemainder += lastX - event.getX();
                lastX = event.getX();
                int steps = (int) (dragRemainder / TICK_SPACING);
                if (steps != 0) {
                    dragRemainder -= steps * TICK_SPACING;
                    setTenths(selectedTenths + steps);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
