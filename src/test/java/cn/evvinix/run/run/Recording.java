package cn.evvinix.run.run;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.evvinix.run.R;
import cn.evvinix.run.app.run.presenter.RunningPresenterImpl;
import cn.evvinix.run.app.run.view.RunControlView;
import cn.evvinix.run.service.RunRecordService;
import cn.evvinix.run.utils.AudioUtil;
import cn.evvinix.run.utils.TimeHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the run recorder as the running screen starts it (RunningPresenterImpl.startLocating
 * starts RunRecordService, bindRunService binds it), fed with GPS fixes through Android's
 * LocationManager.
 */
final class Recording {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<RunRecordService> service;
    final RunningPresenterImpl presenter;
    final List<DataSource> clips;
    /** Where the runner is: a later recording goes on from where the last one stopped. */
    private static double lat = 39.9;
    private final double lng = 116.4;

    Recording(Context host) {
        Runner.freshPreferences();
        clips = listenToClips();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        presenter = new RunningPresenterImpl(new QuietControls(), "RunTest", 0);
        presenter.onCreate2(null);
        presenter.startLocating(host);
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(RunRecordService.class, started).create()
                .startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(host, RunRecordService.class),
                new ComponentName(app, RunRecordService.class), service.get().onBind(started));
        presenter.bindRunService(host);
        idle(1);
    }

    /**
     * The recorder for the running screen's own presenter (RunningFragment starts and binds it):
     * started as the presenter starts it, its binder handed to whoever binds it.
     */
    Recording() {
        Runner.freshPreferences();
        clips = listenToClips();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        presenter = null;
        Intent start = new Intent(app, RunRecordService.class).putExtra("INTENT_START_RUN", true);
        service = Robolectric.buildService(RunRecordService.class, start).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RunRecordService.class),
                new ComponentName(app, RunRecordService.class), service.get().onBind(start));
    }

    /** Runs north at the given speed for the given seconds, one fix a second. */
    void run(int seconds, double metersPerSecond) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int s = 0; s < seconds; s++) {
            idle(1);
            lat += metersPerSecond / 111000.0;
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            fix.setAccuracy(5f);
            fix.setSpeed((float) metersPerSecond);
            fix.setAltitude(50);
            fix.setTime(TimeHelper.currentMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
        }
        idle(1);
    }

    /**
     * Every voice prompt played from now on (R.raw clips) opens as a silent second and is kept in
     * the list; the run service's looping keep-alive sound as a silent hour. Prompts an earlier
     * test left playing end with its looper, so the prompter starts afresh.
     */
    static List<DataSource> listenToClips() {
        List<DataSource> clips = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            clips.add(source);
            return new ShadowMediaPlayer.MediaInfo(source.equals(clip(R.raw.voice)) ? 3600000 : 1000, 0);
        });
        try {
            java.lang.reflect.Field prompter = AudioUtil.class.getDeclaredField("instance");
            prompter.setAccessible(true);
            prompter.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return clips;
    }

    /** The data source a voice prompt of this R.raw clip opens. */
    static DataSource clip(int rawId) {
        return DataSource.toDataSource("android.resource://cn.evvinix.run/" + rawId);
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The running screen's controls, which these tests do not look at. */
    static class QuietControls implements RunControlView {
        public void refreshData() {}
        public void onRetry() {}
        public void setRunTime(int current, int total) {}
        public void setToggleState(String text, boolean enabled) {}
        public void setSplits(long[] splits) {}
        public void setHeartRate(int bpm) {}
        public void setPace(String pace) {}
        public void setCalories(int value) {}
        public void setDistance(String distance) {}
        public void showDistanceText(String distanceText) {}
        public void showDurationText(String durationText) {}
        public void showPaceText(String paceText) {}
        public void showCaloriesText(String caloriesText) {}
        public void showHeartRateText(String heartRateText) {}
        public void pauseRun() {}
        public void resumeRun() {}
        public void stopRun() {}
    }
}
