package cn.evvinix.run;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.LinkedHashSet;
import java.util.Set;

import cn.evvinix.run.app.main.ui.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (not a test): starts the server stand-in on this machine, points the app at it by
 * settings, creates the real MyApplication and SplashActivity under Robolectric, follows each activity
 * the app starts, prints each screen's class and visible texts and writes a PNG of it to target/screens/.
 * Run: mvn -q test -Dtest=AppStart (its name keeps it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final int MAX_SCREENS = Integer.getInteger("screens", 8);

    @Test
    public void start() throws Exception {
        StandIn.start();
        StandIn.host();
        Intent next = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SplashActivity.class);
        for (int i = 0; i < MAX_SCREENS && next != null; i++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            Activity activity = controller.get();
            StandIn.settle(3000);
            show(i, activity);
            next = shadowOf(activity).getNextStartedActivity();
            while (next != null && next.getComponent() == null) {
                next = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    private static void show(int index, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Set<String> texts = new LinkedHashSet<>();
        StandIn.texts(root, texts);
        System.out.println("screen " + index + ": " + activity.getClass().getName() + " " + texts);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            StandIn.shot(activity, index + "-" + activity.getClass().getSimpleName());
        }
    }
}
