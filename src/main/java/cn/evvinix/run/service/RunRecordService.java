/*
 * Keeps a workout recording running as a foreground service. onStartCommand gets the GPSUtil
 * singleton, makes this service its LocationDelegate, resumes the activity whose id MyApplication
 * holds, and shows an ongoing notification. Location, pause, resume and tick callbacks go on to
 * whichever delegate setDelegate2 last stored; onTick also redraws the notification and saves the
 * tick time in preferences. onCreate registers screen and battery broadcasts, starts a looping
 * media player and a one-minute alarm, and onDestroy undoes each of these. On screen-off the
 * service launches TestActivity, re-registers the step listener and swaps its wake lock; on
 * screen-on it cancels those loops. The public getters forward to gpsUtil, so they need
 * onStartCommand to have run first.
 */
package cn.evvinix.run.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.main.ui.TestActivity;
import cn.evvinix.run.app.run.model.DistanceTracker;
import cn.evvinix.run.app.run.ui.PrepareRunActivity;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.GPSUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.StepDetectUtil;
import cn.evvinix.run.utils.TimeHelper;
import cn.evvinix.run.utils.FormatUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * GPSUtil reports to this class as its LocationDelegate. Each callback is passed on only while
 * delegate is non-null, so events that come before setDelegate2 or after stopActivity3 are
 * dropped.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class RunRecordService extends Service implements GPSUtil.LocationDelegate {
    // Static handle to the live service, set in onCreate and cleared in onDestroy.
    public static RunRecordService instance;
    private GPSUtil gpsUtil;
    // The single downstream listener. It is null until setDelegate2 runs and null again after
    // stopActivity3.
    private GPSUtil.LocationDelegate delegate;

    // The activity the notification opens. onStartCommand picks it, and onTick reuses it when it
    // redraws the notification.
    private Intent serviceIntent;
    // True after an ACTION_SCREEN_OFF broadcast and false after ACTION_SCREEN_ON.
    private boolean screenOff;
    private LocalBinder binder;
    // Message codes: 0 shows the home screen, then TestActivity, and posts itself again 8 s later,
    // so it repeats until the queue is cleared. 1 cancels everything queued, including that loop,
    // and after one second runs home plus TestActivity once. 2 starts TestActivity and starts the
    // 0 loop 8 s later.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Clearing the queue first keeps only one copy of the 8-second loop queued.
                handler.removeCallbacksAndMessages(null);

                try {
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.addCategory(Intent.CATEGORY_HOME);
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    RunRecordService.this.startActivity(home);
                } catch (Exception e) {
                }
                startTestActivity();
                handler.sendEmptyMessageDelayed(0, 8000);
            } else if (msg.what == 1) {
                // Stops the message-0 loop and any pending message 2 before the one-off run is
                // scheduled.
                removeCallbacksAndMessages(null);

                LogUtil2.debug("RunRecordService", "app is running");
                postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Intent home = new Intent(Intent.ACTION_MAIN);
                            home.addCategory(Intent.CATEGORY_HOME);
                            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            RunRecordService.this.startActivity(home);
                        } catch (Exception e) {
                        }
                        startTestActivity();

                        // Clears anything queued during the one-second delay, so nothing else runs
                        // after this pass.
                        removeCallbacksAndMessages(null);
                    }
                }, 1000);
            } else if (msg.what == 2) {

                startTestActivity();
                handler.sendEmptyMessageDelayed(0, 8000);
            }
        }
    };
    private LoopPlayer loopPlayer;

    // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK. Any exception is
    // ignored, so the handler steps that call this keep going.
    private void startTestActivity() {
        try {
            LogUtil2.debug("RunRecordService", "startTestActivity");
            Intent intent = new Intent(RunRecordService.this, TestActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Partial wake lock taken 5 s after each screen-off. It is replaced on every screen-off and
    // released in onDestroy.
    private PowerManager.WakeLock wakeLock;
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        // Last battery percent that was reported. Starting at -1 makes sure the first battery
        // broadcast is reported.
        private int lastBatteryLevel = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                LogUtil2.debug("RunRecordService", "screen off");
                screenOff = true;

                // Code 1 is sent here on screen-off and code 2 below on screen-on.
                AnalyticsReporter.reportShortOp212((short) 1);

                startTestActivity();


                // Message 2 fires after 8 s and starts the repeating loop, unless a screen-on
                // message 1 clears the queue first.
                handler.sendEmptyMessageDelayed(2, 8000);


                // After 5 s, re-registers the step detector listener and swaps the wake lock. The
                // old lock is released before the new one is taken, so this path holds at most one
                // lock.
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                StepDetectUtil.getInstance().unregisterListener2();
                                StepDetectUtil.getInstance().registerListener();

                                if (wakeLock != null && wakeLock.isHeld()) {
                                    wakeLock.release();
                                }
                                acquireWakeLock();
                            }
                        }, 1000 * 5);


                ImageLoader.getInstance().clearMemoryCache();

            } else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra("level", 0);

                // Turns the raw level into a percent. For example, level 45 with scale 50 gives
                // 45*100/50 = 90, and level 1 with scale 3 gives 33 because of integer division. A
                // missing scale defaults to 100.
                short batteryLevel = (short) (level * 100 / intent.getIntExtra("scale", 100));
                // Battery broadcasts repeat often, so only changes in the percent are reported and
                // logged.
                if (lastBatteryLevel != batteryLevel) {
                    lastBatteryLevel = batteryLevel;
                    AnalyticsReporter.reportShortOp208(batteryLevel);
                    if (LogUtil2.isDebugEnabled())
                        LogUtil2.debug("RunRecordService", String.format("battery changed [%s%%]", batteryLevel));
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                LogUtil2.debug("RunRecordService", "screen on");
                // Message 1 cancels the screen-off work queued on this handler.
                handler.sendEmptyMessage(1);
                screenOff = false;

                AnalyticsReporter.reportShortOp212((short) 2);

            }
        }
    };

    // Each call makes a new partial wake lock that keeps the CPU running while the screen is off.
    // The field is overwritten, so the caller must release any earlier lock first, as the
    // screen-off path does.
    private void acquireWakeLock() {
        //取得电源管理对象
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        //取得WakeLock实例
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RunRecordService");
        wakeLock.acquire();
    }

    // Schedules an RTC_WAKEUP broadcast to AlarmReceiver that fires now and then every 60 s.
    // Request code 0 and the extra-less intent must match cancelAlarm for the cancel to find it.
    private void startAlarm() {
        LogUtil2.debug("RunRecordService", "startAlarm");
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60 * 1000, pendingIntent);
    }

    // Cancels by building a PendingIntent equal to the one in startAlarm: same component, request
    // code 0, no flags.
    private void cancelAlarm() {
        LogUtil2.debug("RunRecordService", "cancelAlarm");
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        alarmManager.cancel(pendingIntent);
    }

    // Only logs each alarm delivery.
    private class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //处理Alarm事件
            LogUtil2.debug("RunRecordService", "alarm receiver");
        }
    }

    // Wraps one MediaPlayer that loops R.raw.voice. init3 must run before start7, which does
    // nothing while player is null, and after stop2 init3 must run again.
    private class LoopPlayer {

        private MediaPlayer player;
        /**
         * Guards start7 so that calling it again while the player runs does not restart it.
         */
        private boolean playing = false;
        private Context context;

        public LoopPlayer(Context context) {
            this.context = context;
        }

        /**
         * If start throws, resets the player and tries once more. If that also fails, playing
         * stays false.
         */
        private void start7() {
            LogUtil2.debug("LoopPlayer", "start()");
            if (player != null) {
                if (!playing) {
                    try {
                        player.start();
                        playing = true;
                    } catch (Throwable e) {
                        LogUtil2.debug("LoopPlayer", "IllegalStateException");
                        try {
                            player.reset();
                            player.start();
                            playing = true;
                        } catch (Throwable ex) {
                        }
                    }
                }
            }
        }

        private void stop2() {
            LogUtil2.debug("LoopPlayer", "stop()");
            // The player is stopped, released and nulled, so it cannot be started again without
            // init3.
            playing = false;
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        }

        public void init3() {
            if (context != null) {
                LogUtil2.debug("LoopPlayer", "init()");
                player = MediaPlayer.create(context, R.raw.voice);
                // Because the player loops, the track restarts by itself, and onCompletion is not
                // expected during normal play.
                player.setLooping(true);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer arg0) {
                        LogUtil2.debug("LoopPlayer", "onCompletion");

                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        LogUtil2.debug("LoopPlayer", "onError " + what);
                        // Returning false makes MediaPlayer call the completion listener after an
                        // error.
                        return false;
                    }
                });
            }
        }

    }

    private BroadcastReceiver alarmReceiver = new AlarmReceiver();

    // Built once and reused, so each showNotification call only updates the three text views.
    private RemoteViews remoteViews;
    private android.app.Notification notification;
    // Counts onTick calls. The notification is redrawn on ticks 0, 5, 10 and so on.
    private long elapsedTicks;

    public void pauseRun() {
        gpsUtil.pauseManually();
    }

    public void updateTrainingStatus(int status) {
        gpsUtil.updateTrainingResultStatus(status);
    }

    // Builds the ongoing custom notification that opens intent when tapped, and calls
    // startForeground with id 255 each time. Reusing the id replaces the notification instead of
    // adding a new one. FLAG_UPDATE_CURRENT with request code 0 makes the newest intent's extras
    // apply.
    public void showNotification(Intent intent, String duration, String speed, String distance) {
        if (remoteViews == null) {
            remoteViews = new RemoteViews(getPackageName(), R.layout.customnotification);
        }
        remoteViews.setTextViewText(R.id.tv_remote_duration, duration);
        remoteViews.setTextViewText(R.id.tv_remote_speed, speed);
        // For example, "3.25" is shown as "3.25 km".
        remoteViews.setTextViewText(R.id.tv_remote_distance, String.format("%s km", distance));

        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setContent(remoteViews);
        // Visibility 1 is VISIBILITY_PUBLIC, which shows the full content on the lock screen. The
        // setting exists from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setVisibility(1);
        }
        notification = builder.build();


        // FLAG_ONGOING_EVENT stops the user from swiping the notification away.
        notification.flags |= android.app.Notification.FLAG_ONGOING_EVENT;
        startForeground(255, notification);
    }

    @Override
    public void onLocationUpdated(Location loc) {
        if (delegate != null) {
            delegate.onLocationUpdated(loc);
        }
    }

    // Replaces the single listener; it does not add a second one.
    public void setDelegate2(GPSUtil.LocationDelegate delegate) {
        this.delegate = delegate;
    }

    public void setTrainingInfo2(String planResult, int status) {

        gpsUtil.setTrainingInfo(planResult, status);
    }

    @Override
    public void onPaused() {
        if (delegate != null) {
            delegate.onPaused();
        }
    }

    @Override
    public void onResumed() {
        if (delegate != null) {
            delegate.onResumed();
        }
    }

    // GPSUtil calls this on every tick. On every fifth tick the notification is redrawn, showing
    // average speed while paused and current speed while moving. The tick then goes on to the
    // delegate, and the wall-clock time is saved under KEY_LAST_TICK_TIME. The recovery path in
    // onStartCommand reports that saved time.
    @Override
    public void onTick() {
        LogUtil2.debug("RunRecordService", "timerTick() called with: ");
        if (elapsedTicks % 5 == 0) {
            String speed;
            if (isPaused2()) {
                speed = getAverageSpeed2();
            } else {
                speed = getCurrentSpeed2();
            }
            showNotification(serviceIntent,
                    TimeHelper.formatDurationPadded(getTotalDuration2()),
                    speed,
                    FormatUtils.formatFloat(getTotalDistance2()));
        }
        // The counter is raised after the check, so the first tick (0) also redraws the
        // notification.
        ++elapsedTicks;
        if (delegate != null) {
            delegate.onTick();
        }

        long nowTime = System.currentTimeMillis();
        //记录时间 防止server被杀时无法取到运动信息
        PreferenceUtil.putLong(PreferenceUtil.KEY_LAST_TICK_TIME, nowTime);
    }

    // Clears the delegate before stopping, so the old listener gets no more callbacks. Returns
    // GPSUtil's summary of the finished activity.
    public ActivityDetailBean stopActivity3() {
        delegate = null;
        return gpsUtil.stopActivity();
    }

    public void resumeRun() {
        gpsUtil.resumeManually();
    }


    // This getter and the ones below only forward to gpsUtil, which is null until onStartCommand
    // has run.
    public boolean isActivityValid() {
        return gpsUtil.curActivityValid();
    }

    public int getTotalDuration2() {
        return gpsUtil.getTotalDuration();
    }

    public float getTotalDistance2() {
        return gpsUtil.getTotalDistance();
    }

    public boolean isPaused2() {
        return gpsUtil.isPaused();

    }

    public String getAverageSpeed2() {
        return gpsUtil.getAverageSpeed();
    }

    public String getCurrentSpeed2() {
        return gpsUtil.getCurrentSpeed();
    }

    public DistanceTracker getNowLocation2() {
        return gpsUtil.getNowLocation();
    }

    public boolean hasGps2() {
        return gpsUtil.hasGps();
    }

    public double getGpsAccuracy() {
        return gpsUtil.getGPSAccuracy();
    }

    // Returns the LocalBinder made in onCreate, so in-process clients can call getService and then
    // the public methods directly.
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil2.debug("RunRecordService", "onBind");
        return binder;
    }

    // Sets up the receivers, binder, looping player and alarm. Tracking itself starts only in
    // onStartCommand.
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LogUtil2.debug("RunRecordService", "onCreate");

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.setPriority(1000);
        registerReceiver(screenReceiver, filter);

        IntentFilter alarmfilter = new IntentFilter();
        registerReceiver(alarmReceiver,filter);

        binder = new LocalBinder();
        loopPlayer = new LoopPlayer(this);
        loopPlayer.init3();
        loopPlayer.start7();

        startAlarm();
    }

    public class LocalBinder extends Binder {
        public RunRecordService getService() {
            return RunRecordService.this;
        }
    }

    // Undoes the setup: releases the wake lock, unregisters the receivers, then clears and nulls
    // the handler so the queued loops stop, stops the player and cancels the alarm.
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil2.debug("RunRecordService", "onDestroy");
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (screenReceiver != null) {
            try {
                unregisterReceiver(screenReceiver);
                unregisterReceiver(alarmReceiver);
            } catch (Exception e) {
            }
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (loopPlayer != null) {
            loopPlayer.stop2();
        }

        cancelAlarm();
        instance = null;

    }

    // A null intent means the system recreated the sticky service, so the run is resumed as a
    // recovery: a preference flag is set and the last tick time is reported. INTENT_PREPARE_RUN
    // only shows a notification that opens PrepareRunActivity and leaves GPS alone. Any other
    // intent starts tracking. Both tracking paths show a zeroed notification and resume the
    // activity id from MyApplication.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil2.debug("RunRecordService", "onStartCommand ");
        LogUtil2.debug("RunRecordService", "startId = " + startId);


        LogUtil2.debug("RunRecordService", "intent == null " + (intent == null));
        LogUtil2.debug("RunRecordService", "has run flag "  + (intent != null && intent.hasExtra("INTENT_START_RUN")));
        final long activityid = MyApplication.getActivityId();
        LogUtil2.debug("RunRecordService", "activityId = " + activityid);

        if (intent == null) { // 恢复
            LogUtil2.debug("RunRecordService", "recover");
            if (gpsUtil == null) {
                // In recovery the delegate is set even when gpsUtil already exists. In the start
                // path it is set only when gpsUtil is first created.
                gpsUtil = GPSUtil.getInstance();
            }
            gpsUtil.setDelegate(this);

            AnalyticsReporter.reportLongOp206((short) 2, PreferenceUtil.getLong(PreferenceUtil.KEY_LAST_TICK_TIME));

            // Records that this run was resumed after a system restart.
            PreferenceUtil.putBoolean("KEY_IS_RECOVER_BY_SYSTEM", true);

            serviceIntent = new Intent(getApplicationContext(), MainActivity.class);
            serviceIntent.putExtra("INTENT_RECOVER", true);
            showNotification(serviceIntent, "00:00:00", "0'00\"", "0.00");

            serviceIntent.putExtra("INTENT_RECOVER", true);
            try {
                // Errors are only logged, so the service still returns START_STICKY and keeps its
                // notification.
                gpsUtil.startActivityWithIDFromServer(activityid);
            } catch (Throwable e) {
                //错误监控
                LogUtil2.error("RunRecordService", "startActivityWithIDFromServer", e);
            }
        } else {

            if (intent.hasExtra("INTENT_PREPARE_RUN")) {
                serviceIntent = new Intent(getApplicationContext(), PrepareRunActivity.class);

                showNotification(serviceIntent, "00:00:00", "0'00\"", "0.00");
            } else { // 正常启动运动
                LogUtil2.debug("RunRecordService", "start running");
                if (gpsUtil == null) {
                    gpsUtil = GPSUtil.getInstance();
                    gpsUtil.setDelegate(this);
                }

                serviceIntent = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one
                // when the notification is tapped.
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                serviceIntent.putExtra("INTENT_RECOVER", true);
                showNotification(serviceIntent, "00:00:00", "0'00\"", "0.00");


                try {
                    gpsUtil.startActivityWithIDFromServer(activityid);
                } catch (Throwable e) {
                    //错误监控
                    LogUtil2.error("RunRecordService", "startActivityWithIDFromServer", e);
                }
            }
        }
        // START_STICKY makes the system recreate the service after it is killed and call this
        // method with a null intent.
        return START_STICKY;
    }

    // When the app's task is removed, the service sends itself a plain start command. Because that
    // intent is non-null and has no INTENT_PREPARE_RUN, onStartCommand takes the start-running
    // path.
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        LogUtil2.debug("RunRecordService", "onTaskRemoved");
        startService(new Intent(RunRecordService.this, RunRecordService.class));
    }

    public int getCurrentHeartRate() {
        return gpsUtil.getCurrentHeartrate();
    }

    // The step count comes from the StepDetectUtil singleton, not from gpsUtil, so it works before
    // onStartCommand has run.
    public int getStepCount() {
        return StepDetectUtil.getInstance().getSelfSteps();
    }

}
