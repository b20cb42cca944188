package cn.evvinix.run.ui;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.evvinix.run.R;
import cn.evvinix.run.app.crash.DefaultErrorActivity;
import cn.evvinix.run.app.main.ui.SplashActivity;
import cn.evvinix.run.utils.PreferenceUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An uncaught exception goes to the handler the application installs (CrashInfoHelper): it opens
 * the crash screen, which keeps the log, shows it on request and restarts the app at the splash
 * screen in a new task.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashScreenTest {

    @Test
    public void uncaughtExceptionOpensCrashScreenThatRestartsTheApp() {
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        Intent errorIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DefaultErrorActivity.class.getName(), errorIntent.getComponent().getClassName());

        DefaultErrorActivity activity = Robolectric.buildActivity(DefaultErrorActivity.class, errorIntent).setup().get();
        assertTrue(PreferenceUtil.getString("KEY_CRASH_LOG").contains("IllegalStateException: boom"));
        ((Button) activity.findViewById(R.id.customactivityoncrash_error_activity_more_info_button)).performClick();
        TextView details = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(details.getText().toString().contains("IllegalStateException: boom"));

        ((Button) activity.findViewById(R.id.customactivityoncrash_error_activity_restart_button)).performClick();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(activity.isFinishing());
    }
}
