package cn.evvinix.run.social;

import cn.evvinix.run.StandIn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import cn.evvinix.run.R;
import cn.evvinix.run.app.main.data.IntBox;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.medal.adapter.MedalGridAdapter;
import cn.evvinix.run.app.medal.biz.MedalBiz;
import cn.evvinix.run.app.medal.model.MedalItem;
import cn.evvinix.run.app.medal.ui.MedalActivity;
import cn.evvinix.run.app.medal.ui.MedalGalleryActivity;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ActivityMetricsBean;
import cn.evvinix.run.message.ActivityUploadRequest;
import cn.evvinix.run.message.ActivityUploadResponse;
import cn.evvinix.run.message.GeoInfo;
import cn.evvinix.run.message.GeoWayPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The medal screen shows the medals the server awarded for uploaded runs as obtained, each in its group's tab, and counts them. */
@RunWith(RobolectricTestRunner.class)
public class MedalsTest {

    /** Adds the medals of each medal page under v, turning the pages one by one (a page may come twice). */
    private static void collect(View v, List<MedalItem> out) throws InterruptedException {
        if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
            ViewPager pager = (ViewPager) v;
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                pager.setCurrentItem(i, false);
                StandIn.pump(50);
                for (int c = 0; c < pager.getChildCount(); c++) {
                    collect(pager.getChildAt(c), out);
                }
            }
        } else if (v instanceof GridView && ((GridView) v).getAdapter() instanceof MedalGridAdapter) {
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
            collect(screen.getWindow().getDecorView(), shown);
        }
        List<String> obtained = new ArrayList<>();
        for (MedalItem m : shown) {
            if (m.isObtained() && !obtained.contains(m.getTime())) {
                obtained.add(m.getTime());
            }
        }
        return obtained;
    }

    /**
     * Touches the group's tab where drawn and waits until the grid in the window draws medals, each as
     * it should look: an earned one in colour, one not earned gray; gives the grid's medals, or none.
     */
    private static List<MedalItem> groupShown(android.app.Activity screen, String group) throws Exception {
        View root = screen.getWindow().getDecorView();
        if (group != null) {
            StandIn.tap(StandIn.withText(root, group));
        }
        for (int i = 0; i < 100; i++) {
            StandIn.pump(50);
            Bitmap shot = StandIn.drawn(screen);
            List<View> grids = new ArrayList<>();
            shown(root, grids);
            for (View g : grids) {
                GridView grid = (GridView) g;
                int[] at = new int[2];
                grid.getLocationInWindow(at);
                boolean drawn = at[0] >= 0 && at[0] < shot.getWidth() && grid.getChildCount() > 0;
                for (int c = 0; drawn && c < grid.getChildCount(); c++) {
                    View icon = grid.getChildAt(c).findViewById(R.id.iv_medal);
                    icon.getLocationInWindow(at);
                    if (at[1] + icon.getHeight() / 2 >= shot.getHeight()) {
                        continue;
                    }
                    int mid = shot.getPixel(at[0] + icon.getWidth() / 2, at[1] + icon.getHeight() / 2);
                    int r = Color.red(mid), gr = Color.green(mid), b = Color.blue(mid);
                    boolean colour = Math.max(r, Math.max(gr, b)) - Math.min(r, Math.min(gr, b)) > 60;
                    boolean gray = !colour && mid != shot.getPixel(at[0], at[1]);
                    drawn = ((MedalItem) grid.getItemAtPosition(grid.getFirstVisiblePosition() + c)).isObtained() ? colour : gray;
                }
                if (drawn) {
                    StandIn.shot(screen, "medals-" + (group == null ? "opened" : group) + "-" + screen.getResources().getConfiguration().screenWidthDp);
                    return ((MedalGridAdapter) grid.getAdapter()).getMedals();
                }
            }
        }
        return new ArrayList<>();
    }

    private static List<String> names(List<MedalItem> medals) {
        List<String> l = new ArrayList<>();
        for (MedalItem m : medals) {
            l.add(m.getTime());
        }
        return l;
    }

    private static void shown(View v, List<View> grids) {
        if (v instanceof GridView && v.isShown()) {
            grids.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            shown(((ViewGroup) v).getChildAt(i), grids);
        }
    }

    /** The texts of the gallery's page that holds name which do not read against what its window draws behind them. */
    private static List<String> unread(android.app.Activity gallery, String name) {
        View pager = gallery.findViewById(R.id.viewpager), page = StandIn.withText(pager, name);
        while (page.getParent() != pager) {
            page = (View) page.getParent();
        }
        List<String> lines = new ArrayList<>(), unread = new ArrayList<>();
        StandIn.texts(page, lines);
        for (String line : lines) {
            if (!StandIn.reads((TextView) StandIn.withText(page, line))) {
                unread.add(line);
            }
        }
        return unread;
    }

    @Test
    public void awardedMedalsShowObtained() throws Exception {
        StandIn.host();
        Users.create("ivan");
        // the drawer's medal section, open before the run: nothing obtained yet
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        EventBus.getDefault().post(new IntBox(MainActivity.INDEX_MEDAL));
        assertTrue(obtained(main.get()).isEmpty());
        // three runs of 5.2 km
        for (int n = 3; n > 0; n--) {
            long start = System.currentTimeMillis() - n * 86400_000L;
            List<GeoWayPoint> way = new ArrayList<>();
            way.add(new GeoWayPoint(39.9f, 116.4f, 50f, 3f, (byte) 0, 0));
            way.add(new GeoWayPoint(39.95f, 116.4f, 50f, 3f, (byte) 0, 1800));
            ActivityDetailBean run = new ActivityDetailBean(0, null, new GeoInfo(way, 39.9f, 116.4f, 50f, 50f, null, null, 3f),
                    new ActivityMetricsBean(5200f, 1800, 300, 5000, 0, 0), null, (byte) 0, (byte) 0, start,
                    start + 1800_000, 0, (byte) 8, 0, false, (short) 1, (byte) 1, null, 0, 0, null, null, (byte) 0);
            assertEquals(0, StandIn.call(new ActivityUploadRequest(run, 0, true, 0, 0), ActivityUploadResponse.class).getErrCode());
            StandIn.pump(500);
        }
        // the last upload's new medal opens the gallery, on it alone: the runs before earned 首次跑步 and others
        Intent gallery = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MedalGalleryActivity.class.getName(), gallery.getComponent().getClassName());

        MedalBiz.fetchNewMedals(0);
        StandIn.pump(500);
        MedalActivity home = Robolectric.buildActivity(MedalActivity.class).setup().get();
        List<String> obtained = obtained(home);
        assertTrue(obtained.toString(), obtained.containsAll(Arrays.asList("首次跑步", "5公里", "累计10公里", "跑步3次")));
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
        // the profile's six best records stack, once its later answers have rebuilt them: the last one scrolls into the window
        StandIn.pump(500);
        assertTrue(StandIn.shownWhole(StandIn.withText(main.get().getWindow().getDecorView(), "全程马拉松")));
        // 最远距离 reads the 5.2 km run in km, as a friend's 最佳记录 does
        assertNotNull(StandIn.withText(main.get().getWindow().getDecorView(), "5.20公里"));
        // at both sizes the medal section opens on a page of medals, and each group's tab, touched
        // where drawn, shows the group's medals: the one the runs earned bright, the others gray
        String[][] groups = {{"里程", "累计10公里"}, {"坚持", "跑步3次"}, {"挑战", "5公里"}, {"特别", "首次跑步"}};
        for (String size : StandIn.SIZES) {
            RuntimeEnvironment.setQualifiers(size);
            MedalGalleryActivity opened = Robolectric.buildActivity(MedalGalleryActivity.class, gallery).setup().get();
            StandIn.pump(200);
            StandIn.shot(opened, "medals-gallery-" + size);
            View medal = StandIn.withText(opened.getWindow().getDecorView(), "跑步3次");
            assertTrue(size, medal != null && StandIn.shownWhole(medal));
            // its page reads the medal's name, the rule that earns it and what was obtained, each once
            List<String> lines = new ArrayList<>();
            StandIn.texts(opened.findViewById(R.id.viewpager), lines);
            for (String line : new String[]{"完成3次跑步", "获得一枚坚持勋章"}) {
                View shown = StandIn.withText(opened.findViewById(R.id.viewpager), line);
                assertTrue(size + " " + lines, shown != null && StandIn.shownWhole(shown));
            }
            assertEquals(size + " " + lines, new HashSet<>(lines).size(), lines.size());
            assertEquals(size, 1, ((ViewPager) opened.findViewById(R.id.viewpager)).getAdapter().getCount());
            // 分享 on the transparent title bar and the page's texts read against the page behind them
            assertTrue(size, StandIn.reads((TextView) StandIn.withText(opened.getWindow().getDecorView(), "分享")));
            assertEquals(size, Arrays.asList(), unread(opened, "跑步3次"));
            MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            EventBus.getDefault().post(new IntBox(MainActivity.INDEX_MEDAL));
            assertTrue(size, names(groupShown(screen, null)).contains("累计10公里"));
            for (String[] g : groups) {
                List<MedalItem> shown = groupShown(screen, g[0]);
                assertTrue(size + " " + g[0] + " " + names(shown), names(shown).contains(g[1]));
            }
            // 累计100公里, not yet earned, touched where its group draws it, opens on a page whose texts read, its name too
            groupShown(screen, "里程");
            List<View> grids = new ArrayList<>();
            shown(screen.getWindow().getDecorView(), grids);
            for (View g : grids) {
                GridView grid = (GridView) g;
                int at = names(((MedalGridAdapter) grid.getAdapter()).getMedals()).indexOf("累计100公里");
                if (at >= 0) {
                    StandIn.tap(grid.getChildAt(at - grid.getFirstVisiblePosition()));
                }
            }
            MedalGalleryActivity unearned = Robolectric.buildActivity(MedalGalleryActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
            StandIn.pump(200);
            StandIn.shot(unearned, "medals-unearned-" + size);
            assertEquals(size, Arrays.asList(), unread(unearned, "累计100公里"));
        }
    }
}
