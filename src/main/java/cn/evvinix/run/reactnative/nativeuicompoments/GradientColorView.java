/*
 * Fills the whole view with a left-to-right linear gradient between a start color and an end
 * color. The drawable is created once in the constructor and is resized and recolored on every
 * onDraw, so the setters only store colors that the next draw picks up.
 */
package cn.evvinix.run.reactnative.nativeuicompoments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class GradientColorView extends View {
    private GradientDrawable gradientDrawable;
    private int startColor;
    private int endColor;

    public GradientColorView(Context context) {
        super(context);
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bounds follow the current width and height on each draw, so size changes need no
        // extra handling.
        gradientDrawable.setBounds(0, 0, getWidth(), getHeight());
        gradientDrawable.setColors(new int[]{startColor, endColor});
        gradientDrawable.draw(canvas);
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }
}
