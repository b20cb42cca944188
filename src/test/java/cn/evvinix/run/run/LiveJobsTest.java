package cn.evvinix.run.run;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.discover.ui.LiveListActivity;
import cn.evvinix.run.app.living.ui.LivingActivity;
import cn.evvinix.run.app.livingroom.ui.LivingRoomActivity;
import cn.evvinix.run.message.CreateActivityRequest;
import cn.evvinix.run.message.CreateActivityResponse;
import cn.evvinix.run.message.LiveForRunnerRequest;
import cn.evvinix.run.message.LiveForRunnerResponse;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.StartActivityRequest;
import cn.evvinix.run.message.StartActivityResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A friend's live run: watched in the live detail with its comments, and reached from the live list. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {

    private Runner runner;
    private Runner watcher;

    /** The runner starts a live run that the watcher, a friend, may watch; the watcher is signed in. */
    private String goLive() throws Exception {
        runner = Runner.create();
        watcher = Runner.create();
        runner.befriend(watcher);
        String liveId = StandIn.call(new CreateActivityRequest((byte) 0, "", 0), CreateActivityResponse.class).getLiveID();
        assertEquals(0, StandIn.call(new StartActivityRequest(liveId, "", "", true, false), StartActivityResponse.class).getErrCode());
        watcher.signIn();
        return liveId;
    }

    @Test
    public void commentInTheLiveDetailReachesTheRunner() throws Exception {
        String liveId = goLive();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivingActivity.class);
        intent.putExtra(LivingActivity.LIVING_ID_EXTRA, liveId);
        LivingActivity live = Robolectric.buildActivity(LivingActivity.class, intent).setup().get();
        StandIn.pump(1000);
        StandIn.shot(live, "live-detail");
        StandIn.tap(live.findViewById(R.id.btn_open_comment));
        ((EditText) live.findViewById(R.id.et_comment)).setText("冲刺!");
        StandIn.shot(live, "live-detail-comment");
        StandIn.tap(live.findViewById(R.id.btn_post_comment));
        StandIn.pump(1000);
        StandIn.tap(live.findViewById(R.id.v_mask_layer));
        assertTrue("the comment is not shown", Runner.shows(live.findViewById(R.id.lv_barrages), "冲刺!"));
        StandIn.shot(live, "live-detail-sent");
        StandIn.tap(live.findViewById(R.id.iv_pager_switch));
        StandIn.pump(1000);
        assertTrue("the map page is not shown", live.findViewById(R.id.iv_overlook).isShown());
        StandIn.shot(live, "live-detail-map");

        runner.signIn();
        LiveForRunnerResponse heard = StandIn.call(new LiveForRunnerRequest(liveId, 0, 0L, false), LiveForRunnerResponse.class);
        boolean got = false;
        for (LiveMessageBean m : heard.getContents()) {
            got |= "冲刺!".equals(m.content);
        }
        assertTrue("the runner did not get the comment", got);
    }

    @Test
    public void liveListOpensTheFriendsRoom() throws Exception {
        String liveId = goLive();
        LiveListActivity lives = Robolectric.buildActivity(LiveListActivity.class).setup().get();
        ListView list = (ListView) lives.findViewById(R.id.list_living);
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            StandIn.pump(50);
        }
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent room = shadowOf(lives).getNextStartedActivity();
        assertEquals(LivingRoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(liveId, room.getStringExtra("intent_living_id"));
    }
}
