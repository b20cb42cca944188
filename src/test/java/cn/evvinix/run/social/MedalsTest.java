package cn.evvinix.run.social;

import cn.evvinix.run.StandIn;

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

import java.util.ArrayList;
import java.util.List;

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
        List<String> obtained = obtained(Robolectric.buildActivity(MedalActivity.class).setup().get());
        assertTrue(obtained.toString(), obtained.contains("首次跑步") && obtained.contains("5公里"));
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
    }
}
