/*
 * Drives the simple training summary card and the path from a start-run tap to MainActivity.
 * onRecordStart fills the view with the program's date range and progress, then picks one of four
 * view states from TrainingBiz and the application's running state. startRun does one of three
 * things: returns to MainActivity, refuses with a toast, or walks a chain of checks before posting
 * a PrestartRunEvent and launching MainActivity. The checks are, in order: GPS on, fine-location
 * permission, notifications enabled, then an unfinished-run prompt. The lifecycle hooks only call
 * super, except onStart2, which does nothing.
 */
package cn.evvinix.run.app.trainingsummary.presenter;

import android.support.v7.app.AlertDialog;

import de.greenrobot.event.EventBus;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.main.data.IntBox;
import cn.evvinix.run.app.main.data.PrestartRunEvent;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.run.event.RunStopEvent;
import cn.evvinix.run.app.run.biz.GpsManager;
import cn.evvinix.run.app.run.biz.LocalActivityData;
import cn.evvinix.run.app.run.biz.RecoverActivityStore;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.view.ProgressView;
import cn.evvinix.run.message.TrainingProgramInfo;
import cn.evvinix.run.utils.NotifyUtils;
import cn.evvinix.run.utils.LogUtil2;

import java.text.SimpleDateFormat;

public class TrainingSimpleSummaryPresenterImpl extends BasePresenter<ProgressView> implements TrainingSimpleSummaryPresenter {
    private String tag;

    public TrainingSimpleSummaryPresenterImpl(ProgressView progressView) {
        super(progressView);
        // The view's simple class name is the log tag and the getClassName result.
        tag = progressView.getClass().getSimpleName();
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onResume2() {
        super.onResume2();
    }

    @Override
    public void onPause2() {
        super.onPause2();
    }

    @Override
    public void onStop2() {
        super.onStop2();
    }

    @Override
    public void onDestroy2() {
        super.onDestroy2();
    }

    /**
     * 开始跑步前检查：定位已开启且有定位权限、通知是否开启
     */
    private void checkGpsAndStart(final Context context, final int runType) {
        LogUtil2.debug(tag, "checkGpsAndNotify2StartRunning");
        // Each failed check stops the chain. GPS off shows the GPS dialog, and the context must be
        // a BaseActivity for that cast. Missing permission shows an information dialog, and only
        // after both pass are notifications checked.
        if (GpsManager.isGpsEnabled(context)) {
            if (!isLocationPermissionGranted(context)) {
                new AlertDialog.Builder(context).
                        setMessage(context.getString(R.string.msg_permission_gps_disabled))
                        .setPositiveButton(R.string.i_see, null)
                        .create().show();
            } else {
                // With notifications off, choosing ignore continues to the run, while choosing
                // settings opens them without starting the run, so the user must tap start again.
                if (!NotifyUtils.isNotificationEnabled(context)) {
                    LogUtil2.debug("TrainingSimpleSummaryPresenterImpl", "通知处于禁用状态");
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.msg_notification_disabled).setTitle(R.string.tip);
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                LogUtil2.debug("TrainingSimpleSummaryPresenterImpl", "忽略通知设置提醒");
                                resumeOrStartNewRun(context, runType);
                            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                LogUtil2.debug("TrainingSimpleSummaryPresenterImpl", "打开通知设置面板");
                                NotifyUtils.openNotificationSettings(context);
                            }
                        }
                    };
                    builder.setNegativeButton(R.string.ignore, dialogClickListener).setPositiveButton(R.string.go_to_set, dialogClickListener);
                    AlertDialog alertDialog = builder.create();
                    // Neither back nor an outside touch dismisses the dialog, so one of the two
                    // buttons always decides.
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                } else {
                    resumeOrStartNewRun(context, runType);
                }
            }
        } else {
            GpsManager.showGpsDialog((BaseActivity) context);
        }
    }

    private boolean isLocationPermissionGranted(Context context) {
        // Only ACCESS_FINE_LOCATION is checked, through the package manager for this app's own
        // package.
        boolean isGranted = context.getPackageManager()
                        .checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        LogUtil2.debug("TrainingSimpleSummaryPresenterImpl", "[isGranted] = " + isGranted);
        return isGranted;
    }
    private void startMainActivity(Context context, String programId, int toDoExerciseId) {
        // The event carries the program id and the next exercise id and is posted before the
        // activity starts; CLEAR_TOP closes the activities above an existing MainActivity in the
        // task.
        EventBus.getDefault().post(new PrestartRunEvent(programId, toDoExerciseId));
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private void resumeOrStartNewRun(final Context context, int runType) {
        // When a previous run is still running or awaits recovery, the user must choose in a
        // dialog that cannot be cancelled. Continue posts RunStopEvent(true). A new run first
        // uploads unuploaded local activities and deletes the recovery info, then starts.
        if (RecoverActivityStore.isRunningOrNeedRecover2()) {
            LogUtil2.debug("TrainingSimpleSummaryPresenterImpl", "恢复到上次未正常完成的活动");
            LogUtil2.debug("TrainingSimpleSummaryPresenterImpl", "[liveID] = " + MyApplication.getLivingId());
            new AlertDialog.Builder(context).setMessage("继续上次未完成的跑步？")
                    .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventBus.getDefault().post(new RunStopEvent(true));
                        }
                    }).setNegativeButton("开起新跑步", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LocalActivityData.uploadUnuploadedActivities(context.getApplicationContext());
                    RecoverActivityStore.deleteRecoverInfo();
                    startMainActivity(context, TrainingBiz.getProgramId(), TrainingBiz.getToDoExerciseId());
                }
            }).setCancelable(false).create().show();
        } else {
            startMainActivity(context, TrainingBiz.getProgramId(), TrainingBiz.getToDoExerciseId());
        }
    }

    @Override
    public void onRecordStart() {

        TrainingProgramInfo programInfo = TrainingBiz.getTrainingProgram();
        if(programInfo != null){
            // The range runs from the program's startTime to TrainingBiz's end time, formatted as
            // month and day in the default locale.
            SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
            view.showMessage(format.format(programInfo.startTime)
                    +"-"+format.format(TrainingBiz.getProgramEndTime()));
            view.showError(TrainingBiz.getExerciseProgress2());
        }
        // With no exercise today the view shows empty. With one today, a running app posts IntBox
        // with the home index, a finished exercise shows retry, and otherwise view.onRecordStart
        // is called.
        if (TrainingBiz.hasExerciseToday()) {
            LogUtil2.debug("TrainingSimpleSummaryPresenterImpl", "has exercise today");
            if(MyApplication.getInstance().isReady()){
                LogUtil2.debug("TrainingSimpleSummaryPresenterImpl", "training");
                EventBus.getDefault().post(new IntBox(MainActivity.INDEX_HOME));
                view.getClassName();
            }else if(TrainingBiz.isCurrentExerciseFinished()){
                view.showRetry();
            } else {
                view.onRecordStart();
            }
        } else {
            LogUtil2.debug("TrainingSimpleSummaryPresenterImpl", "no exercise today");
            view.showEmpty();
        }
    }

    @Override
    public void startRun(Context context) {
        // isReady is checked first, so an in-progress run just returns to MainActivity. A positive
        // activity id without isReady only shows a toast. Otherwise the check chain starts with
        // run type 1 and an analytics event is reported.
        if (MyApplication.getInstance().isReady()) {
            LogUtil2.debug("TrainingSimpleSummaryPresenterImpl", "training");
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }else if(MyApplication.getActivityId() > 0){
            showToastMessage(MyApplication.getInstance().getString(R.string.toast_stop_running_first));
        }else {
            checkGpsAndStart(context, 1);
            AnalyticsReporter.reportStringOp605(TrainingBiz.getProgramId());
        }
    }

    @Override
    public String getClassName() {
        return tag;
    }
}
