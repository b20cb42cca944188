package cn.evvinix.run;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import cn.evvinix.run.utils.PreferenceUtil;
import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: one server stand-in per JVM on 127.0.0.1 (socket port 26001, HTTP on a free port),
 * with the app pointed at it by settings only (KEY_SOCKET_IP_DIST and the JVM's HTTP proxy).
 */
public final class StandIn {
    private static StandInServer server;

    private StandIn() {
    }

    public static synchronized StandInServer start() throws Exception {
        if (server == null) {
            server = new StandInServer();
            server.start(26001, 0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getHttpPort()));
        }
        PreferenceUtil.putString("KEY_SOCKET_IP_DIST", "127.0.0.1");
        return server;
    }

    /** Runs the main looper for about ms of app time while network threads answer. */
    public static void settle(long ms) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(20);
            looper.idleFor(Duration.ofMillis(50));
        }
    }
}
