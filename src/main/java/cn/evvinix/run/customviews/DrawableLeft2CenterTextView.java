/*
 * TextView that centers its left drawable and text as one block by shifting the canvas before the
 * normal draw.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 带图标的 TextView，整体图标＋文字居中显示
 */
public class DrawableLeft2CenterTextView extends TextView {
    public DrawableLeft2CenterTextView(Context context) {
        super(context);
    }

    public DrawableLeft2CenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableLeft2CenterTextView(Context context, AttributeSet attrs,
                                       int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the left drawable is considered; without one the view draws unchanged.
        Drawable left = getCompoundDrawables()[0]; // CompoundDrawables[0,1,2,3].left, top, right, bottom
        float textWidth;
        float drawableWidth;
        float bodyWidth;
        if (left != null) {
            textWidth = getPaint().measureText(getText().toString());
            drawableWidth = left.getIntrinsicWidth();
            bodyWidth = drawableWidth + textWidth + getCompoundDrawablePadding();
            // Example: width 200, icon 24, text 100 and padding 6 give a body of 130 and a shift
            // of 35 px; measureText treats the whole text as a single line.
            canvas.translate((getWidth() - bodyWidth) / 2, 0);
        }
        super.onDraw(canvas);
    }
}
