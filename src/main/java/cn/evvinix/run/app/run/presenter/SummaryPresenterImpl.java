/*
 * Runs the home summary screen: shows the user's run summary, picks which training-plan state the
 * view shows, feeds a GPS accuracy level to the view, and drives the start-a-run flow. The summary
 * is read from the local cache file when present and always requested from the server, and a
 * failed request falls back to the cache. Starting a run checks GPS, location permission and
 * notifications in turn, then offers to resume an unfinished run, creates and starts an activity
 * on the server, or starts offline with a negative activity ID. Server replies come through
 * TimeoutListener callbacks, and sticky EventBus events trigger re-routing or a run start.
 * onCreate2 registers for events, initHomeData creates the location client that onResume2 and
 * onPause2 start and stop, and onDestroy2 unregisters, cancels the Rx subscriptions and releases
 * the client.
 */
package cn.evvinix.run.app.run.presenter;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;
import rx.functions.Action1;
import rx.Subscriber;
import android.support.v7.app.AlertDialog;
import de.greenrobot.event.EventBus;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.api.RunApi;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.app.main.data.PrestartRunEvent;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.run.biz.GpsManager;
import cn.evvinix.run.app.run.biz.LocalActivityData;
import cn.evvinix.run.app.run.biz.RecoverActivityStore;
import cn.evvinix.run.app.run.cache.ActivitySummaryCache;
import cn.evvinix.run.app.run.config.RunConfig;
import cn.evvinix.run.app.run.event.RunStopEvent;
import cn.evvinix.run.app.run.ui.PrepareRunActivity;
import cn.evvinix.run.app.run.view.SummaryView;
import cn.evvinix.run.app.trainingplan.event.RecordEvent;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.model.DaySummaryMarker;
import cn.evvinix.run.app.trainingsummary.model.MonthSummaryMarker;
import cn.evvinix.run.app.trainingsummary.model.ToggleState;
import cn.evvinix.run.app.trainingsummary.model.WeekSummaryMarker;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.message.ActivityNotifyMessage;
import cn.evvinix.run.message.ActivitySummery;
import cn.evvinix.run.message.ActivitySummeryRequest;
import cn.evvinix.run.message.ActivitySummeryResponse;
import cn.evvinix.run.message.CreateActivityRequest;
import cn.evvinix.run.message.CreateActivityResponse;
import cn.evvinix.run.message.ExerciseInfoBean;
import cn.evvinix.run.message.StartActivityRequest;
import cn.evvinix.run.message.StartActivityResponse;
import cn.evvinix.run.message.TrainingProgramInfo;
import cn.evvinix.run.message.UpdateActivityRequest;
import cn.evvinix.run.message.UpdateActivityResponse;
import cn.evvinix.run.message.ViewTrainProgramResponse;
import cn.evvinix.run.utils.LoadingProxy;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.NetworkUtils;
import cn.evvinix.run.utils.NotifyUtils;
import cn.evvinix.run.utils.PreferenceUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;


import java.lang.ref.WeakReference;

public class SummaryPresenterImpl extends BasePresenter<SummaryView> implements RunningPresenterApi {
    /**
     * Owner tag passed to the listeners and log calls and returned by getClassName. Several
     * private methods take a parameter also named tag that holds the training program ID instead,
     * so inside them this.tag is needed to reach this field.
     */
    private String tag;
    /**
     * Null until initHomeData calls initLocationClient and again after releaseLocationClient, so
     * startLocating and stopLocating do nothing in those states.
     */
    private AMapLocationClient locationClient;
    /**
     * Holds the summary-cache and exercise subscriptions so onDestroy2 can cancel them together.
     * In RxJava, a subscription added after the composite is unsubscribed is itself unsubscribed
     * at once.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public SummaryPresenterImpl(SummaryView view, String tag) {
        super(view);
        this.tag = tag;
    }

    /**
     * Reached on a timeout or a non-zero error code from TrainingProgramCallback. It only
     * refreshes the view and does not re-route, so the screen keeps its previous training state.
     */
    private void onTrainingProgramRequestFailed2() {
        LogUtil2.debug("SummaryPresenterImpl", "onTrainingProgramRequestFailed() called with: ");
        view.refreshData();
    }

    /**
     * Both callers pass 0L as the user ID. ActivitySummaryCallback receives the reply: on success
     * it shows and caches the summary, and on timeout or error it re-reads the cache.
     */
    private void loadActivitySummary(long userId) {
        ActivitySummeryRequest activitySummeryRequest = new ActivitySummeryRequest(userId);
        activitySummeryRequest.setListener(new ActivitySummaryCallback(this, tag));
        unregisterEvent(activitySummeryRequest);
    }

    /**
     * @param tag 训练计划 ID
     */
    private void checkGpsAndNotifyThenStart(final Activity activity, final int runType, final String tag, final int exerciseId) {
        // The checks run in a fixed order: GPS switch, then location permission, then notification
        // setting, then resumeOrStartRun. A failed GPS or permission check shows a dialog and ends
        // the flow. On the notification dialog only the Ignore button continues the run.
        LogUtil2.debug(this.tag, "checkGpsAndNotify2StartRunning");
        // 检查 GPS 设置
        if (GpsManager.isGpsEnabled(activity)) {
            if (!isLocationGranted(activity)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.msg_permission_gps_disabled))
                    .setPositiveButton(R.string.i_see, null).create().show();
                // Stops here, so the user has to grant the permission and tap start again.
                return;
            } else {
                // 检查通知设置
                if (!NotifyUtils.isNotificationEnabled(activity)) {
                    LogUtil2.debug("SummaryPresenterImpl", "\u901a\u77e5\u5904\u4e8e\u7981\u7528\u72b6\u6001");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    AlertDialog alertDialog;
                    builder.setMessage(R.string.msg_notification_disabled)
                        .setTitle(R.string.tip);
                    // One listener serves both buttons and branches on which. Going to the
                    // settings panel does not start the run afterwards.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                LogUtil2.debug("SummaryPresenterImpl", "\u5ffd\u7565\u901a\u77e5\u8bbe\u7f6e\u63d0\u9192");
                                SummaryPresenterImpl.this.resumeOrStartRun(activity, runType, tag, exerciseId);
                            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                LogUtil2.debug("SummaryPresenterImpl", "\u6253\u5f00\u901a\u77e5\u8bbe\u7f6e\u9762\u677f");
                                NotifyUtils.openNotificationSettings(activity);
                            }
                        }
                    };
                    builder.setNegativeButton(R.string.ignore, listener)
                        .setPositiveButton(R.string.go_to_set, listener);
                    alertDialog = builder.create();
                    // Back presses and touches outside cannot dismiss the dialog, so the user must
                    // choose one of the two buttons.
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);

                    alertDialog.show();
                } else {
                    resumeOrStartRun(activity, runType, tag, exerciseId);
                }
            }
        } else {
            // The cast requires the caller to pass a BaseActivity; any other Activity throws
            // ClassCastException here.
            GpsManager.showGpsDialog((BaseActivity) activity);
        }
    }


    /**
     * Offline start: the activity ID becomes the negated current time, so a clock reading of 5000
     * ms gives -5000. Only run_type is put in the intent, unlike startPrepareRunActivity, which
     * also adds the four share texts.
     */
    private void startRunOffline(Context context, int runType) {
        LogUtil2.debug("SummaryPresenterImpl", "\u6ca1\u6709\u7f51\u7edc");
        MyApplication.setActivityId(-1 * System.currentTimeMillis());
        Intent intent = new Intent(context, PrepareRunActivity.class);
        intent.putExtra("run_type", runType);
        context.startActivity(intent);
    }

    /**
     * Starts the activity created on the server for the current living ID, with the live-emotions
     * preference defaulting to true. Timeout, success and error replies all open
     * PrepareRunActivity. sendUpdateActivityRequest fires right after the loader is shown, without
     * waiting for this reply.
     */
    private void requestStartActivity(final Context context, final int runType, final CreateActivityResponse createActivityResponse) {
        StartActivityRequest request = new StartActivityRequest(MyApplication.getLivingId(), "", "",
            PreferenceUtil.getBoolean(PreferenceUtil.KEY_RECEIVE_LIVE_EMOTIONS, true), false);
        // 开始请求
        LoadingProxy loadingProxy = LoadingProxy.create(
            request,
            new TimeoutListener<StartActivityResponse>("SummaryPresenterImpl") {
                @Override
                public void onTimeout() {
                    // 显示用户等待界面
                    startPrepareRunActivity(context, runType, createActivityResponse);
                }

                @Override
                public void onResponse(StartActivityResponse response) {
                    LogUtil2.debug("SummaryPresenterImpl", "[StartActivityResponse] = " + response.toJson());
                    // Only a zero error code stores the accelerometer-saving flag (reply value 1
                    // means true) and the recording limit.
                    if (response.getErrCode() == 0) {
                        // 更新配置
                        PreferenceUtil.putBoolean("KEY_IS_NEED_SAVE_ACCE_DATA",
                            response.getSaveAccelerometerDatum() == 1);
                        // Copied unchanged into the static run configuration, where later run code
                        // reads it.
                        RunConfig.timeoutMillis = response.getRecordTimeMax();
                        // 显示用户等待界面
                        startPrepareRunActivity(context, runType, createActivityResponse);
                    } else {
                        // 显示用户等待界面
                        startPrepareRunActivity(context, runType, createActivityResponse);
                    }
                }
            });
        // A shorter limit than the 5L used for the create request in startCreateActivity.
        loadingProxy.setTimeout(3L);
        request.setListener(loadingProxy);
        loadingProxy.show(context);
        // 更新服务器记录
        sendUpdateActivityRequest();
    }

    /**
     * Success path for the training-program request: it refreshes the view, caches the program
     * locally, then works out today's exercise and re-routes on each emitted item. Errors from
     * that stream are only logged, so the view stays as refreshData left it.
     */
    private void onTrainingProgramRequestSucceed2(TrainingProgramInfo trainingProgramInfoBean) {
        LogUtil2.debug("SummaryPresenterImpl", "onTrainingProgramRequestSucceed() called with: " +
            "trainingProgramInfoBean = [" + trainingProgramInfoBean + "]");
        view.refreshData();
        //缓存训练计划到本地
        TrainingBiz.saveProgram(trainingProgramInfoBean);
        Subscription subscription = TrainingBiz.getToDoExercise2(trainingProgramInfoBean)
            .subscribe(new Subscriber<ExerciseInfoBean>() {
                @Override
                public void onNext(ExerciseInfoBean exerciseInfoBean) {
                    LogUtil2.debug("SummaryPresenterImpl", "onNext");
                    // 获取今日训练计划成功，照常显示
                    routeByTrainingState();
                }

                @Override
                public void onError(Throwable e) {
                    LogUtil2.debug("SummaryPresenterImpl", "onError() called with: e = [" + e + "]");
                }

                @Override
                public void onCompleted() {
                    LogUtil2.debug("SummaryPresenterImpl", "onCompleted");
                }
            });
        subscriptions.add(subscription);
    }

    /**
     * Shows the summary before caching it. The cached file is what initHomeData and reloadRunData
     * read back later.
     */
    private void dispatchRunData(ActivitySummery activitySummery) {
        view.showSummary(activitySummery);
        ActivitySummaryCache.save(activitySummery);
    }

    /**
     * 获取 定位权限
     *
     * @return 是否已授予精确定位权限
     */
    private boolean isLocationGranted(Context context) {
        // Asks PackageManager whether this app's package holds ACCESS_FINE_LOCATION, rather than
        // asking the Activity.
        PackageManager pDM = context.getPackageManager();
        boolean isGranted = pDM.checkPermission(
            Manifest.permission.ACCESS_FINE_LOCATION,
            context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        LogUtil2.debug("SummaryPresenterImpl", "[isGranted] = " + isGranted);
        return isGranted;
    }

    /**
     * Three outcomes: recovery info from an unfinished run shows a resume-or-new dialog, a working
     * network creates an activity on the server, and no network starts offline.
     */
    private void resumeOrStartRun(final Activity activity, final int runType, final String tag, final int exerciseId) {
        if (RecoverActivityStore.isRunningOrNeedRecover2()) {
            LogUtil2.debug("SummaryPresenterImpl", "\u6062\u590d\u5230\u4e0a\u6b21\u672a\u6b63\u5e38\u5b8c\u6210\u7684\u6d3b\u52a8");
            LogUtil2.debug("SummaryPresenterImpl", "[liveID] = " + MyApplication.getLivingId());
            new AlertDialog.Builder(activity).setMessage("\u7ee7\u7eed\u4e0a\u6b21\u672a\u5b8c\u6210\u7684\u8dd1\u6b65\uff1f")
                .setPositiveButton("\u7ee7\u7eed", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Continue only posts RunStopEvent(true) on EventBus. Whatever subscribes
                        // to that event carries on the old run, and this presenter starts nothing
                        // itself.
                        EventBus.getDefault().post(new RunStopEvent(true));
                    }
                }).setNegativeButton("\u5f00\u8d77\u65b0\u8dd1\u6b65", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A new run first uploads pending local activities and deletes the recovery
                    // info, then goes to the server create path even without a network. In that
                    // case the create request's timeout falls back to startRunOffline.
                    LocalActivityData.uploadUnuploadedActivities(activity.getApplicationContext());
                    //如果点击了开起新跑步则删除上次未完成活动的恢复信息
                    RecoverActivityStore.deleteRecoverInfo();
                    startCreateActivity(activity, runType, tag, exerciseId);
                }
            }).setCancelable(false).create().show();
        } else if (NetworkUtils.isNetworkAvailable()) {
            startCreateActivity(activity, runType, tag, exerciseId);
        } else {
            startRunOffline(activity, runType);
        }
    }


    // =============== lifecycle ==================
    @Override
    public void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);
        // Sticky registration also delivers the latest sticky events already posted, so a
        // PrestartRunEvent posted before this presenter existed still starts a run.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onResume2() {
        super.onResume2();
        // Has no effect until initHomeData has created the location client.
        startLocating();
    }

    @Override
    public void onPause2() {
        super.onPause2();
        // Stops updates but keeps the client, so the next onResume2 can restart it without
        // rebuilding it.
        stopLocating();
    }

    @Override
    public void onDestroy2() {
        super.onDestroy2();
        // Unregistering first means no onEvent handler can reach the view while the rest of
        // teardown runs.
        EventBus.getDefault().unregister(this);
        if (subscriptions != null && !subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }
        releaseLocationClient();
    }

    @Override
    public String getClassName() {
        return tag;
    }
    // =============== lifecycle ==================

    private void startPrepareRunActivity(Context context, int runType, CreateActivityResponse createActivityResponse) {
        // Passes the four share title and description texts from the create reply, plus the run
        // type, to the preparation screen.
        Intent intent = new Intent(context, PrepareRunActivity.class);
        intent.putExtra("create_activity_title_session", createActivityResponse.getFriendTitle());
        intent.putExtra("create_activity_desc_session", createActivityResponse.getFriendDesc());
        intent.putExtra("create_activity_title_timeline", createActivityResponse.getTimelineTitle());
        intent.putExtra("create_activity_desc_timeline", createActivityResponse.getTimelineDesc());
        intent.putExtra("run_type", runType);
        context.startActivity(intent);
    }

    /**
     * view.onRetry runs before the request is sent. TrainingProgramCallback holds the presenter
     * weakly, so a reply arriving after the presenter is collected is ignored.
     */
    private void loadTrainingProgram(String trainingProgramId) {
        LogUtil2.debug("SummaryPresenterImpl", "getTrainingProgramFromServer() called with: " +
            "trainingProgramId = [" + trainingProgramId + "]");
        view.onRetry();
        RunApi.getRunsByUser(trainingProgramId, new TrainingProgramCallback(tag, this));
    }


    /**
     * Here tag is the training program ID. A runType of 1 sends that ID and the exercise ID, and
     * every other runType sends an empty ID and 0. The callback is given this.tag as its owner,
     * not the program ID.
     */
    private void startCreateActivity(Activity activity, int runType, String tag, final int exerciseId) {
        CreateActivityRequest request;
        if (runType == 1) {
            request = new CreateActivityRequest((byte) 0, tag, exerciseId);
        } else {
            request = new CreateActivityRequest((byte) 0, "", 0);
        }
        LoadingProxy loadingProxy = LoadingProxy.create(
            request,
            new CreateActivityCallback(activity, runType, this.tag));
        loadingProxy.setTimeout(5L);
        request.setListener(loadingProxy);
        loadingProxy.show(activity);
    }


    /**
     * Matches the lower-cased manufacturer name against two substrings. With a network and a
     * match, the dialog's first button opens a device-specific help page in WebViewActivity and
     * the second button does nothing. Otherwise a plain message with an acknowledge button is
     * shown.
     */
    private void showBackgroundRunTip(final Activity activity) {
        LogUtil2.debug("SummaryPresenterImpl", "showSetAppCanRunAtBackgroundTip()");
        String brand = Build.MANUFACTURER.toLowerCase();
        LogUtil2.debug("SummaryPresenterImpl", "brand = " + brand);
        boolean isHuaweiOrOppoOrXiao = brand.contains("oppo") || brand.contains("xiaomi");
        LogUtil2.debug("SummaryPresenterImpl", "isHuaweiOrOppoOrXiao = " + isHuaweiOrOppoOrXiao);
        // Clearing the flag before any dialog appears means checkKilledBySystem shows the tip once
        // per time the flag is set.
        PreferenceUtil.removeKey("KEY_KILLED_BY_SYSTEM");
        if (NetworkUtils.isNetworkAvailable() && isHuaweiOrOppoOrXiao) {
            new AlertDialog.Builder(activity).setMessage(R.string.msg_killed_tips1)
                .setPositiveButton("\u6211\u60f3\u6c38\u4e45\u89e3\u51b3", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtra("url", getKillRescueUrl());
                        activity.startActivity(intent);
                    }
                }).setNegativeButton("\u4e0b\u6b21\u518d\u8bf4", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setCancelable(false).create().show();
        } else {
            new AlertDialog.Builder(activity).setMessage(R.string.msg_killed_tips2)
                .setPositiveButton(R.string.i_see, null).setCancelable(false).create().show();
        }
    }

    /**
     * Training run with runType 1, using the cached program ID and to-do exercise ID. The
     * analytics calls run right after the checks begin, so they are counted even when a dialog
     * stops the flow.
     */
    public void startRun(Activity activity) {
        checkGpsAndNotifyThenStart(activity, 1, TrainingBiz.getProgramId(), TrainingBiz.getToDoExerciseId());
        //统计：跑步点击次数
        AnalyticsReporter.logEventId(activity, "homeGo");
        //统计：跑步数
        AnalyticsReporter.reportIntOp203(1);
        AnalyticsReporter.reportStringOp613(TrainingBiz.getProgramId(),TrainingBiz.getToDoExerciseId());
    }

    /**
     * Free run with runType 0. The program and exercise IDs passed in are dropped by
     * startCreateActivity, because it only sends them when runType is 1.
     */
    public void startFreeRun(Activity activity) {
        checkGpsAndNotifyThenStart(activity, 0, TrainingBiz.getProgramId(), TrainingBiz.getToDoExerciseId());
        //统计：跑步点击次数
        AnalyticsReporter.logEventId(activity, "homeGo");
        //统计：跑步数
        AnalyticsReporter.reportIntOp203(1);
    }

    /**
     * 检测是否被系统杀死过，并给出提示
     */
    public void checkKilledBySystem(Activity activity) {
        // Only the key's presence matters; its stored value is never read.
        if (PreferenceUtil.hasKey("KEY_KILLED_BY_SYSTEM")) {
            showBackgroundRunTip(activity);
        }
    }

    /**
     * If TrainingBiz already holds both the program and today's exercise, the screen is routed at
     * once. Otherwise the training data is initialised first and routing happens on each item
     * emitted. Errors are only logged.
     */
    private void ensureTrainingProgramLoaded() {
        if (TrainingBiz.getToDoExerciseInfo() != null && TrainingBiz.getTrainingProgram() != null) {
            routeByTrainingState();
        } else {
            TrainingBiz.initTrainingDataObservable()
                .subscribe(new Subscriber<ExerciseInfoBean>() {
                    @Override
                    public void onNext(ExerciseInfoBean exerciseInfoBean) {
                        LogUtil2.debug("SummaryPresenterImpl", "onNext() called with: exerciseInfoBean = [" +
                            (exerciseInfoBean == null) + "]");
                        routeByTrainingState();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil2.error("SummaryPresenterImpl", "onError() called with: e = [" + e + "]");
                    }

                    @Override
                    public void onCompleted() {
                        LogUtil2.debug("SummaryPresenterImpl", "onCompleted() called with: ");
                    }
                });
        }
    }

    /**
     * 根据训练状态，显示不同的界面
     */
    private void routeByTrainingState() {
        // The branches are checked in order, so the first match wins. A program that has started,
        // is not expired, has state 0 and has no exercise today, with the no-exercise flag true
        // and 2 unfinished exercises, shows the make-up view; with 0 unfinished exercises it shows
        // the rest day. A null program shows the create-plan prompt.
        TrainingProgramInfo trainingProgramInfo = TrainingBiz.getTrainingProgram();
        if (trainingProgramInfo != null) {
            // startTime is compared with currentTimeMillis, so it has to be epoch milliseconds.
            if (System.currentTimeMillis() < trainingProgramInfo.startTime) {
                view.showNotStarted();
            } else if (TrainingBiz.isProgramExpired()) {
                LogUtil2.debug("SummaryPresenterImpl", "\u8bad\u7ec3\u5df2\u8fc7\u671f");
                view.showExpired();
            } else if (trainingProgramInfo.state == 1) {
                LogUtil2.debug("SummaryPresenterImpl", "\u6574\u4e2a\u8bad\u7ec3\u8ba1\u5212\u5df2\u5b8c\u6210");
                view.showPlanCompleted();
            } else if (TrainingBiz.hasExerciseToday()) {
                LogUtil2.debug("SummaryPresenterImpl", "\u4eca\u65e5\u6709\u8bad\u7ec3\u8ba1\u5212");
                // An exerciseState of 1 marks today's exercise as done. Any other value shows the
                // exercise by name.
                if (TrainingBiz.getToDoExerciseInfo().exerciseState == 1) {
                    view.showExerciseDone();
                } else {
                    final String text = TrainingBiz.getToDoExerciseInfo().exerciseName;
                    view.showExercise(text);
                }

            } else {
                LogUtil2.debug("SummaryPresenterImpl", "\u4eca\u65e5\u65e0\u8bad\u7ec3\u8ba1\u5212");
                if (TrainingBiz.isNoExerciseToday() && TrainingBiz.getUnfinishedExerciseCount() > 0) {
                    LogUtil2.debug("SummaryPresenterImpl", "\u663e\u793a\u8fdb\u884c\u8865\u7ec3\u7684\u89c6\u56fe");
                    view.showMakeUpExercise();
                } else {
                    view.showRestDay();
                }
            }
        } else {
            LogUtil2.debug("SummaryPresenterImpl", "\u6ca1\u6709\u521b\u5efa\u8bad\u7ec3\u8ba1\u5212");
            //没有训练计划的提示
            view.showCreatePlanPrompt();
        }
    }

    private void routeByFirstRunFlag() {
        // The flag defaults to true, so the running UI shows until onNoTrainingPlan stores false.
        if (PreferenceUtil.getBoolean(PreferenceUtil.KEY_FIRST_RUN, true)) {
            view.showRunningUi();
        } else {
            view.showIdleUi();
        }
    }

    /**
     * Builds the client only once, from the application context. It runs in Device_Sensors mode
     * with no address lookup, takes repeated fixes every 5000 ms, and disallows mock locations.
     * Updates begin only when startLocating is called.
     */
    private void initLocationClient() {
        if (locationClient == null) {
            LogUtil2.debug("SummaryPresenterImpl", "\u5f00\u59cb\u5b9a\u4f4d");
            // 初始化定位
            locationClient = new AMapLocationClient(MyApplication.getInstance());

            // 设置定位参数
            AMapLocationClientOption locationClientOption = new AMapLocationClientOption();
            locationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
            locationClientOption.setNeedAddress(false);
            locationClientOption.setOnceLocation(false);
            locationClientOption.setWifiActiveScan(true);
            locationClientOption.setMockEnable(false);
            locationClientOption.setInterval(5000);
            locationClient.setLocationOption(locationClientOption);

            // 设置监听
            locationClient.setLocationListener(new AMapLocationListener() {

                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    // 设置当前的定位标志
                    view.setAccuracyLevel(GpsManager.getAccuracyLevel(aMapLocation.getAccuracy()));
                }
            });
        }
    }

    private void startLocating() {
        if (locationClient != null) {
            locationClient.startLocation();
        }
    }

    private void stopLocating() {
        if (locationClient != null) {
            LogUtil2.debug("SummaryPresenterImpl", "stopLocation");
            locationClient.stopLocation();
        }
    }

    private void releaseLocationClient() {
        if (locationClient != null) {
            // Destroys the client and clears the field, so a later initHomeData would build a new
            // one.
            locationClient.onDestroy();
            locationClient = null;
        }
    }

    /**
     * 订阅跑步数据
     */
    private void subscribeRunData() {
        // Each cached summary the observable emits is shown. Null emissions are skipped, so the
        // view keeps whatever it already shows.
        Subscription subscription = ActivitySummaryCache.load()
            .subscribe(new Action1<ActivitySummery>() {
                @Override
                public void call(ActivitySummery activitySummery) {
                    if (activitySummery != null) {
                        view.showSummary(activitySummery);
                    }
                }
            });
        subscriptions.add(subscription);

    }

    /**
     * 加载跑步数据
     */
    private void reloadRunData() {
        // Fallback after a summary request times out or fails: it subscribes to the cache again.
        subscribeRunData();
    }

    /**
     * Chooses one of three query variants by a substring of the lower-cased manufacturer name.
     * Names that match none of them get the same page as the last branch.
     */
    private String getKillRescueUrl() {
        String brand = Build.MANUFACTURER.toLowerCase();
        String url = "http://www.app.example/h5/close/index.html?device=hua";
        if (brand.contains("xiaomi")) {
            url = "http://www.app.example/h5/close/index.html?device=mi";
        } else if (brand.contains("oppo")) {
            url = "http://www.app.example/h5/close/index.html?device=oppo";
        } else if (brand.contains("huawei")) {
            url = "http://www.app.example/h5/close/index.html?device=hua";
        }
        return url;
    }

    /**
     * 发送一次 活动更新请求
     */
    private void sendUpdateActivityRequest() {
        LogUtil2.debug("SummaryPresenterImpl", "sendUpdateActivityReq()");
        // Visibility byte: 1 when the hide-track preference is true, else 0 (the default). The
        // request uses the activity ID that CreateActivityCallback stored just before.
        int activityVisible = PreferenceUtil.getBoolean(PreferenceUtil.KEY_HIDE_RUN_TRACK, false) ? 1 : 0;
        UpdateActivityRequest updateActivityRequest = new UpdateActivityRequest(MyApplication.getActivityId(), (byte) activityVisible);
        updateActivityRequest.setListener(new TimeoutListener<UpdateActivityResponse>("SummaryPresenterImpl") {
            @Override
            public void onTimeout() {

            }

            @Override
            public void onResponse(UpdateActivityResponse response) {
                if (response.getErrCode() == 0) {
                    // successfully sent the activity visibility
                }
            }
        });
        unregisterEvent(updateActivityRequest);
    }


    /**
     * A static class with a weak reference, so a pending request does not keep the presenter
     * alive. Its constructor takes the owner tag first and the presenter second, the reverse of
     * ActivitySummaryCallback.
     */
    private static class TrainingProgramCallback extends TimeoutListener<ViewTrainProgramResponse> {
        // 内部类持有外部类的引用，内存泄露风险，用弱引用消除
        private WeakReference<SummaryPresenterImpl> presenterRef;


        public TrainingProgramCallback(Object _this, SummaryPresenterImpl presenter) {
            super(_this);
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onTimeout() {
            if (presenterRef.get() != null) {
                presenterRef.get().onTrainingProgramRequestFailed2();
            }
        }

        @Override
        public void onResponse(ViewTrainProgramResponse trainingPlanMonthResponse) {
            if (presenterRef.get() != null) {
                // A zero error code passes the reply's program to the success path; any other code
                // is treated like a timeout.
                if (trainingPlanMonthResponse.getErrCode() == 0) {
                    presenterRef.get().onTrainingProgramRequestSucceed2(trainingPlanMonthResponse.getTrainingProgram());
                } else {
                    presenterRef.get().onTrainingProgramRequestFailed2();
                }
            }
        }
    }

    /**
     * A non-static inner class, so it calls the presenter's private methods directly and holds the
     * caller's context until the reply or timeout arrives.
     */
    private final class CreateActivityCallback extends TimeoutListener<CreateActivityResponse> {
        private int runType;
        private Context context;

        private CreateActivityCallback(Context context, int runType, Object _this) {
            super(_this);
            this.context = context;
            this.runType = runType;
        }

        @Override
        public void onTimeout() {
            // 显示用户等待界面
            startRunOffline(context, runType);
        }

        @Override
        public void onResponse(CreateActivityResponse createActivityResponse) {
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug("SummaryPresenterImpl", "[CreateActivityResponse] = " + createActivityResponse.toString());
            }
            // The IDs must be stored before requestStartActivity, because that method reads
            // getLivingId and sendUpdateActivityRequest reads getActivityId. A null reply or a
            // non-zero error code starts the run offline instead.
            if (createActivityResponse != null && createActivityResponse.getErrCode() == 0) {
                MyApplication.setActivityId(createActivityResponse.getActivityID());
                MyApplication.setLivingId(createActivityResponse.getLiveID());
                MyApplication.setStoredLivingId(createActivityResponse.getEncryptedLiveID());
                requestStartActivity(context, runType, createActivityResponse);
            } else {
                startRunOffline(context, runType);
            }
        }
    }

    /**
     * Same weak-reference pattern as TrainingProgramCallback, with the presenter as the first
     * constructor argument.
     */
    private static class ActivitySummaryCallback extends TimeoutListener<ActivitySummeryResponse> {
        // 内部类持有外部类的引用，内存泄露风险，用弱引用消除
        private WeakReference<SummaryPresenterImpl> presenterRef;

        public ActivitySummaryCallback(SummaryPresenterImpl presenter, Object _this) {
            super(_this);
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onTimeout() {
            if (presenterRef.get() != null) {
                presenterRef.get().reloadRunData();
            }
        }

        @Override
        public void onResponse(ActivitySummeryResponse activitySummeryResponse) {
            if (presenterRef.get() != null) {
                // Success shows and caches the summary through dispatchRunData. A null reply or a
                // non-zero error code falls back to the cached summary.
                if (activitySummeryResponse != null && activitySummeryResponse.getErrCode() == 0) {
                    LogUtil2.debug("SummaryPresenterImpl", "[ActivitySummeryResponse] = " + activitySummeryResponse.toString());
                    presenterRef.get().dispatchRunData(activitySummeryResponse.getSummery());
                } else {
                    presenterRef.get().reloadRunData();
                }
            }
        }
    }

    /******************************* 框架事件 ********************************/


    // =============== event ==================
    public void refreshTrainingProgram() {
        // If a program is already loaded, today's exercise is recomputed and the screen re-routed.
        // Otherwise the stored program ID decides: a cached file loads it locally, no file fetches
        // it from the server, and an empty ID shows the create-plan prompt.
        if (TrainingBiz.getTrainingProgram() != null) {
            TrainingBiz.getToDoExercise2(TrainingBiz.getTrainingProgram())
                .subscribe(new Action1<ExerciseInfoBean>() {
                    @Override
                    public void call(ExerciseInfoBean exerciseInfoBean) {
                        // 获取今日训练计划成功，照常显示
                        routeByTrainingState();
                    }
                });
        } else {
            String curTrainingProgramId = PreferenceUtil.getString(PreferenceUtil.currentTrainingProgramIdKey, "");
            LogUtil2.debug("SummaryPresenterImpl", "curTrainingProgramId = " + curTrainingProgramId);
            if (!TextUtils.isEmpty(curTrainingProgramId)) {
                if (LocalFileUtil.isFileExists(LocalFileUtil.getTrainingProgramPath(MyApplication.getSyncedAtUnused(), curTrainingProgramId))) {
                    ensureTrainingProgramLoaded();
                } else {
                    LogUtil2.debug("SummaryPresenterImpl", "cache file not exist");
                    loadTrainingProgram(curTrainingProgramId);
                }
            } else {
                view.showCreatePlanPrompt();
            }
        }
    }

    /**
     * 加载首页数据
     */
    public void initHomeData() {
        // 加载跑步数据到首页
        if (LocalFileUtil.isFileExists(LocalFileUtil.getActivitySummaryPath(MyApplication.getSyncedAtUnused()))) {
            // The cached summary is shown first so the screen is not empty while the server
            // request, which always runs next, is pending.
            subscribeRunData();
        }
        // 总是从服务器取数据
        loadActivitySummary(0L);
        // 加载是否跑第一次标识到首页
        routeByFirstRunFlag();
        // 初始化 Gps 定位
        initLocationClient();
    }

    public void onNoTrainingPlan() {
        // Storing false makes later routeByFirstRunFlag calls show the idle UI.
        PreferenceUtil.putBoolean(PreferenceUtil.KEY_FIRST_RUN, false);
        view.showIdleUi();
    }

    public void onEvent(PrestartRunEvent prestartRunEvent) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("SummaryPresenterImpl", "onEvent() called with: " +
                "prestartRunEvent = [" + prestartRunEvent + "]");
        }
        // Depends on MainActivity.instance being set, since that Activity hosts every dialog in
        // the flow. The event's trainId is passed on as the program ID for a runType 1 run.
        checkGpsAndNotifyThenStart(MainActivity.instance, 1, prestartRunEvent.trainId, prestartRunEvent.exerciseId);
    }

    public void onEvent(RecordEvent newTrainingPlanCreatedEvent) {
        LogUtil2.debug("SummaryPresenterImpl", "newTrainingPlanCreatedEvent");
        // Only re-routes from data TrainingBiz already holds; it does not reload the program.
        routeByTrainingState();
    }

    public void onEvent(MonthSummaryMarker exerciseFinishedEvent) {
        LogUtil2.debug("SummaryPresenterImpl", "exerciseFinishedEvent");
        // This and the next three handlers all funnel their events into refreshTrainingProgram.
        refreshTrainingProgram();
    }

    public void onEvent(WeekSummaryMarker giveUpTrainingProgramEvent) {
        LogUtil2.debug("SummaryPresenterImpl", "onEvent() called with: giveUpTrainingProgramEvent = ["
            + giveUpTrainingProgramEvent + "]");
        refreshTrainingProgram();
    }

    public void onEvent(DaySummaryMarker reLoadedCurTrainingProgramEvent) {
        LogUtil2.debug("SummaryPresenterImpl", "onEvent() called with: reLoadedCurTrainingProgramEvent = [" +
            reLoadedCurTrainingProgramEvent + "]");
        refreshTrainingProgram();
    }

    public void onEvent(ToggleState trainingProgramFinishedEvent) {
        LogUtil2.debug("SummaryPresenterImpl", "trainingProgramFinishedEvent");
        refreshTrainingProgram();
    }


    public void onEvent(ActivityNotifyMessage activityNotifyMessage) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("SummaryPresenterImpl", "onevent ActivityNotifyMessage");
            LogUtil2.debug("SummaryPresenterImpl", "[activity server ts] = " + activityNotifyMessage.getActivityTs());
            LogUtil2.debug("SummaryPresenterImpl", "[activity local ts] = " + MyApplication.getLastUpdateTime());
        }
        // Reloads from the server only when the server timestamp differs from the stored
        // last-update time; equal values change nothing.
        if (activityNotifyMessage.getActivityTs() != MyApplication.getLastUpdateTime()) {
            MyApplication.setUserId(activityNotifyMessage.getActivityTs());
            loadActivitySummary(0L);
        }
    }

    public void onEvent(ActivitySummery activitySummery) {
        LogUtil2.debug("SummaryPresenterImpl", "onEvent");
        // Shows a posted summary without caching it, unlike dispatchRunData.
        view.showSummary(activitySummery);
    }
    // =============== event ==================


}
