package cn.evvinix.run.social;

import cn.evvinix.run.StandIn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.greenrobot.event.EventBus;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.evvinix.run.R;
import cn.evvinix.run.app.main.data.IntBox;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.medal.adapter.MedalGridAdapter;
import cn.evvinix.run.app.medal.biz.MedalBiz;
import cn.evvinix.run.app.medal.model.MedalItem;
import cn.evvinix.run.app.medal.ui.MedalActivity;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ActivityMetricsBean;
import cn.evvinix.run.message.ActivityUploadRequest;
import cn.evvinix.run.message.ActivityUploadResponse;
import cn.evvinix.run.message.GeoInfo;
import cn.evvinix.run.message.GeoWayPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The medal screen shows the medals the server awarded for an uploaded run as obtained, and counts them. */
@RunWith(RobolectricTestRunner.class)
public class MedalsTest {

    private static void collect(View v, List<MedalItem> out) {
        if (v instanceof ViewPager) {
            ViewPager pager = (ViewPager) v;
            int pages = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
            for (int i = 0; i < pages; i++) {
                pager.setCurrentItem(i, false);
            }
        }
        if (v instanceof GridView && ((GridView) v).getAdapter() instanceof MedalGridAdapter) {
            out.addAll(((MedalGridAdapter) ((GridView) v).getAdapter()).getMedals());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The names of the obtained medals on the screen's medal pages, once they show. */
    private static List<String> obtained(android.app.Activity screen) throws InterruptedException {
        List<MedalItem> shown = new ArrayList<>();
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            StandIn.pump(50);
            collect(screen.getWindow().getDecorView(), new ArrayList<MedalItem>());
            StandIn.pump(50);
            collect(screen.getWindow().getDecorView(), shown);
        }
        List<String> obtained = new ArrayList<>();
        for (MedalItem m : shown) {
            if (m.isObtained()) {
                obtained.add(m.getTime());
            }
        }
        return obtained;
    }

    /**
     * Turns the medal pages and draws each to target/medal-home.png until one shows an earned and
     * an unearned medal each in a picture (its middle unlike its corner), the two in different colours.
     */
    private static boolean earnedLooksApart(android.app.Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        for (int i = 0; i < 100; i++) {
            pager.setCurrentItem(i % pager.getAdapter().getCount(), false);
            StandIn.pump(50);
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/medal-home.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            int[] middle = new int[2];
            List<View> grids = new ArrayList<>();
            shown(root, grids);
            for (View g : grids) {
                GridView grid = (GridView) g;
                for (int c = 0; c < grid.getChildCount(); c++) {
                    View icon = grid.getChildAt(c).findViewById(R.id.iv_medal);
                    int[] at = new int[2];
                    icon.getLocationInWindow(at);
                    if (icon.getHeight() == 0 || at[0] < 0 || at[0] >= shot.getWidth() || at[1] + icon.getHeight() / 2 >= shot.getHeight()) {
                        continue;
                    }
                    int mid = shot.getPixel(at[0] + icon.getWidth() / 2, at[1] + icon.getHeight() / 2);
                    if (mid != shot.getPixel(at[0], at[1])) {
                        middle[((MedalItem) grid.getItemAtPosition(grid.getFirstVisiblePosition() + c)).isObtained() ? 0 : 1] = mid;
                    }
                }
            }
            if (middle[0] != 0 && middle[1] != 0 && middle[0] != middle[1]) {
                return true;
            }
        }
        return false;
    }

    private static void shown(View v, List<View> grids) {
        if (v instanceof GridView && v.isShown()) {
            grids.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            shown(((ViewGroup) v).getChildAt(i), grids);
        }
    }

    @Test
    public void awardedMedalsShowObtained() throws Exception {
        Users.create("ivan");
        // the drawer's medal section, open before the run: nothing obtained yet
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        EventBus.getDefault().post(new IntBox(MainActivity.INDEX_MEDAL));
        assertTrue(obtained(main.get()).isEmpty());
        long start = System.currentTimeMillis() - 3600_000;
        List<GeoWayPoint> way = new ArrayList<>();
        way.add(new GeoWayPoint(39.9f, 116.4f, 50f, 3f, (byte) 0, 0));
        way.add(new GeoWayPoint(39.95f, 116.4f, 50f, 3f, (byte) 0, 1800));
        ActivityDetailBean run = new ActivityDetailBean(0, null, new GeoInfo(way, 39.9f, 116.4f, 50f, 50f, null, null, 3f),
                new ActivityMetricsBean(5200f, 1800, 300, 5000, 0, 0), null, (byte) 0, (byte) 0, start,
                start + 1800_000, 0, (byte) 8, 0, false, (short) 1, (byte) 1, null, 0, 0, null, null, (byte) 0);
        assertEquals(0, StandIn.call(new ActivityUploadRequest(run, 0, true, 0, 0), ActivityUploadResponse.class).getErrCode());

        MedalBiz.fetchNewMedals(0);
        StandIn.pump(500);
        MedalActivity home = Robolectric.buildActivity(MedalActivity.class).setup().get();
        List<String> obtained = obtained(home);
        assertTrue(obtained.toString(), obtained.contains("首次跑步") && obtained.contains("5公里"));
        // an earned medal and one not earned show in pictures of different colours
        assertTrue(earnedLooksApart(home));
        // the drawer's section shows them too, and again when re-entered
        assertEquals(obtained, obtained(main.get()));
        EventBus.getDefault().post(new IntBox(MainActivity.INDEX_PROFILE));
        EventBus.getDefault().post(new IntBox(MainActivity.INDEX_MEDAL));
        assertEquals(obtained, obtained(main.get()));
        // the profile shows what the medal cache counted, also when the main screen comes back
        EventBus.getDefault().post(new IntBox(MainActivity.INDEX_PROFILE));
        StandIn.pump(500);
        main.pause().stop().restart().start().resume();
        assertTrue(Users.waitFor(main.get().getWindow().getDecorView(), "我的勋章(" + obtained.size() + ")"));
        // the profile's six best records stack: the last one scrolls into the window
        assertTrue(StandIn.shownWhole(StandIn.withText(main.get().getWindow().getDecorView(), "全程马拉松")));
        // 最远距离 reads the 5.2 km run in km, as a friend's 最佳记录 does
        assertNotNull(StandIn.withText(main.get().getWindow().getDecorView(), "5.20公里"));
    }
}
