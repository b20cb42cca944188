package cn.evvinix.run.run;

import cn.evvinix.run.StandIn;

import android.content.Intent;
import android.os.SystemClock;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.livingroom.ui.LivingRoomActivity;
import cn.evvinix.run.app.run.ui.RunningFragment;
import cn.evvinix.run.message.CreateActivityRequest;
import cn.evvinix.run.message.CreateActivityResponse;
import cn.evvinix.run.message.LiveForRunnerRequest;
import cn.evvinix.run.message.LiveForRunnerResponse;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.StartActivityRequest;
import cn.evvinix.run.message.StartActivityResponse;
import cn.evvinix.run.message.TeletoriumChatRequest;
import cn.evvinix.run.message.TeletoriumMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A live run watched from a second account: the watcher's chat line reaches the runner, the watcher's cheers play their clip and reach the runner's running screen, each kind as its own clip in turn, and a later batch as well, and four kinds at once in the order tapped. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {

    @Test
    public void watcherChatReachesTheRunner() throws Exception {
        Runner runner = Runner.create();
        Runner watcher = Runner.create();
        // Live runs are watched by friends.
        runner.befriend(watcher);
        CreateActivityResponse created = StandIn.call(new CreateActivityRequest((byte) 0, "", 0), CreateActivityResponse.class);
        String liveId = created.getLiveID();
        assertEquals(0, StandIn.call(new StartActivityRequest(liveId, "", "", true, false), StartActivityResponse.class).getErrCode());

        watcher.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivingRoomActivity.class);
        intent.putExtra("intent_living_id", liveId);
        LivingRoomActivity room = Robolectric.buildActivity(LivingRoomActivity.class, intent).setup().get();
        StandIn.pump(1000);
        StandIn.shot(room, "live-room");
        EditText words = (EditText) room.findViewById(R.id.et_words);
        words.setText("加油跑完!");
        words.onEditorAction(EditorInfo.IME_ACTION_SEND);
        StandIn.pump(1000);
        List<DataSource> clips = Recording.listenToClips();
        StandIn.tap(room.findViewById(R.id.btn_toggle_emotions));
        StandIn.settle(400);
        StandIn.tap(room.findViewById(R.id.btn_emotion_2));
        StandIn.pump(3000);
        assertTrue("the cheer was not heard", clips.contains(Recording.clip(R.raw.cheers_2)));
        StandIn.tap(room.findViewById(R.id.btn_emotion_2));
        StandIn.pump(3000);
        assertTrue("the watcher's row does not count both cheers", counts((ListView) room.findViewById(R.id.lv_chat_list), "x 2"));
        StandIn.tap(room.findViewById(R.id.btn_emotion_4));
        StandIn.pump(3000);

        runner.signIn();
        LiveForRunnerResponse live = StandIn.call(new LiveForRunnerRequest(liveId, 0, 0L, false), LiveForRunnerResponse.class);
        assertEquals(0, live.getErrCode());
        boolean heard = false;
        for (LiveMessageBean m : live.getContents()) {
            heard |= "加油跑完!".equals(m.content);
        }
        assertTrue("the runner did not get the watcher's chat", heard);

        // The runner's running screen shows and plays each cheer in turn, and its chat counts them by kind.
        MyApplication.setLivingId(liveId);
        MyApplication.setActivityId(created.getActivityID());
        Recording run = new Recording();
        RunHost host = Robolectric.buildActivity(RunHost.class).setup().get();
        host.show(RunningFragment.newInstance());
        StandIn.pump(6000);
        List<DataSource> inTurn = Arrays.asList(Recording.clip(R.raw.cheers_2), Recording.clip(R.raw.cheers_2), Recording.clip(R.raw.cheers_4));
        assertEquals("the runner did not hear the cheers in turn", inTurn, cheers(run.clips));
        assertEquals("加油表情4", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_emotion_name)).getText().toString());
        ListView chat = (ListView) host.findViewById(R.id.lv_chat_list);
        assertTrue("the runner's chat does not count each kind", counts(chat, "x 2") && counts(chat, "x 1"));

        // Thirty seconds on the watcher cheers again: the runner hears this batch too, in turn, and its chat counts the totals.
        StandIn.pump(20000);
        watcher.signIn();
        for (int id : new int[]{R.id.btn_emotion_2, R.id.btn_emotion_2, R.id.btn_emotion_4}) {
            StandIn.tap(room.findViewById(id));
            StandIn.pump(3000);
        }
        int watcherHeard = run.clips.size();
        runner.signIn();
        StandIn.pump(20000);
        assertEquals("the runner did not hear the later cheers in turn", inTurn, cheers(run.clips.subList(watcherHeard, run.clips.size())));
        assertTrue("the runner's chat does not count the later cheers", counts(chat, "x 4") && counts(chat, "x 2"));

        // Four kinds tapped at once reach the runner in one poll: each is heard in the order tapped, once the one before has played.
        watcher.signIn();
        for (int id : new int[]{R.id.btn_emotion_1, R.id.btn_emotion_4, R.id.btn_emotion_3, R.id.btn_emotion_2}) {
            StandIn.tap(room.findViewById(id));
            StandIn.pump(300);
        }
        StandIn.pump(6000);
        List<DataSource> kinds = Arrays.asList(Recording.clip(R.raw.cheers_1), Recording.clip(R.raw.cheers_2), Recording.clip(R.raw.cheers_3), Recording.clip(R.raw.cheers_4));
        List<Integer> played = new ArrayList<>();
        List<Long> starts = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(kinds.indexOf(source) + 1);
            starts.add(SystemClock.uptimeMillis());
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        runner.signIn();
        StandIn.pump(20000);
        assertEquals("the runner did not hear the four cheers in the order tapped", Arrays.asList(1, 4, 3, 2), played);
        for (int i = 1; i < starts.size(); i++) {
            assertTrue("cheer " + i + " started before the one before it had played: " + starts, starts.get(i) >= starts.get(i - 1) + 1000);
        }
    }

    /** The clips of cheers 2 and 4 among these, in the order played. */
    private static List<DataSource> cheers(List<DataSource> clips) {
        List<DataSource> cheers = new ArrayList<>(clips);
        cheers.retainAll(Arrays.asList(Recording.clip(R.raw.cheers_2), Recording.clip(R.raw.cheers_4)));
        return cheers;
    }

    /** True when a row of the chat reads this count ("x 2"). */
    private static boolean counts(ListView chat, String count) {
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            if (Runner.shows(chat.getAdapter().getView(i, null, chat), count)) {
                return true;
            }
        }
        return false;
    }

    /** The runner's text and voice lines in the room; a watcher taps the text and replies: the reply names the runner. */
    @Test
    public void replyInTheRoomNamesTheRunner() throws Exception {
        Runner runner = Runner.create();
        Runner watcher = Runner.create();
        runner.befriend(watcher);
        String liveId = StandIn.call(new CreateActivityRequest((byte) 0, "", 0), CreateActivityResponse.class).getLiveID();
        assertEquals(0, StandIn.call(new StartActivityRequest(liveId, "", "", true, false), StartActivityResponse.class).getErrCode());
        LiveMessageBean line = new LiveMessageBean(runner.id, "", "", (byte) 0, (byte) 0, 0L, "", "等你们!", 0, 0L, (byte) 0, 0, null);
        StandIn.call(new TeletoriumChatRequest(liveId, 0, 0, line, 0L, 0L, 0, 0), TeletoriumMessage.class);
        LiveMessageBean voice = new LiveMessageBean(runner.id, "", "", (byte) 0, (byte) 2, 0L, "", "http://127.0.0.1/v.amr", 3000, 0L, (byte) 0, 0, null);
        StandIn.call(new TeletoriumChatRequest(liveId, 0, 0, voice, 0L, 0L, 0, 0), TeletoriumMessage.class);

        watcher.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivingRoomActivity.class);
        intent.putExtra("intent_living_id", liveId);
        LivingRoomActivity room = Robolectric.buildActivity(LivingRoomActivity.class, intent).setup().get();
        StandIn.pump(1000);
        ListView chat = (ListView) room.findViewById(R.id.lv_chat_list);
        assertEquals(2, chat.getAdapter().getCount());
        assertTrue("the voice line is not shown as one", chat.getAdapter().getView(1, null, chat).findViewById(R.id.tv_voice_duration) != null);
        chat.getAdapter().getView(0, null, chat).findViewById(R.id.tv_text).performClick();
        EditText words = (EditText) room.findViewById(R.id.et_words);
        words.setText("马上到!");
        words.onEditorAction(EditorInfo.IME_ACTION_SEND);
        StandIn.pump(1000);

        runner.signIn();
        LiveForRunnerResponse live = StandIn.call(new LiveForRunnerRequest(liveId, 0, 0L, false), LiveForRunnerResponse.class);
        LiveMessageBean reply = null;
        for (LiveMessageBean m : live.getContents()) {
            reply = "马上到!".equals(m.content) ? m : reply;
        }
        assertTrue("the reply did not reach the runner", reply != null && reply.replyTargetUser != null);
        assertEquals(runner.id, reply.replyTargetUser.userid);
    }
}
