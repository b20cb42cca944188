package cn.evvinix.run.run;

import cn.evvinix.run.StandIn;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.record.ui.RunHistoryActivity;
import cn.evvinix.run.message.ActivityUploadRequest;
import cn.evvinix.run.message.ActivityUploadResponse;
import cn.evvinix.run.message.MonthsActivityListRequest;
import cn.evvinix.run.message.MonthsActivityListResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Run history: own runs listed, deleted, kept offline; a friend's runs. */
@RunWith(RobolectricTestRunner.class)
public class RunHistoryTest {

    private static ListView list(RunHistoryActivity history) {
        return ((PullToRefreshListView) history.findViewById(R.id.lv_record_list)).getRefreshableView();
    }

    /** The list position of the row showing this text, or -1 when none shows it within about 5 s. */
    private static int row(RunHistoryActivity history, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            StandIn.pump(50);
            ListView list = list(history);
            ListAdapter rows = list == null ? null : list.getAdapter();
            for (int p = 0; rows != null && p < rows.getCount(); p++) {
                if (Runner.shows(rows.getView(p, null, list), text)) {
                    return p;
                }
            }
        }
        return -1;
    }

    private static RunHistoryActivity open(long uid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunHistoryActivity.class);
        intent.putExtra("uid", uid);
        return Robolectric.buildActivity(RunHistoryActivity.class, intent).setup().get();
    }

    private static void upload(Runner runner, float meters) throws Exception {
        assertEquals(0, StandIn.call(new ActivityUploadRequest(Runner.record(runner.id, 0L, meters, 330), 0, true, 0, 0),
                ActivityUploadResponse.class).getErrCode());
    }

    @Test
    public void historyListsAnUploadedRun() throws Exception {
        Runner runner = Runner.create();
        upload(runner, 3250f);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunHistoryActivity.class);
        RunHistoryActivity history = Robolectric.buildActivity(RunHistoryActivity.class, intent).setup().get();
        assertTrue("the uploaded 3.25 km run is not in the history", row(history, "3.25") >= 0);
    }

    @Test
    public void longPressDeletesARun() throws Exception {
        Runner runner = Runner.create();
        upload(runner, 4120f);
        RunHistoryActivity history = open(runner.id);
        // The run's own row (its month's row shows the same distance).
        int p = row(history, "00:22:40");
        assertTrue("the run to delete is not listed", p >= 0);

        ListView list = list(history);
        list.getOnItemLongClickListener().onItemLongClick(list, null, p, p);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.pump(1000);

        assertEquals("the deleted run is still listed", -1, row(history, "00:22:40"));
        MonthsActivityListResponse left = StandIn.call(new MonthsActivityListRequest(0L, runner.id),
                MonthsActivityListResponse.class);
        assertTrue("the server still has the run", left.getActivities() == null || left.getActivities().isEmpty());
    }

    @Test
    public void friendsHistoryShowsTheirRuns() throws Exception {
        Runner friend = Runner.create();
        upload(friend, 5380f);
        Runner.create();
        assertTrue("the friend's run is not in their history", row(open(friend.id), "5.38") >= 0);
    }

    @Test
    public void offlineRunIsListedAsUnsynced() throws Exception {
        Runner runner = Runner.create();
        // A run started without the server keeps a negative id and is stored on the phone.
        MyApplication.setActivityId(-System.currentTimeMillis());
        Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Recording run = new Recording(host);
        run.run(400, 3.0);
        run.presenter.finishRun(host, true);
        Recording.idle(1);

        RunHistoryActivity history = open(runner.id);
        assertTrue("the offline 1.2 km run is not listed", row(history, "1.20") >= 0);
        assertTrue(history.findViewById(R.id.fl_unsync_panel).isShown());
    }
}
