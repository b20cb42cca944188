/*
 * Converts between dp and pixels using the context's display metrics, and reports the default
 * display's size in pixels or dp. The int overload of dpToPx delegates to the float one.
 * getScreenSizeDp reads the resource configuration on API 13 and later, and otherwise measures
 * pixels and converts them through pxToDp. No state is kept between calls.
 */
package cn.evvinix.run.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {
    public static int dpToPx(Context context, int dp) {
        return (int)dpToPx(context, (float)dp);
    }

    public static int dpToPx(Context context, float dp) {
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, and the cast truncates: for example 3 dp at
        // density 1.5 gives 4.5, which becomes 4.
        return (int)TypedValue.applyDimension(1, dp, context.getResources().getDisplayMetrics());
    }

    public static float pxToDp(Context context, int px) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density, so 480 px at 320 dpi gives 480 / 2 = 240 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static Point getScreenSizePx(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        return new Point(screenWidth, screenHeight);
    }

    public static Point getScreenSizeDp(Context context) {
        int screenWidth;
        int screenHeight;

        // Configuration.screenWidthDp and screenHeightDp exist only from API 13, so these values
        // come from the configuration rather than from the display metrics.
        if (Build.VERSION.SDK_INT >= 13) {
            Configuration configuration = context.getResources().getConfiguration();
            screenWidth = configuration.screenWidthDp;
            screenHeight = configuration.screenHeightDp;
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);
            int widthPixels = dm.widthPixels;
            int heightPixels = dm.heightPixels;
            // The casts drop any fractional dp left by the division.
            screenWidth = (int) pxToDp(context, widthPixels);
            screenHeight = (int) pxToDp(context, heightPixels);
        }

        return new Point(screenWidth, screenHeight);
    }
}
