package cn.evvinix.run;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.time.Duration;

import cn.evvinix.run.app.main.splash.SplashAdsBiz;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.net.MessageSender;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.service.SocketStatusService;
import cn.evvinix.run.utils.PreferenceUtil;
import server.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: one server stand-in per JVM on 127.0.0.1 (socket port 26001, HTTP on a free port),
 * with the app pointed at it by settings only (KEY_SOCKET_IP_DIST, the JVM's HTTP and HTTPS proxies, and
 * trust in the certificate of the stand-in's HTTPS tunnel).
 */
public final class StandIn {
    /** Robolectric's default screen and a 360x640 dp phone. */
    public static final String[] SIZES = {"w320dp-h470dp", "w360dp-h640dp"};

    private static StandInServer server;
    private static ServiceController<SocketStatusService> hosted;
    private static android.app.Application lastApp;

    private StandIn() {
    }

    public static synchronized StandInServer start() throws Exception {
        if (server == null) {
            StandInServer started = new StandInServer();
            started.start(26001, 0);
            server = started;
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getHttpPort()));
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(server.getHttpsProxyPort()));
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(server.httpsTrust());
        }
        PreferenceUtil.putString("KEY_SOCKET_IP_DIST", "127.0.0.1");
        clearEarlierTests();
        return server;
    }

    /**
     * Ends what an earlier test's Application left in the shared statics: the service host() made
     * (its listeners stay on the app's MessageHandler) and a closed socket session, which reads as
     * connected until the service's poll clears it. Earlier tests' activities stay subscribed to
     * the default EventBus and queued for the next login, so a new test gets a fresh bus and queues.
     */
    public static void clearEarlierTests() {
        if (lastApp != RuntimeEnvironment.getApplication()) {
            lastApp = RuntimeEnvironment.getApplication();
            // The app's clock (TimeHelper, on Robolectric's) reads the day, as a device's does, not 1970.
            android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            try {
                java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
                bus.setAccessible(true);
                bus.set(null, null);
                for (String queue : new String[]{"pendingSocketListeners", "pendingLoginListeners"}) {
                    java.lang.reflect.Field f = SocketStatusService.class.getDeclaredField(queue);
                    f.setAccessible(true);
                    ((java.util.Map<?, ?>) f.get(null)).clear();
                }
                // its splash ads request, dropped with those queues, would keep the next one from going out
                java.lang.reflect.Field ads = SplashAdsBiz.class.getDeclaredField("instance");
                ads.setAccessible(true);
                ads.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (hosted != null && hosted.get().getApplication() != RuntimeEnvironment.getApplication()) {
            hosted.destroy();
            hosted = null;
        }
        SocketConnector.getInstance().handleMessages();
    }

    /**
     * Does the host's part that Robolectric leaves out: a bound SocketStatusService hands its real
     * binder and the device has an ANDROID_ID (the login credential starts with it).
     */
    public static void host() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        clearEarlierTests();
        if (hosted == null) {
            hosted = Robolectric.buildService(SocketStatusService.class).create();
        }
        SocketStatusService service = hosted.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SocketStatusService.class), service.onBind(new Intent()));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** Connects the app's socket to the stand-in, as the app does once it knows its server, and waits for it. */
    public static void connect() throws InterruptedException {
        MessageSender.init2();
        if (!SocketConnector.getInstance().isConnected()) {
            SocketConnector.getInstance().connect2("127.0.0.1", server.getSocketPort());
        }
        for (int i = 0; i < 100 && !SocketConnector.getInstance().isConnected(); i++) {
            pump(50);
        }
    }

    /** Runs the main looper for about ms of app time while network threads answer. */
    public static void settle(long ms) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(20);
            looper.idleFor(Duration.ofMillis(50));
        }
    }

    /** Sends a request the way the app does and waits for its reply. */
    @SuppressWarnings("unchecked")
    public static <T extends Message2> T call(Message2 request, Class<T> replyType) throws Exception {
        final Message2[] reply = new Message2[1];
        TimeoutListener<T> listener = new TimeoutListener<T>("test") {
            @Override
            public void onResponse(T message) {
                reply[0] = message;
            }

            @Override
            public void onTimeout() {
            }
        };
        for (Method m : request.getClass().getMethods()) {
            if (m.getName().startsWith("setListener") && m.getParameterTypes().length == 1) {
                m.invoke(request, listener);
                break;
            }
        }
        request.submit();
        for (int i = 0; i < 100 && reply[0] == null; i++) {
            pump(50);
        }
        assertNotNull("no reply to " + request.getClass().getSimpleName(), reply[0]);
        return (T) reply[0];
    }

    /** Lets app time pass while the socket's answers are handed to their listeners. */
    public static void pump(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            settle(50);
            SocketConnector.getInstance().handleMessages();
        }
    }

    /** Taps v where the screen shows it: a touch at its centre through its window, so a view without size, hidden or disabled takes no click. */
    public static void tap(android.view.View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the activity's window draws. */
    public static android.graphics.Bitmap drawn(android.app.Activity a) {
        return drawn(a.getWindow().getDecorView());
    }

    /** What v draws. */
    public static android.graphics.Bitmap drawn(android.view.View v) {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(b));
        return b;
    }

    /** Whether the text's colour stands at 4.5:1 or more against what its window draws at its corner. */
    public static boolean reads(android.widget.TextView text) {
        int[] at = new int[2];
        text.getLocationInWindow(at);
        return android.support.v4.graphics.ColorUtils.calculateContrast(text.getCurrentTextColor(),
                drawn(text.getRootView()).getPixel(at[0] + 1, at[1] + 1)) >= 4.5;
    }

    /** Scrolls what holds v until v shows whole in its window, and says whether it does. */
    public static boolean shownWhole(android.view.View v) {
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        android.view.View root = v.getRootView();
        return v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + v.getWidth() <= root.getWidth() && at[1] + v.getHeight() <= root.getHeight();
    }

    /** Draws the activity's window to target/screens/name.png, for a reader to see what it shows. */
    public static void shot(android.app.Activity a, String name) throws java.io.IOException {
        android.graphics.Bitmap b = drawn(a);
        new java.io.File("target/screens").mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/screens/" + name + ".png")) {
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The first view under root whose text is exactly text, or null. */
    public static android.view.View withText(android.view.View root, String text) {
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            android.view.View found = withText(((android.view.ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds the texts of the TextViews under view that are visible, in drawing order, as the start prints a screen's. */
    public static void texts(android.view.View view, java.util.Collection<String> out) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
            out.add(((android.widget.TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            texts(((android.view.ViewGroup) view).getChildAt(i), out);
        }
    }
}
