package cn.evvinix.run.run;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.record.ui.ReplayActivity;
import cn.evvinix.run.app.record.ui.RunDetailActivity;
import cn.evvinix.run.app.record.ui.RunResultLocusFragment;
import cn.evvinix.run.app.record.ui.TrainingProjectCompletionActivity;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ActivityUploadRequest;
import cn.evvinix.run.message.ActivityUploadResponse;
import cn.evvinix.run.message.CreateActivityRequest;
import cn.evvinix.run.message.CreateActivityResponse;
import cn.evvinix.run.message.GenerateTrainingProgramRequest;
import cn.evvinix.run.message.GenerateTrainingProgramResponse;
import cn.evvinix.run.message.GeoWayPoint;
import cn.evvinix.run.message.MonthsActivityListRequest;
import cn.evvinix.run.message.MonthsActivityListResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The run detail's track tab: replay of the track, and the run made private on the server; the
 * completion screen of a training plan.
 */
@RunWith(RobolectricTestRunner.class)
public class RunDetailJobsTest {

    private static RunResultLocusFragment trackTab(ActivityDetailBean record, long activityId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunDetailActivity.class);
        intent.putExtra("record", record);
        intent.putExtra("activity_id", activityId);
        RunDetailActivity detail = Robolectric.buildActivity(RunDetailActivity.class, intent).setup().get();
        StandIn.pump(500);
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof RunResultLocusFragment) {
                return (RunResultLocusFragment) f;
            }
        }
        throw new AssertionError("no track tab");
    }

    @Test
    public void replayPlaysTheTrack() throws Exception {
        Runner runner = Runner.create();
        for (String size : StandIn.SIZES) {
            RuntimeEnvironment.setQualifiers(size);
            ActivityDetailBean record = Runner.record(runner.id, 51L, 1500f, 300);
            StandIn.tap(trackTab(record, 51L).getView().findViewById(R.id.btn_replay));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(ReplayActivity.class.getName(), started.getComponent().getClassName());

            ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, started).setup().get();
            Runner.trackLoaded(replay);
            Recording.idle(1);
            TextView distance = (TextView) replay.findViewById(R.id.tv_distance);
            String total = distance.getText().toString();
            // the map shows, with 播放 and the progress bar inside the window
            MapView map = (MapView) replay.findViewById(R.id.map);
            View play = replay.findViewById(R.id.iv_play_operation);
            SeekBar progress = (SeekBar) replay.findViewById(R.id.sb_progress);
            assertTrue("the replay's map or its controls do not show at " + size,
                    StandIn.shownWhole(map) && StandIn.shownWhole(play) && StandIn.shownWhole(progress));
            // before the first 播放 the header names the record's summary figures
            for (int name : new int[] {R.string.altitude_rise, R.string.average_speed}) {
                View caption = StandIn.withText(replay.getWindow().getDecorView(), replay.getString(name));
                assertTrue("the replay's header lacks " + replay.getString(name) + " at " + size,
                        caption != null && StandIn.shownWhole(caption) && StandIn.reads((TextView) caption));
            }
            StandIn.tap(play);
            Recording.idle(5);
            StandIn.shot(replay, "replay_playing-" + size);
            assertEquals(replay.getString(R.string.current_altitude),
                    ((TextView) replay.findViewById(R.id.tv_altitude_name)).getText().toString());
            assertNotEquals("the replay shows no progress along the track", total, distance.getText().toString());
            // pause holds the map where it is; played again, a touch on the bar's middle goes on from there
            double north = map.getMap().getCameraPosition().target.latitude;
            int at = progress.getProgress();
            StandIn.tap(play);
            Recording.idle(2);
            assertTrue("the paused replay moves on at " + size, at > 0 && progress.getProgress() == at
                    && map.getMap().getCameraPosition().target.latitude == north);
            StandIn.tap(play);
            StandIn.tap(progress);
            Recording.idle(1);
            assertTrue("seeking does not move the replay at " + size, progress.getProgress() >= 45
                    && map.getMap().getCameraPosition().target.latitude > north);
            // played on, a touch on the bar's middle goes back into the played part: the camera keeps to the route
            Recording.idle(3);
            StandIn.tap(progress);
            Recording.idle(1);
            List<GeoWayPoint> route = Runner.record(runner.id, 51L, 1500f, 300).geoInfo.wayPoints;
            assertTrue("a seek back leaves the route at " + size, Runner.onRoute(map, route));
            // a touch at the bar's end ends the replay, and the header reads the run's distance again
            int[] bar = new int[2];
            progress.getLocationInWindow(bar);
            for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
                progress.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, a, bar[0] + progress.getWidth() - 1, bar[1] + progress.getHeight() / 2f, 0));
            Recording.idle(1);
            assertTrue("the ended replay reads " + distance.getText() + " km, not " + total + ", at " + size,
                    total.equals(distance.getText().toString()) && StandIn.reads(distance));
            // after the end, 播放 plays again on the route, under the live captions as the first play
            StandIn.tap(play);
            Recording.idle(1);
            assertTrue("a second play leaves the route at " + size, Runner.onRoute(map, route));
            String captions = ((TextView) replay.findViewById(R.id.tv_altitude_name)).getText() + " "
                    + ((TextView) replay.findViewById(R.id.tv_speed_name)).getText();
            assertEquals("a second play's captions at " + size,
                    replay.getString(R.string.current_altitude) + " " + replay.getString(R.string.current_speed), captions);
        }
    }

    /** The runner's run of metres heading north, uploaded ended, with the id the server gave it. */
    private static ActivityDetailBean uploaded(Runner runner, float metres) throws Exception {
        ActivityDetailBean record = Runner.record(runner.id, 0L, metres, 300);
        record.activityID = StandIn.call(new ActivityUploadRequest(record, 0, true, 0, 0), ActivityUploadResponse.class).getActivityID();
        return record;
    }

    @Test
    public void privacyToggleHidesTheRunFromOthers() throws Exception {
        Runner runner = Runner.create();
        ActivityDetailBean record = uploaded(runner, 2000f);
        long id = record.activityID;
        RunResultLocusFragment track = trackTab(record, id);
        StandIn.shot(track.getActivity(), "run_result_locus");
        StandIn.tap(track.getView().findViewById(R.id.btn_map_visibility));
        StandIn.pump(1000);
        StandIn.shot(track.getActivity(), "run_result_locus_private");

        Runner.create();
        MonthsActivityListResponse seen = StandIn.call(new MonthsActivityListRequest(0L, runner.id), MonthsActivityListResponse.class);
        assertTrue("the private run is still shown to others", seen.getActivities() == null || seen.getActivities().isEmpty());
    }

    @Test
    public void trackMapShowsTheRouteAtBothSizes() throws Exception {
        Runner runner = Runner.create();
        ActivityDetailBean record = uploaded(runner, 3000f);
        long id = record.activityID;
        for (String size : StandIn.SIZES) {
            RuntimeEnvironment.setQualifiers(size);
            RunResultLocusFragment track = trackTab(record, id);
            View page = track.getView();
            StandIn.pump(3000);
            View map = page.findViewById(R.id.map);
            assertTrue("the track map has no room at " + size, StandIn.shownWhole(map) && map.getHeight() >= map.getWidth() / 2);
            StandIn.shot(track.getActivity(), "run_result_locus_map-" + size);
            int withMarkers = Runner.drawnOff(map, -1);
            // 隐藏公里 takes the km markers off the map the user sees; the route stays, a line and not a dot.
            View km = page.findViewById(R.id.btn_km_visibility);
            assertTrue(StandIn.shownWhole(km));
            StandIn.tap(km);
            int route = Runner.drawnOff(map, -1);
            assertTrue("隐藏公里 changes nothing on the map at " + size, route < withMarkers);
            assertTrue("the route does not show at " + size, route > map.getWidth());
            TextView distance = (TextView) page.findViewById(R.id.tv_distance);
            assertTrue("the distance does not show at " + size, StandIn.shownWhole(distance) && "3.00".contentEquals(distance.getText())
                    && StandIn.reads(distance));
        }
    }

    @Test
    public void runWithoutDistanceShowsNoPace() throws Exception {
        Runner runner = Runner.create();
        // Five minutes on the spot: the run has a duration and no distance.
        ActivityDetailBean record = Runner.record(runner.id, 52L, 1000f, 300);
        record.metrics.totalDistance = 0f;
        TextView pace = (TextView) trackTab(record, 52L).getView().findViewById(R.id.tv_average_speed);
        assertEquals("∞", pace.getText().toString());
    }

    @Test
    public void completionScreenSumsThePlansRuns() throws Exception {
        Runner.create();
        String trainId = StandIn.call(new GenerateTrainingProgramRequest(1, 175f, 70f, 30, null, null, 0L, (short) 1990,
                (byte) 1, (byte) 1), GenerateTrainingProgramResponse.class).getTrainingProgram().currentTrainId;
        // A training run of the plan, 3 km.
        long id = StandIn.call(new CreateActivityRequest((byte) 1, trainId, 1), CreateActivityResponse.class).getActivityID();
        assertEquals(0, StandIn.call(new ActivityUploadRequest(Runner.record(0L, id, 3000f, 330), 0, true, 0, 0),
                ActivityUploadResponse.class).getErrCode());

        // As the plan list opens it for a plan that is over.
        TrainingProjectCompletionActivity.start(Robolectric.buildActivity(RunHost.class).setup().get(), trainId);
        TrainingProjectCompletionActivity done = Robolectric.buildActivity(TrainingProjectCompletionActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        StandIn.pump(1000);
        String text = ((TextView) done.findViewById(R.id.tv_training_completion)).getText().toString();
        assertTrue(text, text.contains("3.0公里"));
    }
}
