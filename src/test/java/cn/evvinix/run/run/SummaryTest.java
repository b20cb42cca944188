package cn.evvinix.run.run;

import cn.evvinix.run.StandIn;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.evvinix.run.R;
import cn.evvinix.run.app.run.ui.SummaryFragment;
import cn.evvinix.run.message.ActivityUploadRequest;
import cn.evvinix.run.message.ActivityUploadResponse;
import cn.evvinix.run.utils.FormatUtils;

import static org.junit.Assert.assertEquals;

/** The home summary: the runner's totals come from the server. */
@RunWith(RobolectricTestRunner.class)
public class SummaryTest {

    @Test
    public void summaryShowsTheRunnersTotals() throws Exception {
        Runner runner = Runner.create();
        assertEquals(0, StandIn.call(new ActivityUploadRequest(Runner.record(runner.id, 0L, 3250f, 330), 0, true, 0, 0),
                ActivityUploadResponse.class).getErrCode());

        RunHost host = Robolectric.buildActivity(RunHost.class).setup().get();
        SummaryFragment summary = (SummaryFragment) SummaryFragment.newInstance();
        host.show(summary);
        TextView count = (TextView) summary.getView().findViewById(R.id.tv_total_count);
        for (int i = 0; i < 100 && !"1".contentEquals(count.getText()); i++) {
            StandIn.pump(50);
        }
        StandIn.pump(1200);
        assertEquals("1", count.getText().toString());
        assertEquals(FormatUtils.formatDistance(3.25f),
                ((TextView) summary.getView().findViewById(R.id.tv_total_distance)).getText().toString());
    }
}
