package cn.evvinix.run.run;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.record.model.Interval;
import cn.evvinix.run.app.record.ui.RunDetailActivity;
import cn.evvinix.run.app.record.ui.RunStatisticsFragment;
import cn.evvinix.run.app.record.ui.SpeedDetailFragment;
import cn.evvinix.run.message.ActivityDetailBean;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The run detail: its data tab shows the distance and its splits tab one row per kilometre; an
 * offline run is shared once its upload gives it a server id.
 */
@RunWith(RobolectricTestRunner.class)
public class RunDetailTabsTest {

    private static View tab(RunDetailActivity detail, Class<? extends Fragment> type) {
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** The detail screen of the user's own 2.1 km run at about 6 min/km: two whole kilometres. */
    private static Intent detailOf(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunDetailActivity.class);
        intent.putExtra("record", Runner.record(MyApplication.getSyncedAtUnused(), id, 2100f, 360));
        intent.putExtra("activity_id", id);
        return intent;
    }

    @Test
    public void tabsShowDistanceAndSplits() throws Exception {
        RunDetailActivity detail = Robolectric.buildActivity(RunDetailActivity.class, detailOf(42L)).setup().get();
        StandIn.settle(500);

        ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());

        TextView distance = (TextView) tab(detail, RunStatisticsFragment.class).findViewById(R.id.tv_distance);
        assertEquals("2.10", distance.getText().toString());

        ListView splits = (ListView) tab(detail, SpeedDetailFragment.class).findViewById(R.id.lv_km_record);
        HeaderViewListAdapter rows = (HeaderViewListAdapter) splits.getAdapter();
        assertNotNull("the splits tab lists no kilometres", rows);
        assertEquals(2, rows.getWrappedAdapter().getCount());
    }

    @Test
    public void uploadedOfflineRunCanBeShared() throws Exception {
        ActivityDetailBean record = Runner.record(MyApplication.getSyncedAtUnused(), -43L, 1200f, 360);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunDetailActivity.class);
        intent.putExtra("record", record);
        intent.putExtra("activity_id", -43L);
        RunDetailActivity detail = Robolectric.buildActivity(RunDetailActivity.class, intent).setup().get();
        StandIn.settle(500);
        // UploadOfflineDataService tells of the server's id for the offline run.
        EventBus.getDefault().post(new Interval(-43L, 4300L));
        Recording.idle(1);

        Menu menu = ((Toolbar) detail.findViewById(R.id.title_bar)).getMenu();
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        // The share sheet opens, not the "sync first" notice.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotNull(shown);
        TextView notice = (TextView) shown.findViewById(android.R.id.message);
        assertTrue("the uploaded run is still taken as unsynced", notice == null || !notice.getText().toString().contains("未同步"));
    }

    @Test
    public void chartTabBuildsItsChartsOffTheMainThread() throws Exception {
        ActivityController<RunDetailActivity> screen = Robolectric.buildActivity(RunDetailActivity.class, detailOf(44L)).setup();
        StandIn.settle(500);
        StandIn.tap(StandIn.withText(screen.get().getWindow().getDecorView(), "图表"));
        ViewGroup charts = (ViewGroup) screen.get().findViewById(R.id.ll_chart_panel);
        assertNotNull("the chart tab shows no altitude chart", StandIn.withText(charts, "海拔曲线"));
        StandIn.shot(screen.get(), "chart-tab");
        assertTrue("the altitude curve has no width", charts.findViewById(R.id.chart_curve).getWidth() > 0);
        int shown = charts.getChildCount();
        // Leaving and coming back loads the charts again; the main thread, resuming, must not build them.
        screen.pause().stop().restart().start().resume();
        assertEquals("the charts are built on the main thread while the screen resumes", shown, charts.getChildCount());
    }
}
