/*
 * Hides and shows the soft keyboard through InputMethodManager. hideKeyboard and showKeyboard do
 * nothing while the window's soft input mode is exactly SOFT_INPUT_STATE_HIDDEN. forceHideKeyboard
 * sets that mode, so those two have no effect on that window until focusAndShowKeyboard changes
 * the mode to SOFT_INPUT_ADJUST_RESIZE. forceHideKeyboard and focusAndShowKeyboard cast their
 * Context to Activity, so they must be given one.
 */
package cn.evvinix.run.utils;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void hideKeyboard(Activity activity) {
        if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            // With no focused view, there is no window token and nothing is hidden.
            if (view != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void showKeyboard(Activity activity, View view) {
        if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View focusView = activity.getCurrentFocus();
            // Some view in the activity must have focus, but the keyboard is requested for the
            // view passed in, which may be a different one.
            if (focusView != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public static void forceHideKeyboard(Context context) {
        InputMethodManager mInputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Runs only while the input method is active. The token stays null when nothing has focus.
        if (mInputMethodManager.isActive()) {
            Activity act = (Activity) context;
            View focusView = null;
            if (null != act) {
                focusView = act.getCurrentFocus();
            }
            IBinder token = null;
            if (null != focusView) {
                token = focusView.getWindowToken();
            }
            // Sets the window's mode to exactly SOFT_INPUT_STATE_HIDDEN, which turns hideKeyboard
            // and showKeyboard into no-ops for this window.
            act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            mInputMethodManager.hideSoftInputFromWindow(token, 0);
        }
    }

    public static void focusAndShowKeyboard(View focus, Context context) {
        focus.setFocusable(true);
        focus.setFocusableInTouchMode(true);
        // The view is made focusable, including in touch mode, before focus is requested, so
        // requestFocus can take effect.
        focus.requestFocus();

        Activity act = (Activity) context;
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        InputMethodManager mInputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard even when the system would not show it on its own.
        mInputMethodManager.showSoftInput(focus, InputMethodManager.SHOW_FORCED);
    }
}
