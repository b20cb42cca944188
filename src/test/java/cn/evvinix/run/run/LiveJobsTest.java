package cn.evvinix.run.run;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.discover.ui.LiveListActivity;
import cn.evvinix.run.app.living.ui.LivingActivity;
import cn.evvinix.run.app.livingroom.ui.LivingRoomActivity;
import cn.evvinix.run.app.record.biz.ActivityBiz;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ActivityUploadRequest;
import cn.evvinix.run.message.ActivityUploadResponse;
import cn.evvinix.run.message.CreateActivityRequest;
import cn.evvinix.run.message.CreateActivityResponse;
import cn.evvinix.run.message.GeoWayPoint;
import cn.evvinix.run.message.LiveEmotionsForRunnerRequest;
import cn.evvinix.run.message.LiveEmotionsForRunnerResponse;
import cn.evvinix.run.message.LiveForRunnerRequest;
import cn.evvinix.run.message.LiveForRunnerResponse;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.SelfLoginMessage;
import cn.evvinix.run.message.StartActivityRequest;
import cn.evvinix.run.message.StartActivityResponse;
import cn.evvinix.run.message.TeletoriumChatRequest;
import cn.evvinix.run.message.TeletoriumMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A friend's live run: watched in the live detail with its comments and cheers, and reached from the live list. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {

    private Runner runner;
    private Runner watcher;
    private long activityId;

    /** The runner starts a live run that the watcher, a friend, may watch; the watcher is signed in. */
    private String goLive() throws Exception {
        runner = Runner.create();
        watcher = Runner.create();
        runner.befriend(watcher);
        CreateActivityResponse created = StandIn.call(new CreateActivityRequest((byte) 0, "", 0), CreateActivityResponse.class);
        String liveId = created.getLiveID();
        activityId = created.getActivityID();
        assertEquals(0, StandIn.call(new StartActivityRequest(liveId, "", "", true, false), StartActivityResponse.class).getErrCode());
        watcher.signIn();
        return liveId;
    }

    @Test
    public void commentAndCheerInTheLiveDetailReachTheRunner() throws Exception {
        String liveId = goLive();
        // the watcher cheered twice from the live room before: the detail opens on a run that has a cheer counted 2
        LiveMessageBean cheer = new LiveMessageBean(watcher.id, "", "", (byte) 0, (byte) 3, 0L, "", "2", 0, 0L, (byte) 0, 0, null);
        StandIn.call(new TeletoriumChatRequest(liveId, 0, 0, cheer, 0L, 0L, 0, 0), TeletoriumMessage.class);
        StandIn.call(new TeletoriumChatRequest(liveId, 0, 0, cheer, 0L, 0L, 0, 0), TeletoriumMessage.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivingActivity.class);
        intent.putExtra(LivingActivity.LIVING_ID_EXTRA, liveId);
        LivingActivity live = null;
        ListView barrages = null;
        for (String size : new String[]{"w360dp-h640dp", "w320dp-h470dp"}) {
            RuntimeEnvironment.setQualifiers(size);
            live = Robolectric.buildActivity(LivingActivity.class, intent).setup().get();
            StandIn.pump(1000);
            barrages = (ListView) live.findViewById(R.id.lv_barrages);
            ImageView cheerImage = (ImageView) barrages.getChildAt(0).findViewById(R.id.iv_emotion_icon);
            assertTrue("the cheer row shows no image", cheerImage != null && cheerImage.isShown() && ((BitmapDrawable) cheerImage.getDrawable()).getBitmap()
                    .sameAs(BitmapFactory.decodeResource(live.getResources(), R.drawable.touchimage2)));
            // the count shows whole in the cheer's cell and reads on what is drawn behind it
            TextView count = (TextView) barrages.getChildAt(0).findViewById(R.id.tv_emotion_count);
            View cell = (View) count.getParent();
            assertTrue("the cheer's count does not show in its cell", "2".contentEquals(count.getText()) && count.isShown() && count.getHeight() > 0
                    && count.getTop() >= 0 && count.getLeft() >= 0 && count.getBottom() <= cell.getHeight() && count.getRight() <= cell.getWidth()
                    && StandIn.reads(count));
            StandIn.shot(live, "live-detail-" + size);
        }
        StandIn.tap(live.findViewById(R.id.btn_open_comment));
        ((EditText) live.findViewById(R.id.et_comment)).setText("冲刺!");
        StandIn.shot(live, "live-detail-comment");
        StandIn.tap(live.findViewById(R.id.btn_post_comment));
        StandIn.pump(1000);
        StandIn.tap(live.findViewById(R.id.v_mask_layer));
        assertTrue("the comment is not shown", Runner.shows(barrages, "冲刺!"));
        StandIn.shot(live, "live-detail-sent");
        StandIn.tap(live.findViewById(R.id.btn_open_emotions));
        StandIn.pump(1000);
        View panel = live.findViewById(R.id.ll_emotions_panel);
        for (int i = 1; i <= 4; i++) {
            assertTrue("the panel does not show cheer " + i, StandIn.withText(panel, "加油表情" + i) != null && StandIn.withText(panel, "加油表情" + i).isShown());
        }
        StandIn.shot(live, "live-detail-emotions");
        List<DataSource> clips = Recording.listenToClips();
        StandIn.tap(StandIn.withText(panel, "加油表情4"));
        StandIn.pump(1000);
        assertTrue("the cheer was not heard", clips.contains(Recording.clip(R.raw.cheers_4)));
        assertTrue("the sent cheer left the panel", StandIn.withText(panel, "加油表情4").isShown());
        StandIn.shot(live, "live-detail-cheered");

        runner.signIn();
        LiveForRunnerResponse heard = StandIn.call(new LiveForRunnerRequest(liveId, 0, 0L, false), LiveForRunnerResponse.class);
        boolean got = false;
        for (LiveMessageBean m : heard.getContents()) {
            got |= "冲刺!".equals(m.content);
        }
        assertTrue("the runner did not get the comment", got);
        LiveEmotionsForRunnerResponse cheers = StandIn.call(new LiveEmotionsForRunnerRequest(liveId, 0L), LiveEmotionsForRunnerResponse.class);
        got = false;
        for (LiveMessageBean m : cheers.getVoices()) {
            got |= m.senderUserid == watcher.id && "4".equals(m.content);
        }
        assertTrue("the runner did not get the cheer", got);
    }

    @Test
    public void lineSentAsTheDetailOpensShowsOnce() throws Exception {
        String liveId = goLive();
        int port = StandIn.start().getSocketPort();
        LivingActivity live = detail(liveId).get();
        // the detail asks to enter the room; before it reads the answer, the runner's phone sends a line
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        runnerSays(port, liveId, "加油!");
        ListView barrages = (ListView) live.findViewById(R.id.lv_barrages);
        int rows = 0;
        for (int i = 0; i < barrages.getChildCount(); i++) {
            rows += Runner.shows(barrages.getChildAt(i), "加油!") ? 1 : 0;
        }
        StandIn.shot(live, "live-detail-line");
        assertEquals("the line sent as the detail opened shows in " + rows + " rows", 1, rows);
    }

    @Test
    public void liveDetailLeftAndReturnedToShowsNewLines() throws Exception {
        String liveId = goLive();
        int port = StandIn.start().getSocketPort();
        ActivityController<LivingActivity> c = detail(liveId);
        StandIn.pump(1000);
        // the watcher goes home and comes back to the detail
        c.pause().stop().restart().start().resume();
        StandIn.pump(1000);
        runnerSays(port, liveId, "回来了");
        StandIn.shot(c.get(), "live-detail-returned");
        assertTrue("the line sent after the return does not show", Runner.shows(c.get().findViewById(R.id.lv_barrages), "回来了"));
    }

    /** The live detail, as a run's moment opens it. */
    private static ActivityController<LivingActivity> detail(String liveId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivingActivity.class);
        return Robolectric.buildActivity(LivingActivity.class, intent.putExtra(LivingActivity.LIVING_ID_EXTRA, liveId)).setup();
    }

    /** The runner's phone, a connection of its own to the stand-in's port, sends a text line to the live run; both answers are then read together. */
    private void runnerSays(int port, String liveId, String text) throws Exception {
        LiveMessageBean line = new LiveMessageBean(runner.id, "", "", (byte) 0, (byte) 0, 0L, "", text, 0, 0L, (byte) 0, 0, null);
        try (Socket phone = new Socket("127.0.0.1", port)) {
            phone.getOutputStream().write(new SelfLoginMessage(runner.phone, "_" + runner.pass, null).serialize());
            phone.getOutputStream().write(new TeletoriumChatRequest(liveId, 0, 0, line, 0L, 0L, 0, 0).serialize());
            Thread.sleep(500);
            StandIn.pump(1500);
        }
    }

    /** The live detail mapPage opened last, for the user to leave. */
    private static ActivityController<LivingActivity> opened;

    /** The live detail, as the run's moment opens it, turned to its map page. */
    private static LivingActivity mapPage(String liveId, String size) throws Exception {
        RuntimeEnvironment.setQualifiers(size);
        opened = detail(liveId);
        LivingActivity live = opened.get();
        StandIn.pump(1000);
        StandIn.tap(live.findViewById(R.id.iv_pager_switch));
        StandIn.pump(1000);
        // the pager's scroll to the map page ends as the window draws
        StandIn.drawn(live);
        return live;
    }

    /** The runner's app uploads the run's first metres heading north (the whole run, ended, when ended); the watcher signs in again. */
    private ActivityDetailBean runnerUploads(float metres, boolean ended) throws Exception {
        runner.signIn();
        ActivityDetailBean run = Runner.record(runner.id, activityId, metres, 300);
        assertEquals(0, StandIn.call(new ActivityUploadRequest(run, 0, ended, 0, 0), ActivityUploadResponse.class).getErrCode());
        watcher.signIn();
        return run;
    }

    /** The runner's phone, a connection of its own, uploads the run's points from the from-th on, while the app runs for ms. */
    private void phoneSends(ActivityDetailBean run, int from, boolean ended, long ms) throws Exception {
        run.geoInfo.wayPoints = new ArrayList<>(run.geoInfo.wayPoints.subList(from, run.geoInfo.wayPoints.size()));
        try (Socket phone = new Socket("127.0.0.1", StandIn.start().getSocketPort())) {
            phone.getOutputStream().write(new SelfLoginMessage(runner.phone, "_" + runner.pass, null).serialize());
            phone.getOutputStream().write(new ActivityUploadRequest(run, from, ended, 0, 0).serialize());
            StandIn.pump(ms);
        }
    }

    @Test
    public void liveMapFollowsTheRunner() throws Exception {
        for (String size : StandIn.SIZES) {
            String liveId = goLive();
            // the runner's app has sent its track so far: 21 s heading north, one fix a second
            List<GeoWayPoint> sent = runnerUploads(70f, false).geoInfo.wayPoints;
            LivingActivity live = mapPage(liveId, size);
            MapView map = (MapView) live.findViewById(R.id.map);
            assertTrue("the map does not fill the map page at " + size, StandIn.shownWhole(map)
                    && map.getHeight() == live.findViewById(R.id.viewpager).getHeight());
            assertTrue("the live map shows the replay's controls at " + size, !live.findViewById(R.id.iv_play_operation).isShown()
                    && !live.findViewById(R.id.sb_progress).isShown());
            // the part already run, drawn at once, and the points followed after it make one line north
            StandIn.pump(2000);
            assertEquals("the live track jogs sideways at " + size, 0, Runner.drawnOff(map, map.getWidth() / 4));
            // the runner's phone, a connection of its own, sends the next 24 s of the run
            phoneSends(Runner.record(runner.id, activityId, 150f, 300), sent.size(), false, 10000);
            Recording.idle(34);
            GeoWayPoint last = sent.get(sent.size() - 1);
            double north = map.getMap().getCameraPosition().target.latitude;
            assertTrue("the live map does not follow the runner's new fixes at " + size,
                    north > (float) ActivityBiz.convertToMapLatLng(last.latitude, last.longitude)[0]);
            View overlook = live.findViewById(R.id.iv_overlook);
            StandIn.tap(overlook);
            StandIn.pump(4000);
            assertTrue("the overlook view is not taken or stops the following at " + size, overlook.getBackground().getLevel() == 1
                    && map.getMap().getCameraPosition().target.latitude > north);
            StandIn.shot(live, "live-detail-map-" + size);
            // the watcher leaves, the run ends; its detail opened again on this phone replays the run on its line
            opened.pause().stop().destroy();
            ActivityDetailBean run = runnerUploads(150f, true);
            live = mapPage(liveId, size);
            Runner.trackLoaded(live);
            map = (MapView) live.findViewById(R.id.map);
            StandIn.tap(live.findViewById(R.id.iv_play_operation));
            Recording.idle(3);
            StandIn.shot(live, "live-reopened-map-" + size);
            assertTrue("the detail opened again replays the run off its line at " + size, Runner.onRoute(map, run.geoInfo.wayPoints));
        }
    }

    @Test
    public void finishedRunsMapReplaysTheTrack() throws Exception {
        for (String size : StandIn.SIZES) {
            String liveId = goLive();
            // the runner's app has sent the whole run, 1.5 km heading north, and ended it
            runnerUploads(1500f, true);
            LivingActivity live = mapPage(liveId, size);
            Runner.trackLoaded(live);
            MapView map = (MapView) live.findViewById(R.id.map);
            View play = live.findViewById(R.id.iv_play_operation);
            SeekBar progress = (SeekBar) live.findViewById(R.id.sb_progress);
            assertTrue("the finished run's map or its replay controls do not show at " + size,
                    StandIn.shownWhole(map) && StandIn.shownWhole(play) && StandIn.shownWhole(progress));
            // the header reads the run's distance in km, as the live room and 回放 do
            assertEquals("1.50", ((TextView) live.findViewById(R.id.tv_distance)).getText().toString());
            // 播放 goes along the track (pause and seek: RunDetailJobsTest.replayPlaysTheTrack, the same page)
            StandIn.tap(play);
            Recording.idle(5);
            StandIn.shot(live, "live-finished-map-" + size);
            assertTrue("the replay does not play at " + size, progress.getProgress() > 0);
        }
    }

    /** Where the map draws the markers the app gave it, in the order given, those within its view. */
    @SuppressWarnings("unchecked")
    private static List<LatLng> markersShown(MapView map) throws Exception {
        java.lang.reflect.Field kept = AMap.class.getDeclaredField("markers");
        kept.setAccessible(true);
        List<LatLng> shown = new ArrayList<>();
        for (Marker marker : (List<Marker>) kept.get(map.getMap())) {
            Point at = map.getMap().getProjection().toScreenLocation(marker.getPosition());
            if (at.x >= 0 && at.y >= 0 && at.x < map.getWidth() && at.y < map.getHeight()) {
                shown.add(marker.getPosition());
            }
        }
        return shown;
    }

    @Test
    public void mapLeftOpenThroughTheEndReplaysTheRun() throws Exception {
        for (String size : StandIn.SIZES) {
            String liveId = goLive();
            int sent = runnerUploads(10f, false).geoInfo.wayPoints.size();
            LivingActivity live = mapPage(liveId, size);
            // while the watcher looks on, the runner's phone sends the rest of the 1.5 km run, then ends it with no point left to send
            ActivityDetailBean run = Runner.record(runner.id, activityId, 1500f, 300);
            int all = run.geoInfo.wayPoints.size();
            phoneSends(run, sent, false, 2000);
            phoneSends(Runner.record(runner.id, activityId, 1500f, 300), all, true, 12000);
            Runner.trackLoaded(live);
            TextView distance = (TextView) live.findViewById(R.id.tv_distance);
            assertEquals("the header does not read the ended run's distance at " + size, "1.50", distance.getText().toString());
            List<LatLng> marked = markersShown((MapView) live.findViewById(R.id.map));
            StandIn.shot(live, "live-ended-markers-" + size);
            // the first touch of 播放 plays the run from its start, the header reading the part of it played
            SeekBar progress = (SeekBar) live.findViewById(R.id.sb_progress);
            View play = live.findViewById(R.id.iv_play_operation);
            StandIn.tap(play);
            Recording.idle(5);
            StandIn.shot(live, "live-ended-map-" + size);
            float played = Float.parseFloat(distance.getText().toString());
            assertTrue("the first 播放 after the end does not play the run at " + size + ": " + progress.getProgress() + "%, "
                    + played + " km", progress.getProgress() > 0 && played > 0 && played < 1.5f);
            // played through, it ends: 播放 shows again and the header reads the whole run
            Recording.idle(75);
            StandIn.shot(live, "live-ended-replayed-" + size);
            assertTrue("the replay after the end does not end at " + size, play.getBackground().getLevel() == 0
                    && "1.50".contentEquals(distance.getText()));
            // the ended run's map showed the start, its 1 km and its end, as the detail opened afresh shows them
            opened.pause().stop().destroy();
            live = mapPage(liveId, size);
            Runner.trackLoaded(live);
            StandIn.shot(live, "live-ended-reopened-" + size);
            assertEquals("the map left open through the end does not show the km markers a fresh opening shows at " + size,
                    markersShown((MapView) live.findViewById(R.id.map)), marked);
        }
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
