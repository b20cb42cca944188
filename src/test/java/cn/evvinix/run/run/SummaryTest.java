package cn.evvinix.run.run;

import cn.evvinix.run.StandIn;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.run.ui.SummaryFragment;
import cn.evvinix.run.message.ActivityUploadRequest;
import cn.evvinix.run.message.ActivityUploadResponse;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.MonthsActivityListRequest;
import cn.evvinix.run.message.MonthsActivityListResponse;
import cn.evvinix.run.message.TeletoriumChatRequest;
import cn.evvinix.run.message.TeletoriumMessage;
import cn.evvinix.run.utils.FormatUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home summary: the runner's totals come from the server; the pre-run sheet's options reach the run. */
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

    @Test
    public void preRunSheetOptionsReachTheStartedRun() throws Exception {
        Runner runner = Runner.create();
        Runner friend = Runner.create();
        runner.befriend(friend);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MyApplication.setActivityId(0);
        RunHost host = Robolectric.buildActivity(RunHost.class).setup().get();
        SummaryFragment summary = (SummaryFragment) SummaryFragment.newInstance();
        host.show(summary);
        View go = summary.getView().findViewById(R.id.btn_go);
        for (int i = 0; i < 100 && go.getTag() == null; i++) {
            StandIn.pump(50);
        }
        // Hide the track and receive no live cheers.
        summary.getView().findViewById(R.id.btn_run_settings).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btn_hide_run_track).performClick();
        sheet.findViewById(R.id.btn_received_live_emotions).performClick();
        go.performClick();
        for (int i = 0; i < 100 && MyApplication.getActivityId() <= 0; i++) {
            StandIn.pump(50);
        }
        StandIn.pump(1000);
        long id = MyApplication.getActivityId();
        String liveId = MyApplication.getLivingId();
        assertTrue("no run was created", id > 0);
        assertEquals(0, StandIn.call(new ActivityUploadRequest(Runner.record(runner.id, id, 2000f, 300), 0, true, 0, 0),
                ActivityUploadResponse.class).getErrCode());

        friend.signIn();
        LiveMessageBean cheer = new LiveMessageBean(friend.id, "", "", (byte) 0, (byte) 0, 0L, "", "加油!", 0, 0L, (byte) 0, 0, null);
        assertTrue("the run took a friend's cheer", StandIn.call(new TeletoriumChatRequest(liveId, 0, 0, cheer, 0L, 0L, 0, 0),
                TeletoriumMessage.class).getErrCode() != 0);
        MonthsActivityListResponse seen = StandIn.call(new MonthsActivityListRequest(0L, runner.id), MonthsActivityListResponse.class);
        assertTrue("the hidden run is shown to others", seen.getActivities() == null || seen.getActivities().isEmpty());
    }
}
