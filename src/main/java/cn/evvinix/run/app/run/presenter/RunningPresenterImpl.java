/*
 * Connects the running screen to RunRecordService. startLocating starts the service and
 * bindRunService binds it; onServiceConnected then stores the service object, and the nested
 * connection's location, pause, resume and tick callbacks push figures into RunControlView. Each
 * tick copies duration and distance into fields that the voice announcer, gear updates and finish
 * logic read later. runType 1 adds training sections, voice reminders and completion checks, all
 * prepared by initTrainingMode. finishRun confirms with the user where needed, then stopRecording
 * ends the service and either saves and shares the run or reports an empty one.
 */
package cn.evvinix.run.app.run.presenter;

import rx.functions.Action1;
import de.greenrobot.event.EventBus;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;


import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.record.biz.ActivityBiz;
import cn.evvinix.run.app.record.cache.RecordListCache;
import cn.evvinix.run.app.run.biz.GpsManager;
import cn.evvinix.run.app.run.biz.TrainingVoiceReminder;
import cn.evvinix.run.app.run.cache.ActivitySummaryCache;
import cn.evvinix.run.app.run.event.MapPointEvent;
import cn.evvinix.run.app.run.event.RunDataEvent;
import cn.evvinix.run.app.run.event.RunStopEvent;
import cn.evvinix.run.app.run.view.RunControlView;
import cn.evvinix.run.app.run.ui.AfterRunningShareActivity;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.customviews.CustomAlertDialog;
import cn.evvinix.run.gear.GearUtil;
import cn.evvinix.run.gear.event.GearConnectEvent;
import cn.evvinix.run.heartrate.model.ConnectionEvent;
import cn.evvinix.run.heartrate.model.HeartRate;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ActivityOutline;
import cn.evvinix.run.message.ActivitySummery;
import cn.evvinix.run.message.ExerciseInfoBean;
import cn.evvinix.run.message.SectionInfoBean;
import cn.evvinix.run.message.StopActivityRequest;
import cn.evvinix.run.message.StopActivityResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.service.RunRecordService;
import cn.evvinix.run.utils.AudioUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.GPSUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.NetworkUtils;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.TimeHelper;

import com.amap.api.maps.model.LatLng;

import rx.Observable;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * RunningPresenterImpl连接了跑步界面与RunRecordService
 * 更新UI以及向Service发送UI操作事件
 */

public class RunningPresenterImpl extends BasePresenter<RunControlView> implements RunningPresenter {

    private static final String TAG = "RunningPresenterImpl";

    /**
     * Voice reminder for training runs; it is created only when runType is 1, and only the
     * training branch of onTick uses it.
     */
    private TrainingVoiceReminder trainingRecorder;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set while a spoken progress report is in its 10-second quiet period, so onRunAreaClicked
     * ignores repeat clicks.
     */
    private boolean reportPending;
    private boolean sectionChanged;

    /**
     * Last heart rate received; -1 means no strap is connected, and onTick only speaks heart rate
     * when this is above 0.
     */
    private int heartRate = -1;
    /**
     * duration and distance are copied from the service on each running tick, so between ticks
     * they hold the last shown values.
     */
    private int duration = 0;
    private float distance = 0f;

    /**
     * Index of the section whose label is on screen; onTick compares it with the computed section
     * to detect when a new section starts.
     */
    private int lastSectionIndex;
    private RunServiceConnection serviceConnection;
    /**
     * Set only in onServiceConnected, so methods that call it directly (finishRun, pauseRun,
     * resumeRun, onRunAreaClicked) need the service to be bound and connected first.
     */
    private RunRecordService runRecordService;
    private ActivityDetailBean activityDetail;
    /**
     * Exercise plan loaded by initTrainingMode; its total duration and sections drive the training
     * branch of onTick, which reads it without a null check.
     */
    private ExerciseInfoBean activitySummary;
    private List<SectionInfoBean> sections;
    private int sectionProgress;
    /**
     * Returned by getClassName and used as the tag of the stop-request callback.
     */
    private String runTag;
    /**
     * 0 is a free run and 1 a training run; other values take the training branch in onTick but
     * skip the training-only setup.
     */
    private int runType;

    /**
     * Stops onTick from marking the training complete again on later ticks once the goal was
     * reached.
     */
    private boolean trainingCompleted = false;


    public RunningPresenterImpl(RunControlView view, String runTag, int runType) {
        super(view);
        Log.d("RunningPresenterImpl", "RunningPresenterImpl() called with:  runType = [" + runType + "]");
        this.runTag = runTag;
        this.runType = runType;
        // Training runs create the reminder here from the stored exercise and flag the application
        // as ready; finishRun clears that flag.
        if (this.runType == 1) {
            this.trainingRecorder = new TrainingVoiceReminder(TrainingBiz.getExerciseInfo2());//用这个来做声音提醒
            MyApplication.getInstance().setReady(true);
        }
        if (GearUtil.isServiceConnected()) GearUtil.sendActivityStarted();
    }

    /**
     * Starts RunRecordService with the INTENT_START_RUN extra. Under Android's rules a started
     * service keeps running after unbinding until stopService, so this is paired with
     * bindRunService for access and with stopRecordService at the end.
     */
    public void startLocating(Context context) {
        LogUtil2.debug("RunningPresenterImpl", "startRunRecorder");
        Intent intent = new Intent(context, RunRecordService.class);
        intent.putExtra("INTENT_START_RUN", true);
        context.startService(intent);
    }

    public void finishRun(final Context context, boolean sendRequest) {
        MyApplication.getInstance().setReady(false);
        // Case choice: an invalid run with sendRequest asks before discarding it. An invalid run
        // without sendRequest falls to the else branch with isValid false, so it is stopped
        // without upload. A training run shorter than the exercise asks "keep going or give up"
        // first.
        final boolean isValid = runRecordService.isActivityValid();//是否有效
        if (!isValid && sendRequest) {
            new AlertDialog.Builder(context)
                    .setMessage("无效的跑步数据，将不会被保存")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopRecording(context, false);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setCancelable(false)
                    .create()
                    .show();
        } else {
            if (runType == 1 && !TrainingBiz.isExerciseCompleted2(duration)) {
                new CustomAlertDialog.Builder((Activity) context)
                        .setTitle("坚持才会创造奇迹")
                        .setIcon(R.drawable.img_alert_dialog_top_2)
                        .setPositiveButton("咬牙坚持",null)
                        .setNegativeButton("放弃", new CustomAlertDialog.DialogListeners.OnButtonClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int which) {
                                stopRecording(context, isValid);
                            }
                        })
                        .create()
                        .show();
            }else {
                stopRecording(context, isValid);
            }

        }
        // These two steps run as soon as a dialog is shown, without waiting for the user's answer.
        if (GearUtil.isServiceConnected()) GearUtil.sendActivityFinished();
        PreferenceUtil.removeKey("KEY_IS_PAUSED_WHEN_KILLED");
    }

    private void stopRecording(Context context, boolean upload) {
        // Unsubscribes before stopping so no further heart-rate or gear events reach the presenter
        // while the service shuts down.
        EventBus.getDefault().unregister(this);
        releaseWakeLock();
        // The completed training status is sent while the service is still bound, before
        // stopActivity3 ends the activity.
        if (upload && runType == 1 && TrainingBiz.isExerciseCompleted2(duration)) {
            runRecordService.updateTrainingStatus(1);
        }
        // A failure in stopActivity3 is only logged, so unbinding and stopping the service still
        // happen and activityDetail keeps its earlier value.
        try {
            activityDetail = runRecordService.stopActivity3();
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug(TAG, "[ActivityDetailBean] = " + ((activityDetail == null) ?
                        "null" : activityDetail.toString()));
                if (activityDetail != null) {
                    LogUtil2.debug(TAG, "[activity id] = " + activityDetail.activityID);
                }
            }
        } catch (Throwable e) {
            if (LogUtil2.isErrorEnabled()) {
                LogUtil2.error(TAG, "stop activity error", e);
            }
        }
        // The service object is taken before unbinding and stopping, because runRecordService is
        // not usable for a new stop call afterwards.
        unbindRunService(context);
        stopRecordService(context);
        if (upload) {
            // Training progress records this activity's ID only when the exercise was completed;
            // otherwise it records 0.
            if (runType == 1) {
                if (TrainingBiz.isExerciseCompleted2(duration)) {
                    TrainingBiz.updateTrainingProgramInfo2(activityDetail.activityID);//本次活动ID
                } else {
                    TrainingBiz.updateTrainingProgramInfo2(0);
                }
            }
            LogUtil2.debug(TAG, " activityId = " + MyApplication.getActivityId() + " isNetAvailable = " + NetworkUtils.isNetworkAvailable());
            // Routing by the global activity ID. For example, -1 saves the run locally, posts it
            // and updates the summary. 5 with network only posts RunDataEvent. 5 without network
            // does both. 0 with network does neither.
            if (MyApplication.getActivityId() < 0 || !NetworkUtils.isNetworkAvailable()) {
                LogUtil2.debug(TAG, "无网的跑步");
                ActivityOutline runBean = buildActivityOutlineBean(activityDetail);
                saveActivityOutlineBean(runBean);//保存记录
                EventBus.getDefault().post(runBean);
                updateSummaryInfo(activityDetail);
            }
            if (MyApplication.getActivityId() > 0) {
                EventBus.getDefault().post(new RunDataEvent(MyApplication.getLivingId(), distance, duration));
            }
            // Opens the share screen; shareAfterRunning also clears the global IDs, so this comes
            // after the checks above that read them.
            shareAfterRunning(context);
        } else {
            if (runType == 1) {
                TrainingBiz.updateTrainingProgramInfo2(0);
            }
            // Discarded run: the empty stop request is built from the living ID before the global
            // IDs are reset below.
            uploadEmptyRun();
            LogUtil2.debug(TAG, "无效的活动");
            MyApplication.setLivingId("");
            MyApplication.setActivityId(0);
            MyApplication.setStoredLivingId("");
            EventBus.getDefault().post(new RunStopEvent(false));
        }
        // Runs on both paths; it clears stored title and description text.
        clearCreateSessionCache();
        AnalyticsReporter.reportShortOp201((short) 6);
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);
        // Subscribes to heart-rate, connection and gear events; onDestroy2 and stopRecording
        // unsubscribe.
        EventBus.getDefault().register(this);
    }

    public void stopRecordService(Context context) {
        context.stopService(new Intent(context, RunRecordService.class));
    }

    public void bindRunService(Context context) {
        this.serviceConnection = new RunServiceConnection();
        LogUtil2.debug(TAG, "bind service");
        context.bindService(new Intent(context, RunRecordService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Requires bindRunService to have run, since serviceConnection is created there. The connected
     * flag prevents unbinding twice when both stopRecording and other callers reach this.
     */
    public void unbindRunService(Context context) {
        if (serviceConnection.getConnected()) {
            context.unbindService(serviceConnection);
            serviceConnection.connected = false;
        }
    }
    @Override
    public void onDestroy2() {
        super.onDestroy2();
        EventBus.getDefault().unregister(this);
        releaseWakeLock();
    }

    @Override
    public String getClassName() {
        return runTag;
    }

    /**
     * Records the paused state in preferences; finishRun removes the key when the run ends.
     */
    public void pauseRun() {
        LogUtil2.debug(TAG, "pauseManually");
        runRecordService.pauseRun();
        PreferenceUtil.putBoolean("KEY_IS_PAUSED_WHEN_KILLED", true);
        if (GearUtil.isServiceConnected()) GearUtil.sendActivityPause();
    }

    public void resumeRun() {
        runRecordService.resumeRun();
        PreferenceUtil.putBoolean("KEY_IS_PAUSED_WHEN_KILLED", false);
        if (GearUtil.isServiceConnected()) GearUtil.sendActivityResume();
    }

    /**
     * 语音播报当前进度，10秒内不重复播报
     */
    public void onRunAreaClicked() {
        // Example: a click at 0 s announces, a click at 4 s is ignored, and a click at 11 s
        // announces again once the timer has cleared the flag.
        if (reportPending) return;
        reportPending = true;
        // Converts the stored distance by dividing by 1000, e.g. 2500 becomes 2.5.
        float km = distance / 1000f;
        AudioUtil.getInstance().announceProgress(km, duration, runRecordService.getCurrentHeartRate());
        Observable.timer(10L, TimeUnit.SECONDS).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                reportPending = false;
            }
        });
    }

    /**
     * When a gear reconnects mid-run, resends its state: a pause plus the average speed if the run
     * is paused, otherwise a start plus the current speed, followed by distance, GPS speed (0 with
     * no fix), duration and steps.
     */
    public void onEvent(GearConnectEvent gearConnectEvent) {
        LogUtil2.debug("RunningPresenterImpl", "onEvent() called with: gearConnectEvent = [" + gearConnectEvent.isConnected + "]");
        if (gearConnectEvent.isConnected && runRecordService != null && serviceConnection != null && serviceConnection.getConnected()) {
            String paceString;
            if (runRecordService.isPaused2()) {
                GearUtil.sendActivityPause();
                paceString = runRecordService.getAverageSpeed2();
            } else {
                GearUtil.sendActivityStarted();
                paceString = runRecordService.getCurrentSpeed2();
            }
            GearUtil.sendRunningData(distance, runRecordService.getNowLocation2() != null ?
                            runRecordService.getNowLocation2().getSpeed() : 0.0F
                    , duration, runRecordService.getStepCount(), paceString);
        }
    }

    public void onEventMainThread(ConnectionEvent event) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "onEventMainThread() ConnectionStateChangeEvent.isConnected = "
                    + event.connected);
        }
        // On disconnect the text shows "-" and heartRate returns to -1, so onTick stops speaking
        // heart rate.
        if (!event.connected) {
            view.showHeartRateText("-");
            heartRate = -1;
        }
    }

    public void onEventMainThread(HeartRate event) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "onEventMainThread() heartrate = " + event.getRate());
        }
        // Stored so the training voice reminder can speak it every 60 ticks.
        heartRate = event.getRate();
        view.showHeartRateText(String.format(Locale.getDefault(), "%d", event.getRate()));
    }

    /**
     * Adds this run's distance, duration, steps and calories to the cached totals and increments
     * the run count, then posts and saves the result. Nothing changes if the cache yields null.
     */
    private void updateSummaryInfo(final ActivityDetailBean detail) {
        LogUtil2.debug(TAG, "updateSummaryInfo");
        ActivitySummaryCache.load().subscribe(new Action1<ActivitySummery>() {
            @Override
            public void call(ActivitySummery summery) {
                if (summery != null) {
                    summery.activityNum++;
                    summery.metrics.totalDistance += detail.metrics.totalDistance;
                    summery.metrics.totalDuration += detail.metrics.totalDuration;
                    summery.metrics.totalSteps += detail.metrics.totalSteps;
                    summery.metrics.totalCalories += detail.metrics.totalCalories;
                    EventBus.getDefault().post(summery);
                    ActivitySummaryCache.save(summery);
                }
            }
        });
    }

    /**
     * Passes the activity detail, global activity ID, living ID and the hide-track preference to
     * the share screen, then resets the global IDs and stored living ID for the next run.
     */
    private void shareAfterRunning(Context context) {
        AfterRunningShareActivity.launch(context, activityDetail,
                MyApplication.getActivityId(), true, 0L,
                PreferenceUtil.getBoolean(PreferenceUtil.KEY_HIDE_RUN_TRACK, false),
                MyApplication.getLivingId());
        MyApplication.setLivingId("");
        MyApplication.setActivityId(0);
        MyApplication.setStoredLivingId("");
    }

    /**
     * Builds a stop request for the current living ID with empty text fields, the flag set to true
     * and sorted GPS accuracy statistics. StopActivityCallback resets the global IDs on timeout or
     * response.
     */
    private void uploadEmptyRun() {
        StopActivityRequest emptyRequest = new StopActivityRequest(MyApplication.getLivingId()
                , "", "", true, GPSUtil.sortedGpsAccuracyStatisticsArray(), "", null);
        emptyRequest.setListener(new StopActivityCallback(this.runTag));
        unregisterEvent(emptyRequest);
    }

    /**
     * Copies ID, times, time zone, start coordinates, metrics and training fields from the detail;
     * the byte fields are 0 and the other long is -1. geoInfo must not be null.
     */
    private ActivityOutline buildActivityOutlineBean(ActivityDetailBean activityDetail) {
        LogUtil2.debug(TAG, "buildActivityOutlineBean");
        return new ActivityOutline(activityDetail.activityID, (byte) 0,
                (byte) 0, activityDetail.startTime, activityDetail.endTime,
                -1L,
                activityDetail.timeZone,
                activityDetail.geoInfo.startLatitude,
                activityDetail.geoInfo.startLongitude,
                activityDetail.metrics, (byte) 0,
                (byte) 0, (byte) 0,
                activityDetail.userTrainId,
                activityDetail.exerciseId,
                activityDetail.resultState);
    }

    private void saveActivityOutlineBean(ActivityOutline runBean) {
        LogUtil2.debug(TAG, "saveActivityOutlineBean");
        List<ActivityOutline> cache = RecordListCache.readCache();
        // Inserted at index 0 so the newest run comes first in the cached record list.
        cache.add(0, runBean);
        RecordListCache.saveCache(cache);
    }

    /**
     * Takes a screen-dim wake lock, so the screen stays on dimmed. Android wake locks count
     * references by default, so the isHeld check keeps repeated calls from onTick (every 120
     * ticks) from needing several releases.
     */
    private void acquireWakeLock() {
        // 复用同一个WakeLock，避免旧的锁被覆盖后无法释放
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) MyApplication.getInstance().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        }
        if (!wakeLock.isHeld()) {
            LogUtil2.debug(TAG, "acquire");
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * The timeout and response paths do the same cleanup: they dismiss the progress dialog, clear
     * the global activity and living IDs, and reset the stored last activity ID to 0.
     */
    private class StopActivityCallback extends TimeoutListener<StopActivityResponse> {

        private StopActivityCallback(Object tag) {
            super(tag);
        }

        @Override
        public void onTimeout() {
            DialogUtil.dismissProgress();
            MyApplication.setLivingId("");
            MyApplication.setActivityId(0);
            MyApplication.setStoredLivingId("");
            PreferenceUtil.putLong(PreferenceUtil.KEY_LAST_ACTIVITY_ID, 0L);
        }

        @Override
        public void onResponse(StopActivityResponse responseContent) {
            DialogUtil.dismissProgress();
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug(TAG, "[StopActivityResponse] = " + responseContent.toString());
            }
            MyApplication.setLivingId("");
            MyApplication.setActivityId(0);
            MyApplication.setStoredLivingId("");
            PreferenceUtil.putLong(PreferenceUtil.KEY_LAST_ACTIVITY_ID, 0L);
        }
    }

    /**
     * Clears the four session strings for the title and description of a created activity.
     */
    private void clearCreateSessionCache() {
        PreferenceUtil.putString("create_activity_desc_session", null);
        PreferenceUtil.putString("create_activity_title_session", null);
        PreferenceUtil.putString("create_activity_desc_timeline", null);
        PreferenceUtil.putString("create_activity_title_timeline", null);
    }

    /*
    通过Binder获得Service对象，并接收Service的回调
     */
    private class RunServiceConnection implements ServiceConnection, GPSUtil.LocationDelegate {

        /**
         * Read by unbindRunService and the gear handler; set on connect and cleared on disconnect
         * or unbind.
         */
        private boolean connected = false;
        /**
         * Counts onTick calls since binding; the modulo checks below space out periodic work.
         */
        private int timerTicks = 0;

        public boolean getConnected() {return connected;}

        @Override
        public void onLocationUpdated(Location location) {
            LogUtil2.debug(TAG, "locationUpdated");
            // Converts the GPS latitude and longitude with ActivityBiz before posting the point
            // for the map.
            double[] latLong = ActivityBiz.convertToMapLatLng(location.getLatitude(), location.getLongitude());
            EventBus.getDefault().post(new MapPointEvent(new LatLng(latLong[0], latLong[1])));
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LogUtil2.debug(TAG, "onServiceConnected() called with: name = [" + name + "], service = [" + binder + "]");
            connected = true;
            runRecordService = ((RunRecordService.LocalBinder) binder).getService();
            if (runRecordService != null) {
                LogUtil2.debug(TAG, "set delegate: ");
                // Training runs pass the program and exercise IDs to the service before the
                // delegate is set, so ticks arrive after the service knows them.
                if (runType == 1) {
                    String programId = TrainingBiz.getProgramId();
                    int exerciseId = TrainingBiz.getExerciseInfo2().exerciseId;
                    runRecordService.setTrainingInfo2(programId,exerciseId);
                }
                runRecordService.setDelegate2(this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected() called with: name = [" + name + "]");
            connected = false;
        }

        /**
         * Automatic pause from the service: calls the view's resumeRun and forwards a pause to a
         * connected gear.
         */
        @Override
        public void onPaused() {
            LogUtil2.debug(TAG, "自动暂停");
            view.resumeRun();
            if (GearUtil.isServiceConnected()) GearUtil.sendActivityPause();
        }

        /**
         * Automatic resume: calls the view's stopRun and forwards a resume to a connected gear.
         */
        @Override
        public void onResumed() {
            LogUtil2.debug(TAG, "自动恢复");
            view.stopRun();
            if (GearUtil.isServiceConnected()) GearUtil.sendActivityResume();
        }

        @Override
        public void onTick() {
            LogUtil2.debug(TAG, "timerTick");

            LogUtil2.debug(TAG, "visible,set data");
            duration = runRecordService.getTotalDuration2();
            distance = runRecordService.getTotalDistance2();
            // While paused the average speed is shown; while moving, the current speed.
            String paceString = runRecordService.isPaused2() ? runRecordService.getAverageSpeed2() : runRecordService.getCurrentSpeed2();
            view.setToggleState(paceString, runRecordService.isPaused2());
            if (!runRecordService.isPaused2()) {
                if (runRecordService.getNowLocation2() != null) {
                    double currentSpeed = runRecordService.getNowLocation2().getSpeed();
                }
                // Figures update only while running. Distance goes to the pace text, and for free
                // runs the compact duration goes to the calories text.
                view.setCalories(ActivityBiz.calculateCalories2(distance,  duration));
                view.showPaceText(FormatUtils.formatFloat(distance));

                // 区分自由跑&训练跑
                if (runType == 0) {
                    view.showCaloriesText(TimeHelper.formatDurationCompact(duration));
                } else {
                    // The remaining time is the exercise total minus the elapsed duration. While
                    // it is 0 or more, the elapsed time is shown and the remaining time goes into
                    // the pace slot.
                    if ((activitySummary.duration - duration) >= 0) {
                        view.showDurationText(TimeHelper.formatDurationPadded( duration));
                        view.setPace(TimeHelper.formatDurationPadded(activitySummary.duration - duration));
                        if (sections != null && sections.size() > 0) {
                            // Finds the section by summing durations. Example: sections 60, 120
                            // and 60 with a duration of 100: the sum reaches 60 (100 is not below
                            // it), then 180 (100 is below it), so the section is 1. Progress is
                            // 100-(180-120)=40, so the screen shows section 2 at 40*100/120=33%.
                            int section = 0;
                            int ends = 0;
                            for (int i = 0; i < sections.size(); i++) {
                                ends += sections.get(i).sectionDuration;
                                if (duration < ends) {
                                    section = i;//已经跑到第几节
                                    break;
                                }
                            }
                            int sectionDuration = sections.get(section).sectionDuration;
                            // 当前小节内已跑的时长
                            sectionProgress = duration - (ends - sectionDuration);

                                 LogUtil2.debug(TAG, "section = " + section + " percent = " +
                                        (sectionProgress * 100) / sectionDuration + "total duration = " + duration);


                            view.setRunTime(section + 1, (sectionProgress * 100) / sectionDuration);
                            // A change of section updates the label once and moves
                            // lastSectionIndex, which the voice reports use.
                            if (lastSectionIndex != section) {
                                LogUtil2.debug(TAG, "新的小节");
                                view.setDistance(String.format(Locale.getDefault(), "第%d节：%s", section+1, sections.get(section).sectionName));
                                lastSectionIndex = section;
                                sectionChanged = true;
                            }
                            // Before the end the reminder speaks section progress. At exactly the
                            // total duration, with distance of at least 100, it gives a final
                            // report and the training is marked complete.
                            if (activitySummary.duration - duration > 0) {
                                trainingRecorder.reportExerciseAndSection(duration,  lastSectionIndex
                                         , sectionProgress);
                            } else if ((activitySummary.duration - duration) == 0&&distance>=100) {
                                trainingRecorder.reportExerciseAndSection(duration,  lastSectionIndex
                                     , sectionProgress);
                                view.setDistance("恭喜训练已完成");
                                view.setPace(TimeHelper.formatDurationPadded(duration));
                                runRecordService.updateTrainingStatus(1);
                                trainingCompleted = true;
                            }
                            sectionChanged = false;
                            // Every 60 ticks, starting at tick 0, the reminder speaks the heart
                            // rate (only when one is known) and the speed.
                            if (timerTicks % 60 == 0) {
                                if (heartRate > 0) {
                                    trainingRecorder.reportHeartRate(heartRate, lastSectionIndex);
                                }
                                trainingRecorder.reportSpeed( duration, distance, lastSectionIndex);
                            }
                        }
                    } else {
                        // After the total duration is passed, the elapsed time moves to the pace
                        // slot and the total to the duration text. Completion is marked once, if
                        // distance is at least 100.
                        view.setPace(TimeHelper.formatDurationPadded(duration));
                        view.showDurationText(TimeHelper.formatDurationPadded(activitySummary.duration));
                        if (distance>=100&&!trainingCompleted) {
                            view.setDistance("恭喜训练已完成");
                            runRecordService.updateTrainingStatus(1);
                            trainingCompleted = true;
                        }
                    }
                }
            }

            // Every 5 ticks, paused or not, the GPS accuracy level goes to the view's setHeartRate
            // and the running data goes to a connected gear.
            if (timerTicks % 5 == 0) {
                view.setHeartRate(GpsManager.getAccuracyLevel((float) runRecordService.getGpsAccuracy()));
                if (GearUtil.isServiceConnected()) {
                    GearUtil.sendRunningData(distance, runRecordService.getNowLocation2() != null ?
                            runRecordService.getNowLocation2().getSpeed() : 0.0F
                            , duration, runRecordService.getStepCount(), paceString);
                }
            }
            if (timerTicks % 120 == 0) acquireWakeLock();
            // Only at exactly tick 180, and only if the run is active with no GPS, asks the view
            // to pause; this check fires at most once per binding.
            if (!runRecordService.isPaused2() && !runRecordService.hasGps2() && timerTicks == 180) view.pauseRun();
            timerTicks++;
        }
    }

    /**
     * Must run before training ticks, which read activitySummary. It shows the total duration
     * twice, passes each section's duration as a split (for example sections of 300 and 600 give
     * [300, 600]), shows the label for section 1 and sets lastSectionIndex to 0.
     */
    public void initTrainingMode(){
        activitySummary = TrainingBiz.getExerciseInfo2();
        if (activitySummary != null) {
            view.showDistanceText(TimeHelper.formatDurationPadded(activitySummary.duration));
            view.setPace(TimeHelper.formatDurationPadded(activitySummary.duration));
            sections = activitySummary.sections;
            if (sections != null ) {
                if (sections.size() > 0) {
                    long[] secondPaces = new long[sections.size()];
                    for (int i = 0; i < sections.size(); i++) {
                        secondPaces[i] = sections.get(i).sectionDuration;
                    }
                    view.setSplits(secondPaces);
                    view.setDistance(String.format(Locale.getDefault(), "第%d节：%s", 1, sections.get(0).sectionName));
                    lastSectionIndex = 0;
                }
            }
        }
    }

}
