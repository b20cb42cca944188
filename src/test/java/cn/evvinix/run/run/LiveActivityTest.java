package cn.evvinix.run.run;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.live.ui.LiveActivity;
import cn.evvinix.run.message.CreateActivityRequest;
import cn.evvinix.run.message.CreateActivityResponse;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.StartActivityRequest;
import cn.evvinix.run.message.StartActivityResponse;
import cn.evvinix.run.message.TeletoriumChatRequest;
import cn.evvinix.run.message.TeletoriumMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The older live room screen: entering a run's room lists the lines said in it. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    @Test
    public void enteringTheRoomShowsItsLines() throws Exception {
        Runner runner = Runner.create();
        String liveId = StandIn.call(new CreateActivityRequest((byte) 0, "", 0), CreateActivityResponse.class).getLiveID();
        assertEquals(0, StandIn.call(new StartActivityRequest(liveId, "", "", true, false), StartActivityResponse.class).getErrCode());
        LiveMessageBean line = new LiveMessageBean(runner.id, "", "", (byte) 0, (byte) 0, 0L, "", "第一公里!", 0, 0L, (byte) 0, 0, null);
        assertEquals(0, StandIn.call(new TeletoriumChatRequest(liveId, 0, 0, line, 0L, 0L, 0, 0), TeletoriumMessage.class).getErrCode());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class);
        intent.putExtra("living_id", liveId);
        LiveActivity room = Robolectric.buildActivity(LiveActivity.class, intent).setup().get();
        StandIn.pump(1000);
        assertTrue("the room's line is not shown", Runner.shows(room.findViewById(R.id.message_container), "第一公里!"));
    }
}
