/*
 * Provides one shared Drawable that draws nothing and reports itself as transparent, for use as an
 * empty placeholder. getInstance creates it on first use, checking for null both outside and
 * inside a lock on the class.
 */
package cn.evvinix.run.customviews;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * 空用于占位的透明drawable
 */
public class TransparentDrawable extends Drawable {
    private static TransparentDrawable instance;

    // 不多次创建
    public static TransparentDrawable getInstance() {
        if (instance == null) {
            synchronized (TransparentDrawable.class) {
                if (instance == null) {
                    instance = new TransparentDrawable();
                }
            }
        }
        return instance;
    }

    /**
     * The empty bodies for draw, alpha and color filter make the drawable invisible whatever it is
     * given.
     */
    @Override
    public void draw(Canvas canvas) {
    };

    @Override
    public void setAlpha(int alpha) {
    };

    @Override
    public void setColorFilter(ColorFilter cf) {
    };

    @Override
    public int getOpacity() {
        // Reporting TRANSPARENT tells the framework this drawable covers nothing beneath it.
        return PixelFormat.TRANSPARENT;
    }
}
