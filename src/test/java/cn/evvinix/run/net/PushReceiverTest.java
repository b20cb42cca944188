package cn.evvinix.run.net;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.main.ui.SplashActivity;
import cn.evvinix.run.push.PushReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A push payload becomes a notification that opens the app with the push's data. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    @Test
    public void friendRequestPushWhileAppIsClosedNotifiesAndOpensSplash() {
        // the app is closed: a main screen an earlier test opened went with its Application
        MainActivity.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(app, PushReceiver.class);
        push.putExtra("action", 10001);
        push.putExtra("payload", "{\"type\":1,\"params\":[\"Ann\"],\"title\":\"Run\"}".getBytes());
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertNotNull(n);
        assertEquals("Ann wants to be your friend", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1, opens.getIntExtra("INTENT_PUSH_TYPE", -1));
    }
}
