/*
 * Loads one bold typeface from the app's assets on first request, keeps it in a static field for
 * later calls, and sets it on any number of text views.
 */
package cn.evvinix.run.utils;

import android.graphics.Typeface;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;

public final class FontUtils {
    private static Typeface typeface;

    public static Typeface getTypeface() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(MyApplication.getInstance().getAssets(), "fonts/political_bold.ttf");
        }
        return typeface;
    }

    /**
     * Fetches the shared typeface once, then sets it on every view passed; no views means nothing
     * happens.
     */
    public static void applyTypeface(TextView... views) {
        Typeface typeface = getTypeface();
        for (TextView v : views) {
            v.setTypeface(typeface);
        }
    }
}
