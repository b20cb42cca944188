package cn.evvinix.run.run;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Application;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.main.ui.SplashActivity;
import cn.evvinix.run.app.main.ui.TestActivity;
import cn.evvinix.run.app.record.ui.RunDetailActivity;
import cn.evvinix.run.app.run.biz.RecoverActivityStore;
import cn.evvinix.run.app.run.event.RunStopEvent;
import cn.evvinix.run.app.run.ui.AfterRunningShareActivity;
import cn.evvinix.run.app.run.ui.PrepareRunActivity;
import cn.evvinix.run.app.run.ui.RunningFragment;
import cn.evvinix.run.app.run.ui.RunningHomeFragment;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.ui.TrainingScheduleActivity;
import cn.evvinix.run.message.CreateActivityRequest;
import cn.evvinix.run.message.CreateActivityResponse;
import cn.evvinix.run.message.GenerateTrainingProgramRequest;
import cn.evvinix.run.message.GenerateTrainingProgramResponse;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.StartActivityRequest;
import cn.evvinix.run.message.StartActivityResponse;
import cn.evvinix.run.message.TeletoriumChatRequest;
import cn.evvinix.run.message.TeletoriumMessage;
import cn.evvinix.run.utils.GPSUtil;
import cn.evvinix.run.utils.PreferenceUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The running screen's controls, touched where the screen draws them (at Robolectric's 320x470 dp
 * and at a 360x640 dp phone's size): the lock, a friend's line on the chat page, pause and resume,
 * and the long press that finishes the run; the run paused when the runner stops stepping; a run
 * cut short by the system, resumed from what it stored; the page shown over the lock screen while
 * the screen is off.
 */
@RunWith(RobolectricTestRunner.class)
public class RunningScreenTest {

    private RunningFragment running;

    /** The running screen's own views (the pager's running page has a btn_lock of its own). */
    private View find(int id) {
        ViewGroup screen = (ViewGroup) running.getView();
        for (int i = 0; i < screen.getChildCount(); i++) {
            View v = screen.getChildAt(i).getId() == R.id.pager ? null : screen.getChildAt(i).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The running page's controls (the lock button's id stands on the arc and on the unlock panel). */
    private View control(int id) {
        for (Fragment page : running.getChildFragmentManager().getFragments()) {
            if (page instanceof RunningHomeFragment) {
                return page.getView().findViewById(id);
            }
        }
        throw new AssertionError("no running page");
    }

    /** Holds a finger for two seconds where the screen draws the view (its centre, through its window). */
    private static void longPress(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Recording.idle(2);
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Draws the screen a few times, a second apart: a page turn of the pager moves on the frames it draws. */
    private void frames() {
        View window = running.getView().getRootView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 3; i++) {
            Recording.idle(1);
            window.draw(new Canvas(frame));
        }
    }

    /** True when a TextView under v shows the text inside the window. */
    private static boolean drawn(View v, String text) {
        Rect r = new Rect();
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v.isShown() && v.getGlobalVisibleRect(r) && r.intersect(0, 0, v.getRootView().getWidth(), v.getRootView().getHeight());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (drawn(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private Recording start() {
        return start(0, -System.currentTimeMillis());
    }

    /** A run of the type (1 training) with the id (negative: an offline run) on the running screen. */
    private Recording start(int runType, long activityId) {
        MyApplication.setActivityId(activityId);
        Recording run = new Recording();
        RunHost host = Robolectric.buildActivity(RunHost.class).setup().get();
        running = RunningFragment.newInstance();
        Bundle args = new Bundle();
        args.putInt("run_type", runType);
        running.setArguments(args);
        host.show(running);
        Recording.idle(1);
        return run;
    }

    @Test
    public void lockHidesTheControlsUntilALongPress() {
        start();
        StandIn.tap(find(R.id.btn_lock));
        Recording.idle(1);
        assertTrue(running.isLocked());
        assertTrue(control(R.id.ll_unlock_pannel).isShown());
        assertFalse(control(R.id.btn_pause).isShown());
        // a short tap shows the tip and leaves the screen locked (frames held while it is read, or the looper plays its fade at once)
        ShadowChoreographer.setPaused(true);
        StandIn.tap(control(R.id.btn_lock));
        assertTrue(drawn(running.getView(), "长按解锁"));
        ShadowChoreographer.setPaused(false);
        Recording.idle(2);
        assertTrue(running.isLocked());

        longPress(control(R.id.btn_lock));
        Recording.idle(1);
        assertFalse(running.isLocked());
        assertTrue(control(R.id.btn_pause).isShown());
        assertTrue(find(R.id.btn_lock).isShown());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void lockOnAPhone() {
        lockHidesTheControlsUntilALongPress();
    }

    /** Today's card on the schedule starts the day's run from the main screen, through its countdown: the running screen shows the day's sections. */
    @Test
    public void trainingRunShowsTheDaysSections() throws Exception {
        Runner.create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // today's 20 minutes of the stand-in's plan: a 4 minute walk, the run, a 4 minute walk
        TrainingBiz.handleNewTrainingProgramCreated2(StandIn.call(new GenerateTrainingProgramRequest(1, 170f, 70f, 30,
                null, null, System.currentTimeMillis(), (short) 1990, (byte) 1, (byte) 1), GenerateTrainingProgramResponse.class).getTrainingProgram());
        StandIn.settle(300);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        TrainingScheduleActivity.start(main);
        TrainingScheduleActivity schedule = Robolectric.buildActivity(TrainingScheduleActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        StandIn.pump(500);
        StandIn.tap(schedule.findViewById(R.id.btn_today_exercise));
        StandIn.pump(1000);
        Intent prepare = shadowOf(app).getNextStartedActivity();
        while (prepare != null && !PrepareRunActivity.class.getName().equals(prepare.getComponent().getClassName())) {
            prepare = shadowOf(app).getNextStartedActivity();
        }
        // the recorder the running page starts, made only now: started earlier, the main screen would recover it
        new Recording();
        ValueAnimator.setDurationScale(0f);
        Robolectric.buildActivity(PrepareRunActivity.class, prepare).setup();
        Recording.idle(25);
        ValueAnimator.setDurationScale(1f);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            running = f instanceof RunningFragment ? (RunningFragment) f : running;
        }
        assertEquals("第1节：热身走", ((TextView) find(R.id.tv_training_section)).getText().toString());
        assertTrue(find(R.id.tv_training_section).isShown() && find(R.id.trainingProgress).isShown());
        assertEquals(3, ((ViewGroup) find(R.id.progress_layout)).getChildCount());
        assertEquals("00:20:00", ((TextView) find(R.id.tv_right)).getText().toString());
        // ends the run and closes the main screen, so later tests start runs of their own
        EventBus.getDefault().post(new RunStopEvent(false));
        MyApplication.setActivityId(0L);
        RecoverActivityStore.deleteRecoverInfo();
        home.pause().stop().destroy();
        Recording.idle(1);
        TrainingBiz.clearState();
    }

    /** A live run: a friend's line is read on the chat page, the runner's emotion comes back; paused, resumed and paused again, a long press on finish ends it. */
    @Test
    public void longPressOnFinishEndsTheRun() throws Exception {
        Runner runner = Runner.create();
        Runner friend = Runner.create();
        runner.befriend(friend);
        CreateActivityResponse created = StandIn.call(new CreateActivityRequest((byte) 0, "", 0), CreateActivityResponse.class);
        assertEquals(0, StandIn.call(new StartActivityRequest(created.getLiveID(), "", "", true, false), StartActivityResponse.class).getErrCode());
        friend.signIn();
        LiveMessageBean line = new LiveMessageBean(friend.id, "", "", (byte) 0, (byte) 0, 0L, "", "跑得真快!", 0, 0L, (byte) 0, 0, null);
        StandIn.call(new TeletoriumChatRequest(created.getLiveID(), 0, 0, line, 0L, 0L, 0, 0), TeletoriumMessage.class);
        runner.signIn();
        MyApplication.setLivingId(created.getLiveID());
        Recording run = start(0, created.getActivityID());
        // A run with its track hidden (the pre-run sheet) is shared with the private map.
        PreferenceUtil.putBoolean(PreferenceUtil.KEY_HIDE_RUN_TRACK, true);
        try {
            StandIn.pump(1000);
            StandIn.tap(find(R.id.btn_livechat));
            frames();
            assertTrue("the friend's line is not on the chat page", drawn(running.getView(), "跑得真快!"));
            String size = "-" + running.getResources().getConfiguration().screenWidthDp + "dp";
            StandIn.shot(running.getActivity(), "running-chat" + size);
            // the runner's own emotion comes back to the room under the code the runner picked
            StandIn.tap(running.getView().findViewById(R.id.btn_toggle_emotions));
            StandIn.tap(running.getView().findViewById(R.id.btn_emotion_3));
            StandIn.pump(3000);
            assertEquals("跑者表情3", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_emotion_name)).getText().toString());
            // back to the running page, as the main screen's back key does
            running.showRunningPage();
            frames();

            run.run(400, 3.0);
            StandIn.shot(running.getActivity(), "running-page" + size);
            StandIn.tap(control(R.id.btn_pause));
            Recording.idle(1);
            assertTrue(run.service.get().isPaused2());
            StandIn.shot(running.getActivity(), "running-paused" + size);
            StandIn.tap(control(R.id.btn_resume));
            Recording.idle(1);
            assertFalse(run.service.get().isPaused2());
            StandIn.tap(control(R.id.btn_pause));
            Recording.idle(1);
            assertTrue(run.service.get().isPaused2());
            // a short tap shows the tip and leaves the run going (frames held while it is read, as above)
            ShadowChoreographer.setPaused(true);
            StandIn.tap(control(R.id.btn_finish));
            assertTrue(drawn(running.getView(), "长按结束"));
            ShadowChoreographer.setPaused(false);
            Recording.idle(2);
            assertEquals(created.getActivityID(), MyApplication.getActivityId());

            longPress(control(R.id.btn_finish));
            Recording.idle(1);
            Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(AfterRunningShareActivity.class.getName(), share.getComponent().getClassName());
            assertTrue(share.getBooleanExtra("is_private", false));
            assertEquals(0L, MyApplication.getActivityId());

            // Quitting the share opens the run's detail, which shows the day the run started.
            Robolectric.buildActivity(AfterRunningShareActivity.class, share).setup().get().onBackPressed();
            View quit = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
            ((ViewGroup) ((ViewGroup) quit).getChildAt(0)).getChildAt(1).performClick();
            RunDetailActivity detail = Robolectric.buildActivity(RunDetailActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            Recording.idle(1);
            String start = ((TextView) detail.findViewById(R.id.tv_start_time)).getText().toString();
            assertTrue(start, start.startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
        } finally {
            PreferenceUtil.putBoolean(PreferenceUtil.KEY_HIDE_RUN_TRACK, false);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void finishOnAPhone() throws Exception {
        longPressOnFinishEndsTheRun();
    }

    @Test
    public void killedRunIsResumedFromItsStore() throws Exception {
        Runner.create();
        MyApplication.setActivityId(-System.currentTimeMillis());
        Activity first = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new Recording(first).run(400, 3.0);
        Recording run = resumeAfterTheProcessEnds();
        run.run(200, 3.0);
        // 1.2 km before the end of the process (the store holds all but its last seconds) and 0.6 km after it.
        assertEquals(1750f, run.service.get().stopActivity3().metrics.totalDistance, 150f);
    }

    /** A run whose data file is gone (only its recover note is left) goes on afresh when resumed: the running screen's time moves. */
    @Test
    public void resumedRunWithoutItsDataStartsAfresh() throws Exception {
        Runner.create();
        long start = System.currentTimeMillis();
        MyApplication.setActivityId(-start);
        // What the recorder notes while a run goes on, without the run's data file.
        RecoverActivityStore.saveRecoverInfo(start, 0, 0, 0, 0f);
        Recording run = resumeAfterTheProcessEnds();
        run.run(60, 3.0);
        assertTrue("the resumed run's time stands still", run.service.get().getTotalDuration2() >= 60);
        assertEquals("01:0", ((TextView) find(R.id.tv_duration_or_distance)).getText().toString().substring(0, 4));
        // stopped, it is the runner's offline run under its own id, not a run filed under a server id
        assertEquals(-start, run.service.get().stopActivity3().activityID);
    }

    /** The system ends the process (the recorder's memory is gone, its store stays); the run's notification then opens the main screen, and its continue button is touched. */
    private Recording resumeAfterTheProcessEnds() throws Exception {
        java.lang.reflect.Field recorder = GPSUtil.class.getDeclaredField("sInstance");
        recorder.setAccessible(true);
        recorder.set(null, null);

        Recording run = new Recording();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("INTENT_RECOVER", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            running = f instanceof RunningFragment ? (RunningFragment) f : running;
        }
        StandIn.tap(find(R.id.ttv_continue_running));
        Recording.idle(2);
        return run;
    }

    /** The phone's accelerometer for a second: four steps (a jolt up and down each), or standing still. */
    private static void accelerometer(Sensor sensor, boolean stepping) throws InterruptedException {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < 4; i++) {
            for (float z : stepping ? new float[]{14.8f, 4.8f} : new float[]{9.8f, 9.8f}) {
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                        .setValues(new float[]{0f, 0f, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            }
            // The step detector's own thread takes the samples, then a quarter second passes.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    @Test
    public void standingStillPausesTheRun() throws Exception {
        Runner.create();
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        Recording run = start();
        // With the screen off the phone shows that its sensors still report: steps count from then on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        for (int s = 0; s < 10; s++) {
            accelerometer(sensor, true);
        }
        assertFalse(run.service.get().isPaused2());
        for (int s = 0; s < 10; s++) {
            accelerometer(sensor, false);
        }
        assertTrue("the run goes on while the runner stands still", run.service.get().isPaused2());
        assertTrue(control(R.id.btn_resume).isShown());
    }

    @Test
    public void screenOffShowsTheLockScreenPageWhichLeadsBackToTheApp() throws Exception {
        Runner.create();
        start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start opened
        }
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Recording.idle(1);
        Intent page = shadowOf(app).getNextStartedActivity();
        while (page != null && !TestActivity.class.getName().equals(page.getComponent().getClassName())) {
            page = shadowOf(app).getNextStartedActivity();
        }
        assertTrue("no lock-screen page", page != null);

        TestActivity lockPage = Robolectric.buildActivity(TestActivity.class, page).setup().get();
        assertTrue((lockPage.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        long t = SystemClock.uptimeMillis();
        lockPage.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(SplashActivity.class.getName(), shadowOf(lockPage).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lockPage.isFinishing());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Recording.idle(2);
    }
}
