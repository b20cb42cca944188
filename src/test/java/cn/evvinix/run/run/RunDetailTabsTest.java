package cn.evvinix.run.run;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.record.ui.RunDetailActivity;
import cn.evvinix.run.app.record.ui.RunStatisticsFragment;
import cn.evvinix.run.app.record.ui.SpeedDetailFragment;
import cn.evvinix.run.message.ActivityDetailBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The run detail: its data tab shows the distance and its splits tab one row per kilometre. */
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

    @Test
    public void tabsShowDistanceAndSplits() throws Exception {
        // 2.1 km at about 6 min/km: two whole kilometres.
        ActivityDetailBean record = Runner.record(MyApplication.getSyncedAtUnused(), 42L, 2100f, 360);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunDetailActivity.class);
        intent.putExtra("record", record);
        intent.putExtra("activity_id", 42L);
        RunDetailActivity detail = Robolectric.buildActivity(RunDetailActivity.class, intent).setup().get();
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
}
