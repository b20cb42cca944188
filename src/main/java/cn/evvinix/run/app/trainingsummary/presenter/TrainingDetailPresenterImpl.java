/*
 * Drives the detail screen of one training plan supplied at construction. loadCalendar splits the
 * plan's exercises into Monday-first weeks of CalendarDay cells, pads the exercise list with nulls
 * to line up with those weeks, and passes both to the view. startTraining and handleTrainingClick
 * first ask MyApplication whether a run is already going. A new run passes GPS, location
 * permission, notification and recovery checks, then posts PrestartRunEvent and brings
 * MainActivity to the front.
 */
package cn.evvinix.run.app.trainingsummary.presenter;

import android.support.v7.app.AlertDialog;

import de.greenrobot.event.EventBus;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.main.data.PrestartRunEvent;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.run.biz.GpsManager;
import cn.evvinix.run.app.run.biz.LocalActivityData;
import cn.evvinix.run.app.run.biz.RecoverActivityStore;
import cn.evvinix.run.app.run.event.RunStopEvent;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.view.TrainingDetailView;
import cn.evvinix.run.app.trainingsummary.widget.CalendarDay;
import cn.evvinix.run.app.trainingsummary.widget.WeekData;
import cn.evvinix.run.message.ExerciseInfoBean;
import cn.evvinix.run.message.TrainingProgramInfo;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.NotifyUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrainingDetailPresenterImpl extends BasePresenter<TrainingDetailView> implements TrainingDetailPresenter {
    private String tag;
    /**
     * May be null; loadCalendar treats a null plan or an empty exercise list as no data.
     */
    private TrainingProgramInfo plan;

    public TrainingDetailPresenterImpl(TrainingDetailView view, TrainingProgramInfo plan) {
        super(view);
        this.tag = view.getClass().getSimpleName();
        this.plan = plan;
    }

    private ExerciseInfoBean selectedItem;

    /**
     * Checks run in this order, and a failure stops the chain: GPS off shows the GPS dialog,
     * missing location permission shows a notice, and disabled notifications offer a choice.
     * confirmResumeRun follows only when all checks pass or the user ignores the notification
     * warning.
     */
    private void checkGpsAndStartRunning(final Context context, final int trainingMode, final String trainingId, final int exerciseId) {
        LogUtil2.debug(tag, "checkGpsAndNotify2StartRunning");
        if (GpsManager.isGpsEnabled(context)) {
            if (! isLocationGranted(context)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.msg_permission_gps_disabled)).setPositiveButton(R.string.i_see, null).create().show();
                // No run starts here; the user has to tap start again after granting the
                // permission.
                return;
            }

            if (! NotifyUtils.isNotificationEnabled(context)) {
                LogUtil2.debug("TrainingDetailPresenterImpl", "通知处于禁用状态");
                AlertDialog.Builder liveDialogInfo = new AlertDialog.Builder(context);
                liveDialogInfo.setMessage(R.string.msg_notification_disabled).setTitle(R.string.tip);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener: the ignore button carries on to
                        // confirmResumeRun, while the settings button only opens notification
                        // settings and starts nothing.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            LogUtil2.debug("TrainingDetailPresenterImpl", "忽略通知设置提醒");
                            confirmResumeRun(context, trainingMode, trainingId, exerciseId);
                        } else if (which == DialogInterface.BUTTON_POSITIVE) {
                            LogUtil2.debug("TrainingDetailPresenterImpl", "打开通知设置面板");
                            NotifyUtils.openNotificationSettings(context);
                        }
                    }
                };
                liveDialogInfo.setNegativeButton(R.string.ignore, onClickListener);
                liveDialogInfo.setPositiveButton(R.string.go_to_set, onClickListener);
                final AlertDialog dialog = liveDialogInfo.create();
                // Neither the back key nor an outside tap dismisses it, so the user has to pick
                // one of the two buttons.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                confirmResumeRun(context, trainingMode, trainingId, exerciseId);
            }

        } else {
            // The cast requires context to be a BaseActivity; any other Context throws
            // ClassCastException.
            GpsManager.showGpsDialog((BaseActivity) context);
        }
    }


    private void startMainActivity(Context context, String trainingId, int exerciseId) {
        // Posted before the activity starts, so only subscribers already registered receive the
        // ids; CLEAR_TOP reuses an existing MainActivity in the task and closes the activities
        // above it.
        EventBus.getDefault().post(new PrestartRunEvent(trainingId, exerciseId));
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private boolean isLocationGranted(Context context) {
        boolean result = (context.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        LogUtil2.debug("TrainingDetailPresenterImpl", "[isGranted] = " + result);
        return result;
    }

    private void confirmResumeRun(final Context context, int trainingMode, final String trainingId, final int exerciseId) {
        // 检测此刻是否还有未正常完成的运动需要恢复
        if (RecoverActivityStore.isRunningOrNeedRecover2()) {
            LogUtil2.debug("TrainingDetailPresenterImpl", "恢复到上次未正常完成的活动");
            LogUtil2.debug("TrainingDetailPresenterImpl", "[liveID] = " + MyApplication.getLivingId());

            // Continue posts RunStopEvent(true) and starts no new run; the other button uploads
            // pending activities, deletes the recovery record, and only then starts the new run.
            // The dialog cannot be cancelled, so one of the two always happens.
            new AlertDialog.Builder(context).setMessage("继续上次未完成的跑步？")
                    .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            EventBus.getDefault().post(new RunStopEvent(true));
                        }
                    }).setNegativeButton("开起新跑步", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    LocalActivityData.uploadUnuploadedActivities(context.getApplicationContext());
                    RecoverActivityStore.deleteRecoverInfo();
                    startMainActivity(context, trainingId, exerciseId);
                }
            }).setCancelable(false).create().show();
        } else {
            startMainActivity(context, trainingId, exerciseId);
        }
    }


    /**
     * Expects exercises in ascending date order, since the first and last entries become the range
     * start and end. With no plan or no exercises, the view gets null data and -1 for both ends.
     */
    @Override
    public void loadCalendar() {
        if (this.plan == null || this.plan.exercises == null || this.plan.exercises.size() <= 0) {
            view.setCalendarData(null, -1, -1);
            view.setRecords((List<ExerciseInfoBean>) null);
            return;
        }
        List<ExerciseInfoBean> exercises = plan.exercises;
        long start = exercises.get(0).exerciseDate;
        long end = exercises.get(exercises.size() - 1).exerciseDate;

        Calendar cur = Calendar.getInstance();
        // cur is only read after the first exercise resets it, so the epoch value never reaches a
        // WeekData.
        cur.setTimeInMillis(0);

        CalendarDay[] data = null;
        List<WeekData> weekDates = new ArrayList<>();

        for (int i = 0; i < exercises.size(); i++) {
            ExerciseInfoBean exerciseItem = exercises.get(i);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(exerciseItem.exerciseDate);
            // 跨周
            if (i == 0 || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                // A page opens at the first exercise and at each exercise dated Monday, so every
                // later week needs a Monday entry to get its own page. Before a new page opens,
                // the previous one is saved, labelled with the year and month of its opening
                // exercise.
                if (data != null) {
                    int year = cur.get(Calendar.YEAR);
                    int month = cur.get(Calendar.MONTH);
                    WeekData weekData = new WeekData(year, month, data);
                    weekDates.add(weekData);
                }

                // 切换周和新建weekData
                cur.setTimeInMillis(exerciseItem.exerciseDate);
                // For the Gregorian calendar this is 7, so each page has seven cells.
                int max = cur.getActualMaximum(Calendar.DAY_OF_WEEK);
                data = new CalendarDay[max];

                // Days since Monday of the opening day: Monday 0 ... Sunday 6 (周日属于本周末尾).
                int opening = (cur.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                for (int j = 0; j < max; j++) {
                    Calendar weekCal = Calendar.getInstance();
                    weekCal.setTimeInMillis(cur.getTimeInMillis());
                    // For a Wednesday opening (offset 2), j = 0 lands on the Monday two days
                    // earlier and j = 6 on the following Sunday.
                    weekCal.add(Calendar.DAY_OF_MONTH, j - opening);

                    CalendarDay calendarDay = new CalendarDay(null, weekCal);
                    data[j] = calendarDay;
                }
            }


            // 周一为0，周日排在最后
            int index = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
            // Sunday is DAY_OF_WEEK 1, so 1 - 2 gives -1 and is moved to the last slot; Tuesday
            // gives 3 - 2 = 1.
            if (index == -1) {
                index = 6;
            }
            // data is never null here because the first iteration always opens a page; when two
            // exercises fall on one day, the later one stays as the marker.
            data[index].marker = exerciseItem;
        }
        // The loop saves a page only when the next one opens, so the final page is added here.
        if (data != null && data.length > 0) {
            int year = cur.get(Calendar.YEAR);
            int month = cur.get(Calendar.MONTH);
            WeekData weekData = new WeekData(year, month, data);
            weekDates.add(weekData);
        }

        // 首尾补空位，使记录按整周对齐
        List<ExerciseInfoBean> records = new ArrayList<>();
        Calendar cur2 = Calendar.getInstance();
        cur2.setTimeInMillis(start);
        // Leading blanks: a Thursday start gives 3 nulls and a Sunday start 6, so pages line up
        // with the calendar's Monday-first days.
        int startDay = (cur2.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        if (startDay > 0 && startDay < 7) {
            for (int i = 0; i < startDay; i++) {
                records.add(null);
            }
        }

        records.addAll(exercises);

        cur2.setTimeInMillis(end);
        // Trailing blanks fill up to Sunday: a Saturday end (DAY_OF_WEEK 7) gives 1 and a Monday
        // end (2) gives 6, while a Sunday end (1) gives 7, which the check below turns into none.
        int endDay = 7 - cur2.get(Calendar.DAY_OF_WEEK) + 1;
        if (endDay > 0 && endDay < 7) {
            for (int i = 0; i < endDay; i++) {
                records.add(null);
            }
        }

        view.setCalendarData(weekDates, start, end);
        view.setRecords(records);
    }

    /**
     * When MyApplication reports ready, MainActivity is simply brought back. When an activity id
     * above 0 is held, a toast asks the user to stop that run first. Otherwise the start checks
     * run in training mode 1, and the analytics event is sent as soon as they begin, whatever the
     * user then chooses.
     */
    @Override
    public void startTraining(Activity activity, String trainingId, ExerciseInfoBean item) {
        if (MyApplication.getInstance().isReady()) {
            LogUtil2.debug("TrainingDetailPresenterImpl", "training");
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        } else if (MyApplication.getActivityId() > 0L) {
            showToastMessage(MyApplication.getInstance().getString(R.string.toast_stop_running_first));
        } else {
            this.selectedItem = item;
            checkGpsAndStartRunning(activity, 1, trainingId, item.exerciseId);
            AnalyticsReporter.reportStringIntOp614(trainingId, item.exerciseId);
        }
    }


    /**
     * A run already in progress takes priority and only triggers onRecordStart. For plan state 0,
     * an item dated today shows as completed when exerciseState is 1 and as startable otherwise,
     * and other dates are compared with TrainingBiz's to-do exercise. For any other state nothing
     * is startable: completed items show as completed and the rest call
     * onVisibilityChanged(false). In both states, null items and type 1 items only reach
     * view.getClassName().
     */
    @Override
    public void handleTrainingClick(ExerciseInfoBean item, TrainingProgramInfo trainingInfo) {
        if (MyApplication.getInstance().isReady()) {
            LogUtil2.debug("TrainingDetailPresenterImpl", "有未完成的跑步");
            view.onRecordStart();
            return;
        }

        if (trainingInfo.state == 0) {
            if (item == null) {
                LogUtil2.debug("TrainingDetailPresenterImpl", "不在训练计划中");
                view.getClassName();
            } else {
                if (item.type == 1) {
                    view.getClassName();
                } else {
                    if (DateUtils.isToday(item.exerciseDate)) {
                        LogUtil2.debug("TrainingDetailPresenterImpl", "今天");
                        if (item.exerciseState == 1) {
                            view.showCompleted(item);
                        } else {
                            view.showStartTraining(item);
                        }
                    } else {
                        ExerciseInfoBean todayItem = TrainingBiz.getToDoExerciseInfo();
                        if (todayItem != null) {
                            // Only strictly earlier dates count as past; an item that is not today
                            // but has the same date as the to-do item falls to showNotStartable.
                            if (item.exerciseDate < todayItem.exerciseDate) {
                                LogUtil2.debug("TrainingDetailPresenterImpl", "过去的");
                                if (item.exerciseState == 1) {
                                    view.showCompleted(item);
                                } else {
                                    view.onVisibilityChanged(TrainingBiz.isNoExerciseToday());
                                }
                            } else {
                                LogUtil2.debug("TrainingDetailPresenterImpl", "未进行的");
                                view.showNotStartable(item);
                            }
                        } else {
                            view.getClassName();
                        }
                    }
                }
            }
        } else {
            if (item == null) {
                LogUtil2.debug("TrainingDetailPresenterImpl", "不在训练计划中");
                view.getClassName();
            } else if (item.type == 1) {
                view.getClassName();
            } else if (item.exerciseState == 1) {
                view.showCompleted(item);
            } else {
                view.onVisibilityChanged(false);
            }
        }
    }

    @Override
    public String getClassName() {
        return tag;
    }
}
