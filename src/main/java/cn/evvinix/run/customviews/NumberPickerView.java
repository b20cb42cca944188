package cn.evvinix.run.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical wheel picker: values minValue..maxValue, shown as the displayed strings when set
 * (index value - minValue) or as numbers. The selected row sits between two divider lines with an
 * optional hint text to its right; dragging moves one row per row height and tells the listener.
 */
public class NumberPickerView extends View {
    private static final int SHOWN_ROWS = 3;

    /** Told whenever the selected value changes by the user or with notify. */
    public interface ValueChangeListener {
        void onValueChanged(NumberPickerView picker, int oldVal, int newVal);
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();
    private int minValue;
    private int maxValue;
    private int value;
    private String[] displayedValues;
    private String hintText;
    private float friction = 1f;
    private int normalTextColor = 0xFF333333;
    private int selectedTextColor = 0xFFF88140;
    private int hintTextColor = 0xFFF88140;
    private ValueChangeListener listener;
    private float dragStartY;
    private int dragStartValue;

    public NumberPickerView(Context context) {
        this(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        dividerPaint.setColor(selectedTextColor);
        dividerPaint.setStrokeWidth(density);
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        if (value < minValue) {
            value = minValue;
        }
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        if (value > maxValue) {
            value = maxValue;
        }
        invalidate();
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setValue(int value) {
        this.value = clamp(value);
        invalidate();
    }

    public int getValue() {
        return value;
    }

    public void setDisplayedValues(String[] displayedValues) {
        this.displayedValues = displayedValues;
        invalidate();
    }

    public String[] getDisplayedValues() {
        return displayedValues;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
        invalidate();
    }

    /** How far a drag carries: 1 is one row per row height, higher moves fewer rows. */
    public void setFriction(float friction) {
        this.friction = friction > 0 ? friction : 1f;
    }

    public void setNormalTextColor(int color) {
        normalTextColor = color;
        invalidate();
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        invalidate();
    }

    public void setHintTextColor(int color) {
        hintTextColor = color;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    public void setOnValueChangedListener(ValueChangeListener listener) {
        this.listener = listener;
    }

    /** Moves from fromValue to toValue; the listener hears (fromValue, toValue) when notify. */
    public void scrollToValue(int fromValue, int toValue, boolean notify) {
        int from = clamp(fromValue);
        value = clamp(toValue);
        invalidate();
        if (notify && listener != null && from != value) {
            listener.onValueChanged(this, from, value);
        }
    }

    private int clamp(int v) {
        return Math.max(minValue, Math.min(maxValue, v));
    }

    private String textOf(int v) {
        int index = v - minValue;
        if (displayedValues != null && index >= 0 && index < displayedValues.length) {
            return displayedValues[index];
        }
        return String.valueOf(v);
    }

    private float rowHeight() {
        return textPaint.getFontSpacing() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = (int) (rowHeight() * SHOWN_ROWS) + getPaddingTop() + getPaddingBottom();
        int w = (int) (textPaint.getTextSize() * 5) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float row = rowHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        float baseline = -(textPaint.ascent() + textPaint.descent()) / 2;
        for (int offset = -SHOWN_ROWS / 2; offset <= SHOWN_ROWS / 2; offset++) {
            int v = value + offset;
            if (v < minValue || v > maxValue) {
                continue;
            }
            textPaint.setColor(offset == 0 ? selectedTextColor : normalTextColor);
            canvas.drawText(textOf(v), centerX, centerY + offset * row + baseline, textPaint);
        }
        canvas.drawLine(0, centerY - row / 2, getWidth(), centerY - row / 2, dividerPaint);
        canvas.drawLine(0, centerY + row / 2, getWidth(), centerY + row / 2, dividerPaint);
        if (hintText != null && hintText.length() > 0) {
            textPaint.setColor(hintTextColor);
            float x = centerX + textPaint.measureText(textOf(value)) / 2 + textPaint.measureText(hintText) / 2 + 4;
            canvas.drawText(hintText, x, centerY + baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = event.getY();
                dragStartValue = value;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int rows = (int) ((dragStartY - event.getY()) / (rowHeight() * friction));
                int newValue = clamp(dragStartValue + rows);
                if (newValue != value) {
                    int old = value;
                    value = newValue;
                    invalidate();
                    if (listener != null) {
                        listener.onValueChanged(this, old, newValue);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
