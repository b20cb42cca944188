package cn.evvinix.run.run;

import cn.evvinix.run.StandIn;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.evvinix.run.R;
import cn.evvinix.run.app.record.ui.RunHistoryActivity;
import cn.evvinix.run.message.ActivityUploadRequest;
import cn.evvinix.run.message.ActivityUploadResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Run history: a run uploaded to the server shows in the runner's list with its distance. */
@RunWith(RobolectricTestRunner.class)
public class RunHistoryTest {

    @Test
    public void historyListsAnUploadedRun() throws Exception {
        Runner runner = Runner.create();
        ActivityUploadResponse uploaded = StandIn.call(
                new ActivityUploadRequest(Runner.record(runner.id, 0L, 3250f, 330), 0, true, 0, 0),
                ActivityUploadResponse.class);
        assertEquals(0, uploaded.getErrCode());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunHistoryActivity.class);
        RunHistoryActivity history = Robolectric.buildActivity(RunHistoryActivity.class, intent).setup().get();
        boolean listed = false;
        for (int i = 0; i < 100 && !listed; i++) {
            StandIn.pump(50);
            ListView list = ((PullToRefreshListView) history.findViewById(R.id.lv_record_list)).getRefreshableView();
            ListAdapter rows = list == null ? null : list.getAdapter();
            for (int p = 0; rows != null && p < rows.getCount() && !listed; p++) {
                listed = Runner.shows(rows.getView(p, null, list), "3.25");
            }
        }
        assertTrue("the uploaded 3.25 km run is not in the history", listed);
    }
}
