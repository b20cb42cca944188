/*
 * Collects static view helpers for unit conversion, system bar sizes, layout inflation, view
 * removal and positioning, plus a press-dimming effect for images. The static state is small: an
 * atomic counter hands out view ids and the status bar height is cached after its first lookup.
 * Image views share one touch listener, created on first use.
 */
package cn.evvinix.run.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.customviews.NumberPickerView;
import cn.evvinix.run.customviews.datepicker.GregorianLunarCalendarView;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtil {

    /**
     * Translucent black used to tint pressed images.
     */
    private static int pressedColor = Color.parseColor("#22000000");

    /**
     * Multiplies by the display density, so at density 2.0 a value of 8 dp becomes 16.0 px.
     */
    public static float dipToPx(Context context, float dip) {
        return dip * context.getResources().getDisplayMetrics().density;
    }

    private static final AtomicInteger viewIdCounter = new AtomicInteger(1);

    /**
     * The compare-and-set loop retries when another thread changed the counter in between, so no
     * two callers get the same id before wraparound. Ids run from 1 to 0x00FFFFFF: at 0x00FFFFFF
     * that value is returned and the counter resets to 1. Keeping the top byte zero avoids values
     * used by build-time resource ids.
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = viewIdCounter.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (viewIdCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels. If it is missing or resolves to 0 or
     * less, it falls back to 28 dp, which is 84 px at density 3.0.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            int retValue = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());

            if (retValue > 0) {
                return retValue;
            }
        }
        return (int) (28 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The cast truncates, so 3 dp at density 1.5 gives 4, not 4.5.
     */
    public static int dipToPxInt(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density);
    }

    /**
     * -1 marks a value not yet read; a lookup that yields 0 is cached as 0 and not tried again.
     */
    private static int statusBarHeight = -1;

    public static int getStatusBarHeight(Resources res) {
        if (statusBarHeight == -1) {
            statusBarHeight = getDimenByName(res, "status_bar_height");
        }
        return statusBarHeight;
    }

    /**
     * Looks the name up among the platform's dimen resources and returns 0 when no such resource
     * exists.
     */
    public static int getDimenByName(Resources res, String name) {
        int statusBarHeight = 0;
        int resourceId = res.getIdentifier(name, "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = res.getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Passing the parent with attachToRoot false applies its layout params without adding the
     * view, so the caller must add it.
     */
    public static View inflateLayout(ViewGroup vg, int id) {
        return LayoutInflater.from(vg.getContext()).inflate(id, vg, false);
    }

    /**
     * Null views and views without a parent are ignored; the parent is cast to ViewGroup.
     */
    public static void removeFromParent(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static void setElevation(View v, float elevate) {
        android.support.v4.view.ViewCompat.setElevation(v, elevate);
    }

    /**
     * Applies a 4 dp elevation, converted with the application's display density.
     */
    public static void elevateView(View view) {
        setElevation(view, 4 * MyApplication.getInstance().getResources().getDisplayMetrics().density);
    }

    public static void removeViewById(View parent, int id) {
        removeFromParent(parent.findViewById(id));
    }

    public static void setClickListenerById(View parent, int id, View.OnClickListener l) {
        parent.findViewById(id).setOnClickListener(l);
    }

    /**
     * Takes only the width and height from the visible rectangle, then places it at the view's
     * window coordinates. A view clipped to half its height keeps that half height but starts at
     * the view's own top-left corner.
     */
    public static void getViewRect(View view, Rect rect) {
        view.getGlobalVisibleRect(rect);
        int location[] = new int[2];
        view.getLocationInWindow(location);
        int width = rect.width();
        int height = rect.height();

        rect.left = location[0];
        rect.top = location[1];
        rect.right = width + location[0];
        rect.bottom = height + location[1];
    }

    public static void setClickListener(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    private static View.OnTouchListener touchListener;

    /**
     * One listener instance is reused for every image view. It returns false so clicks and other
     * touch handling still run.
     */
    public static void enableTouchDim(ImageView imageView) {
        if (imageView != null) {
            if (touchListener == null) {
                touchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        onImageTouch((ImageView) v, event);
                        return false;
                    }
                };
            }
            imageView.setOnTouchListener(touchListener);
        }
    }

    /**
     * On press the drawable is tinted, or the background if there is no drawable; on release or
     * cancel the same target is cleared. Other actions, such as moves, are ignored.
     */
    public static void onImageTouch(ImageView imageView, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (imageView.getDrawable() != null) {
                imageView.setColorFilter(pressedColor);
            } else if (imageView.getBackground() != null) {
                imageView.getBackground().setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            if (imageView.getDrawable() != null) {
                imageView.clearColorFilter();
            } else if (imageView.getBackground() != null) {
                imageView.getBackground().clearColorFilter();
            }
        }
    }

    /**
     * Applies the same scroll friction to the year, month and day pickers.
     */
    public static void setPickerFriction(GregorianLunarCalendarView calendarView, float friction) {
        NumberPickerView npvYear = (NumberPickerView) calendarView.getNumberPickerYear();
        NumberPickerView npvMonth = (NumberPickerView) calendarView.getNumberPickerMonth();
        NumberPickerView npvDay = (NumberPickerView) calendarView.getNumberPickerDay();
        npvYear.setFriction(friction);
        npvMonth.setFriction(friction);
        npvDay.setFriction(friction);
    }

    /**
     * The coordinates are relative to the window, not the screen.
     */
    public static Point getViewLocation(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0], location[1]);
    }
}
