package cn.evvinix.run.app.crash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import cn.evvinix.run.utils.LogUtil2;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Catches an uncaught exception, opens DefaultErrorActivity (restart button, error details) in a
 * new task and ends the crashed process. The intent carries the stack trace, the activity to
 * restart and whether details may be shown. A second crash within two seconds goes to the
 * previous handler, so a crash in the error screen cannot loop.
 */
public final class CrashInfoHelper {
    private static final String TAG = "CrashInfoHelper";
    static final String EXTRA_STACK_TRACE = "cn.evvinix.run.crash.EXTRA_STACK_TRACE";
    static final String EXTRA_RESTART_ACTIVITY_CLASS = "cn.evvinix.run.crash.EXTRA_RESTART_ACTIVITY_CLASS";
    static final String EXTRA_SHOW_ERROR_DETAILS = "cn.evvinix.run.crash.EXTRA_SHOW_ERROR_DETAILS";
    private static final long CRASH_LOOP_MS = 2000;

    private static Class<? extends Activity> restartActivityClass;
    private static boolean showErrorDetails = true;
    private static long lastCrashTime;

    private CrashInfoHelper() {
    }

    public static void setRestartActivity(Class<? extends Activity> activityClass) {
        restartActivityClass = activityClass;
    }

    public static void setShowErrorDetails(boolean show) {
        showErrorDetails = show;
    }

    /** Installs the handler for every thread of the application's process. */
    public static void init(final Application application) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                LogUtil2.error(TAG, "uncaught exception", throwable);
                long now = SystemClock.elapsedRealtime();
                if (lastCrashTime != 0 && now - lastCrashTime < CRASH_LOOP_MS) {
                    if (previous != null) {
                        previous.uncaughtException(thread, throwable);
                    }
                    return;
                }
                lastCrashTime = now;
                application.startActivity(createErrorIntent(application, throwable));
                Process.killProcess(Process.myPid());
            }
        });
    }

    static Intent createErrorIntent(Context context, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        Intent intent = new Intent(context, DefaultErrorActivity.class);
        intent.putExtra(EXTRA_STACK_TRACE, trace.toString());
        intent.putExtra(EXTRA_RESTART_ACTIVITY_CLASS, restartActivityClass);
        intent.putExtra(EXTRA_SHOW_ERROR_DETAILS, showErrorDetails);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /** App version, device and the stack trace, as shown under "error details". */
    public static String getErrorDetails(Context context, Intent intent) {
        StringBuilder sb = new StringBuilder();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append("Build version: ").append(info.versionName).append('\n');
        } catch (Exception e) {
            LogUtil2.debug(TAG, "no package info");
        }
        sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (Android ").append(Build.VERSION.RELEASE).append(")\n\n");
        String trace = intent.getStringExtra(EXTRA_STACK_TRACE);
        sb.append("Stack trace:\n").append(trace != null ? trace : "");
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Activity> getRestartActivityClass(Intent intent) {
        return (Class<? extends Activity>) intent.getSerializableExtra(EXTRA_RESTART_ACTIVITY_CLASS);
    }

    public static boolean isShowErrorDetails(Intent intent) {
        return intent.getBooleanExtra(EXTRA_SHOW_ERROR_DETAILS, true);
    }
}
