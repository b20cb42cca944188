package cn.evvinix.run.utils;

import android.util.Log;
import android.widget.Toast;

import cn.evvinix.run.MyApplication;

/**
 * The app's logger: every level goes to android.util.Log under the caller's tag.
 */
public class LogUtil2 {
    private static final String DEFAULT_TAG = "EvvinixRun";
    private static boolean enabled = true;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isDebug() {
        return enabled;
    }

    public static boolean isDebugEnabled() {
        return enabled;
    }

    public static boolean isInfoEnabled() {
        return enabled;
    }

    public static boolean isWarnEnabled() {
        return enabled;
    }

    public static boolean isErrorEnabled() {
        return true;
    }

    public static void verbose(String tag, Object msg) {
        if (enabled) Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String msg) {
        debug(DEFAULT_TAG, msg);
    }

    public static void debug(String tag, Object msg) {
        if (enabled) Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, Object msg, Throwable t) {
        if (enabled) Log.d(tag, String.valueOf(msg), t);
    }

    public static void d(String tag, Object msg) {
        debug(tag, msg);
    }

    public static void info(String tag, Object msg) {
        if (enabled) Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, Object msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, Object msg, Throwable t) {
        Log.w(tag, String.valueOf(msg), t);
    }

    public static void w(String tag, Object msg) {
        warn(tag, msg);
    }

    public static void error(String tag, Object msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, Object msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void e(String tag, Object msg) {
        error(tag, msg);
    }

    public static void e(String tag, Object msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void showToast(String msg) {
        if (enabled && MyApplication.getInstance() != null) {
            Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
