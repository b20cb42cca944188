/*
 * Lets an activity draw behind the system bars while keeping its content sized to the visible
 * window. apply sets the layout-fullscreen flags on API 21+, and on API 19+ builds a helper that
 * listens for global layout on the content frame's first child. On each layout pass the helper
 * reads the visible display frame; when its bottom has changed, it sets that value as the child's
 * height and requests a layout.
 */
package cn.evvinix.run.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class FullScreenHelper {
    private View contentView;
    private FrameLayout.LayoutParams contentParams;
    private int visibleHeight;

    /**
     * apply does not store the helper; the layout listener's reference keeps it alive as long as
     * the view tree holds the listener.
     */
    private FullScreenHelper(Activity activity) {
        contentView = ((FrameLayout) activity.findViewById(
                android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        adjustContentHeight();
                    }
                });
        this.contentParams =
                (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void adjustContentHeight() {
        int h = computeUsableHeight();
        // visibleHeight starts at 0, so the first pass sets the height. Later passes change it
        // only when the bottom moves, for example from 1920 to 1100 when part of the screen is
        // covered, so the layout requested here does not trigger another resize.
        if (h != this.visibleHeight) {
            contentParams.height = h;
            contentView.requestLayout();
            this.visibleHeight = h;
        }
    }

    public static void apply(Activity activity) {
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = activity.getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= 19) {
            new FullScreenHelper(activity);
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        // On API 21+, where content is laid out from the top of the screen, the bottom edge of the
        // visible frame equals the height the content can use.
        return r.bottom;
    }
}
