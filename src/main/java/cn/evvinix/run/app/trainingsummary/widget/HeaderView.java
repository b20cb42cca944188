/*
 * Draws one row of seven weekday names, each centred horizontally and vertically in an equal-width
 * column of the padded area. Size and color live on one Paint that the setters update before
 * requesting a layout or a redraw.
 */
package cn.evvinix.run.app.trainingsummary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class HeaderView extends View {
    private static final int DEFAULT_WEEK_COLOR = 0xFF555555;

    private Paint paint;
    private float textSizePx;
    private int weekColor;
    private String[] weekNames = new String[] {"一", "二", "三", "四", "五", "六", "日"};

    public HeaderView(Context context) {
        super(context);
        initView(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // The Paint is created first, because the setters below pass size and color on to it.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setWeekColor(DEFAULT_WEEK_COLOR);
        setTextSizeSp(12);
        paint.setColor(weekColor);
        paint.setTextSize(textSizePx);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private void drawWeekNames(Canvas canvas) {
        final int xStart = getPaddingLeft();
        final int yStart = getPaddingTop();
        final int width = getMeasuredWidth() - xStart;
        final int height = getMeasuredHeight() - yStart;
        // Integer division, so columns are whole pixels wide; e.g. 700 px of content gives 100.
        final float rankWidth = (width - getPaddingRight()) / 7;
        final float rankHeight = height - getPaddingBottom();

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        final float CENTER_LINE = (fontMetrics.bottom - fontMetrics.top)/2; //基线中间点的y轴计算公式
        // Offset that centres the glyph box on a y: with top -20 and bottom 6, CENTER_LINE is 13
        // and BASELINE is 7, so the box spans y-13 to y+13.
        final float BASELINE = -(CENTER_LINE+fontMetrics.top);

        for (int i = 0; i < 7; i++) {
            float x = xStart + (0.5f + i)* rankWidth;
            float y = yStart + 0.5f * rankHeight + BASELINE;
            canvas.drawText(weekNames[i], x, y, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawWeekNames(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for one text size of room per name across and one text size down, plus padding;
        // resolveSize then applies the parent's limits.
        int width = getPaddingLeft() + getPaddingRight() + (int)(paint.getTextSize() * 7);
        int height = getPaddingTop() + getPaddingBottom() + (int)(paint.getTextSize());

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    public void setTextSizePx(float size) {
        textSizePx = size;
        paint.setTextSize(textSizePx);
        requestLayout();
    }

    /**
     * Converts by display density alone, e.g. 12 at density 3 gives 36 px.
     */
    public void setTextSizeSp(float ps) {
        float scale = getResources().getDisplayMetrics().density;
        textSizePx = (ps * scale);
        paint.setTextSize(textSizePx);
        requestLayout();
    }

    public void setWeekColor(int color) {
        weekColor = color;
        paint.setColor(weekColor);
        invalidate();
    }
}
