package cn.evvinix.run.run;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.record.biz.ActivityBiz;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.AddFriendRequest;
import cn.evvinix.run.message.AddFriendResponse;
import cn.evvinix.run.message.ActivityMetricsBean;
import cn.evvinix.run.message.ActivitySnapshots;
import cn.evvinix.run.message.GeoInfo;
import cn.evvinix.run.message.GeoWayPoint;
import cn.evvinix.run.message.LoginResponseMessage;
import cn.evvinix.run.message.RegisterResponse;
import cn.evvinix.run.message.SelfLoginMessage;
import cn.evvinix.run.message.SelfRegisterMessage;
import cn.evvinix.run.message.SnapshotInfoBean;
import cn.evvinix.run.message.VeriCodeMessage;
import cn.evvinix.run.message.VeriCodeResponseMessage;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.utils.PreferenceUtil;
import server.StandInServer;

import static cn.evvinix.run.StandIn.call;
import static cn.evvinix.run.StandIn.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: a runner's account on the server stand-in, and run records to feed the screens. */
final class Runner {
    private static final String DEVICE = "abcde";

    final String phone;
    final String pass;
    long id;

    private Runner(String phone, String pass) {
        this.phone = phone;
        this.pass = pass;
    }

    /** Signs the last account out, registers a new one and signs it in over the app's socket. */
    static Runner create() throws Exception {
        freshPreferences();
        // The app signs the last account out before another signs in: its sync times go with it.
        MyApplication.clearAllUserData();
        StandInServer server = StandIn.start();
        StandIn.connect();
        assertTrue(SocketConnector.getInstance().isConnected());
        String phone = "137" + String.format("%08d", new Random().nextInt(100000000));
        call(new VeriCodeMessage(phone, null), VeriCodeResponseMessage.class);
        Runner r = new Runner(phone, DEVICE + "|" + server.lastSmsCode(phone));
        RegisterResponse reg = call(new SelfRegisterMessage(null, phone, r.pass, r.pass, null), RegisterResponse.class);
        r.id = reg.getUserInfo().userid;
        r.signIn();
        return r;
    }

    /** Makes this runner a friend of the one signed in now, which asks first; this one accepts and stays signed in. */
    void befriend(Runner other) throws Exception {
        assertEquals(0, call(new AddFriendRequest(id, (byte) 0, "hi"), AddFriendResponse.class).getErrCode());
        signIn();
        assertEquals(0, call(new AddFriendRequest(other.id, (byte) 0, null), AddFriendResponse.class).getErrCode());
    }

    private static android.app.Application lastApp;

    /**
     * PreferenceUtil keeps the preferences an earlier test's app opened (its sync times, a stored
     * run to recover); this test's app reads its own.
     */
    static void freshPreferences() {
        if (lastApp != RuntimeEnvironment.getApplication()) {
            lastApp = RuntimeEnvironment.getApplication();
            try {
                for (String prefs : new String[]{"defaultPreferences", "userPreferences"}) {
                    java.lang.reflect.Field f = PreferenceUtil.class.getDeclaredField(prefs);
                    f.setAccessible(true);
                    f.set(null, null);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    void signIn() throws Exception {
        LoginResponseMessage login = call(new SelfLoginMessage(phone, "_" + pass, null), LoginResponseMessage.class);
        assertEquals(0, login.getErrCode());
        MyApplication.setLoginInfo(login);
        MyApplication.setUserProfile(login.getUserInfo());
        MyApplication.getInstance().setLoggedIn(true);
    }

    /**
     * A finished run of the given owner heading north from Beijing: one way point a second at the
     * given pace (seconds per km), and one split per whole kilometre.
     */
    static ActivityDetailBean record(long owner, long activityId, float meters, int secondsPerKm) {
        int duration = Math.round(meters * secondsPerKm / 1000f);
        List<GeoWayPoint> points = new ArrayList<>();
        float metersPerSecond = 1000f / secondsPerKm;
        for (int s = 0; s <= duration; s++) {
            // One degree of latitude is about 111 km.
            points.add(new GeoWayPoint(39.9f + s * metersPerSecond / 111000f, 116.4f, 50f, metersPerSecond, (byte) 0, s));
        }
        List<SnapshotInfoBean> splits = new ArrayList<>();
        for (int km = 1; km <= (int) (meters / 1000); km++) {
            splits.add(new SnapshotInfoBean(secondsPerKm + km * 10));
        }
        List<ActivitySnapshots> snapshots = new ArrayList<>();
        snapshots.add(new ActivitySnapshots((byte) 0, splits));
        GeoInfo geo = new GeoInfo(points, 39.9f, 116.4f, 50f, 50f, null, null, metersPerSecond);
        long start = System.currentTimeMillis() - duration * 1000L;
        return new ActivityDetailBean(activityId, null, geo, new ActivityMetricsBean(meters, duration, 0, 0, 0, 0),
                snapshots, (byte) 0, (byte) 0, start, start + duration * 1000L, 0L, (byte) 8, owner,
                false, (short) 1, (byte) 0, "", 0, 0, null, null, (byte) 0);
    }

    /**
     * Pixels of the drawn map that differ from its top left corner (the route, its markers) and lie more than
     * fromCentre px off its centre column, where a route heading north runs; -1 counts them all.
     */
    static int drawnOff(View map, int fromCentre) {
        Bitmap drawn = StandIn.drawn(map);
        int n = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                n += Math.abs(x - drawn.getWidth() / 2) > fromCentre && drawn.getPixel(x, y) != drawn.getPixel(0, 0) ? 1 : 0;
            }
        }
        return n;
    }

    /** Whether the map's camera stands on a route heading north: its GPS points shifted once to the map's, as the route is drawn. */
    static boolean onRoute(MapView map, List<GeoWayPoint> route) {
        double[] start = ActivityBiz.convertToMapLatLng(route.get(0).latitude, route.get(0).longitude);
        double[] end = ActivityBiz.convertToMapLatLng(route.get(route.size() - 1).latitude, route.get(route.size() - 1).longitude);
        LatLng at = map.getMap().getCameraPosition().target;
        return Math.abs(at.longitude - start[1]) < 1e-4 && at.latitude > start[0] - 1e-4 && at.latitude < end[0] + 1e-4;
    }

    /**
     * Waits, app time standing, until the page's 播放 bar shows, as the user waits for it: it shows as the
     * track's load (RunLocusFragment's LocusLoadTask) ends, whose background part runs on a thread of its
     * own that the looper's clock does not wait for. Fails after about 10 s of real time.
     */
    static void trackLoaded(Activity page) throws InterruptedException {
        View bar = page.findViewById(R.id.ll_play_operation);
        for (int i = 0; i < 500 && !bar.isShown(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the track's load does not end in 10 s", bar.isShown());
    }

    /** True when a TextView under root shows exactly this text. */
    static boolean shows(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root.isShown() || root.getVisibility() == View.VISIBLE;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
