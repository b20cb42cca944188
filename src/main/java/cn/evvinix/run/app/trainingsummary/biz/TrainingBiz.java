/*
 * Keeps the current training program and the progress worked out from it in static fields for the
 * life of the process. The data is backed by a program file handled through TrainingProgramCache
 * and by preference keys for the current program id and a chosen overdue exercise. On startup the
 * stored id is read, the program is loaded, and getToDoExercise2 scans its exercises on a
 * computation thread: it picks the next exercise due, counts the total, finished and overdue ones,
 * and fixes the end time. A finished run goes through updateTrainingProgramInfo2, which marks an
 * exercise done, then either saves the program or, on the last day, judges success and ends the
 * program. Results are announced through EventBus events.
 */
package cn.evvinix.run.app.trainingsummary.biz;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.trainingplan.event.RecordEvent;
import cn.evvinix.run.app.trainingsummary.cache.TrainingProgramCache;
import cn.evvinix.run.app.trainingsummary.model.MonthSummaryMarker;
import cn.evvinix.run.app.trainingsummary.model.ToggleState;
import cn.evvinix.run.app.trainingsummary.model.WeekSummaryMarker;
import cn.evvinix.run.message.ExerciseInfoBean;
import cn.evvinix.run.message.TrainingProgramInfo;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.util.Calendar;
import java.util.List;

/**
 * 此类的目的，只是保存本次启动的内存中训练计划中的一些状态
 */
public class TrainingBiz {

  /**
   * Set by saveNewlyCreatedTrainingProgram, saveProgram and the startup loads, and cleared by
   * clearState.
   */
  private static TrainingProgramInfo sTrainingProgramInfoBean;  // 当前激活的训练计划，可空
  /**
   * The first type-0 exercise dated today or later, in list order, as chosen by the scan; null
   * when none is left.
   */
  private static ExerciseInfoBean sToDoExerciseInfoBean;    // 下一次(可以做的)的 exercise
  private static ExerciseInfoBean sExpiredExerciseInfoBean; //另一种下一次(可以做的)的 exercise
  /**
   * Counts only type-0 exercises and is recomputed from zero on each scan; getExerciseProgress2
   * and isTrainingSucceed2 divide by it.
   */
  private static int sExerciseProcessCount = 0;   // 训练总数
  /**
   * Type-0 exercises with exerciseState 1; rebuilt by the scan and incremented by
   * handleExerciseCompleted.
   */
  private static int sExerciseFinishCount = 0;
  /**
   * Stays -1 until a scan has seen a type-0 exercise; afterwards it holds 23:59 on the day of the
   * last one.
   */
  private static long sTrainingProgramEndTime = -1; // 一个utc的时间戳
  /**
   * Read only in initTrainingDataObservable, where true writes program state 1 after a program
   * loads.
   */
  private static boolean sFinishOnboarding = false;
  /**
   * Set by the scan from the to-do exercise's state and set true when that exercise is completed;
   * clearState leaves it alone.
   */
  private static boolean sTodayExerciseFinish = false; //今天的训练计划是否完成
  /**
   * Keeps the last to-do id seen, so getToDoExerciseId still returns it after the to-do exercise
   * is cleared.
   */
  private static int sCurrentExcerciseId = 0;  //当前这一场的训练id
  /**
   * Filled from the program's trainID by getProgramStartTime and kept after clearState.
   */
  private static long sTrainStartTime = 0;    //训练计划开始时间

  /**
   * Filled from the program's trainGroup by getProgramDays and kept after clearState.
   */
  private static int sTrainDays = 0;  //训练计划天数

  /**
   * Unfinished type-0 exercises dated before today; decremented when an overdue exercise is
   * completed.
   */
  private static int sUnFinishedExerciseCount = 0;

  private static Observable<TrainingProgramInfo> readCachedProgram(String trainingProgramId) {
    return TrainingProgramCache.readProgram(trainingProgramId);
  }

  public static Observable<TrainingProgramInfo> readProgram(String trainingProgramId) {
    return TrainingProgramCache.readProgram(trainingProgramId);
  }

  /**
   * Clears only the program and the two exercise references; the counts, end time, flags and
   * sTrainingProgramId keep their values until the next scan or assignment.
   */
  public static void clearState() {
    sTrainingProgramInfoBean = null;
    sToDoExerciseInfoBean = null;
    sExpiredExerciseInfoBean = null;
  }

  /**
   * An activityId of 0 means no activity was recorded: any chosen overdue exercise is dropped from
   * memory and preferences and nothing is marked done.
   */
  public static  void updateTrainingProgramInfo2(long activityId) {

    LogUtil2.debug("TrainingBiz", "updateTrainingProgramInfo() called with: " + "activityId = " + activityId);

    if (activityId != 0) {

      handleExerciseCompleted(activityId);

    } else {

      if (sExpiredExerciseInfoBean != null) {

        setToDoExpiredExercise(null);

      }
    }

  }

  /**
   * Keeps memory and the preference key in step; passing null removes the key so a later scan will
   * not select that overdue exercise again.
   */
  public static void setToDoExpiredExercise(ExerciseInfoBean exerciseInfoBean) {

    LogUtil2.debug("TrainingBiz", "setToDoExpiredExercise() called with: " + "exerciseInfoBean = [" + (exerciseInfoBean != null ? exerciseInfoBean.toJson() : "null") + "]");

    sExpiredExerciseInfoBean = exerciseInfoBean;

    if (exerciseInfoBean != null) {

      PreferenceUtil.putInt(PreferenceUtil.toDoExpiredExerciseKey, exerciseInfoBean.exerciseId);

    } else {

      PreferenceUtil.removeKey(PreferenceUtil.toDoExpiredExerciseKey);

    }

  }

  /**
   * 新建训练计划, 清除内存状态并保存本次训练计划
   */
  public static void handleNewTrainingProgramCreated2(TrainingProgramInfo info) {

    LogUtil2.debug("TrainingBiz", "handleNewTrainingProgramCreated() called with: " );

    // State is cleared first so exercises from the previous program are not kept while the new
    // scan runs on another thread.
    clearState();
    saveNewlyCreatedTrainingProgram(info);

  }

  /**
   * The threshold is duration times succRatio of the overdue exercise if one is chosen, else of
   * the to-do exercise. For example, duration 5000 and succRatio 0.8 give 4000, so 4000 passes and
   * 3999 fails. With neither set the threshold is 1 × 0, so any non-negative distance passes.
   */
  public static boolean isExerciseCompleted2(int distance) {

    LogUtil2.debug("TrainingBiz", "isExerciseCompleted() returned: " );

    float exerciseDistanceNumberWithSuccessRate = 1;
    float originalExerciseDistanceNumber = 0;

    if (sExpiredExerciseInfoBean != null) {

      exerciseDistanceNumberWithSuccessRate = sExpiredExerciseInfoBean.succRatio;
      originalExerciseDistanceNumber = sExpiredExerciseInfoBean.duration;

    } else if (sToDoExerciseInfoBean != null) {

      exerciseDistanceNumberWithSuccessRate = sToDoExerciseInfoBean.succRatio;
      originalExerciseDistanceNumber = sToDoExerciseInfoBean.duration;
    }

    return distance >= (exerciseDistanceNumberWithSuccessRate * originalExerciseDistanceNumber);

  }

  /**
   * Prefers the overdue exercise and writes its id to the preference key again on every call;
   * returns null when neither exercise is set.
   */
  public static ExerciseInfoBean getExerciseInfo2() {

    LogUtil2.debug("TrainingBiz", "getExerciseInfo() called with: " );

    ExerciseInfoBean toDoExerciseInfo = sToDoExerciseInfoBean;

    if (sExpiredExerciseInfoBean != null) {

      toDoExerciseInfo = sExpiredExerciseInfoBean;

      PreferenceUtil.putInt(PreferenceUtil.toDoExpiredExerciseKey, toDoExerciseInfo.exerciseId);

    }

    return toDoExerciseInfo;

  }

  /**
   * Nothing runs until someone subscribes; then the scan runs on a computation thread, stores
   * sToDoExerciseInfoBean there, and the result (possibly null) is delivered on the main thread.
   */
  public static Observable<ExerciseInfoBean> getToDoExercise2(final TrainingProgramInfo programInfoBean) {

    LogUtil2.debug("TrainingBiz", "getToDoExercise() called" );

    return Observable
        .create(new Observable.OnSubscribe<ExerciseInfoBean>() {

          @Override
          public void call(Subscriber<? super ExerciseInfoBean> subscriber) {

            sToDoExerciseInfoBean = getToDoExerciseInfoBean(programInfoBean);

            subscriber.onNext(sToDoExerciseInfoBean);

            subscriber.onCompleted();

          }

        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.computation());

  }

  /**
   * Either an overdue exercise must be chosen or sToDoExerciseInfoBean must be set, since the
   * branch taken dereferences it.
   */
  private static void handleExerciseCompleted(long activityId) {

    LogUtil2.debug("TrainingBiz", "handleExerciseCompleted() called with: " );

    sExerciseFinishCount++;

    if (sExpiredExerciseInfoBean != null) {

      // This bean is an element of sTrainingProgramInfoBean.exercises, so the change is part of
      // what the save below writes to the file.
      sExpiredExerciseInfoBean.exerciseState = 1;
      sExpiredExerciseInfoBean.activityId = activityId;

      sUnFinishedExerciseCount--;

      setToDoExpiredExercise(null);

    } else {

      sToDoExerciseInfoBean.exerciseState = 1;
      sToDoExerciseInfoBean.activityId = activityId;

      // Only completing the to-do exercise marks today finished; a made-up overdue exercise does
      // not.
      sTodayExerciseFinish = true;

    }

    // The last-day check uses the to-do exercise's date, even when the exercise just completed was
    // an overdue one.
    if (isLastExercise()) {

      handleTrainingProgramCompleted();

    } else {

      // 保存sTrainingProgramInfoBean
      TrainingProgramCache.saveProgram(sTrainingProgramInfoBean, new Action1<Integer>() {

        @Override
        public void call(Integer op) {

          LogUtil2.debug("TrainingBiz", "sTrainingProgramInfoBean saved");

          // Posted only after the file write, on the io thread the write ran on.
          EventBus.getDefault().post(new MonthSummaryMarker());

        }
      });

    }

  }

  /**
   * Writes the program asynchronously, records its id as current, then rescans. RecordEvent is
   * posted on the main thread once the scan has completed.
   */
  public static void saveNewlyCreatedTrainingProgram(TrainingProgramInfo trainingProgramInfoBean) {

    LogUtil2.debug("TrainingBiz", "saveNewlyCreatedTrainingProgram() called with: " + "trainingProgramInfoBean = [" + trainingProgramInfoBean + "]");

    TrainingProgramCache.saveProgram(trainingProgramInfoBean);

    LogUtil2.debug("TrainingBiz", "current training program id key = " + PreferenceUtil.currentTrainingProgramIdKey);

    PreferenceUtil.putString(
            PreferenceUtil.currentTrainingProgramIdKey,
        trainingProgramInfoBean.currentTrainId
    );
    // Updated here too, so getProgramId does not return the previous program's id.
    sTrainingProgramId = trainingProgramInfoBean.currentTrainId;

    sTrainingProgramInfoBean = trainingProgramInfoBean;

    // 系统或手动创建新训练计划
    getToDoExercise2(sTrainingProgramInfoBean)
        .subscribe(new Subscriber<ExerciseInfoBean>() {

          @Override
          public void onCompleted() {

          EventBus.getDefault().post(new RecordEvent(sTrainingProgramInfoBean));

          }

          @Override
          public void onError(Throwable throwable) {
          }

          @Override
          public void onNext(ExerciseInfoBean exerciseInfoBean) {

            // The scan has already stored this value; it is assigned again here on the main
            // thread.
            sToDoExerciseInfoBean = exerciseInfoBean;

          }
        });

  }

  /**
   * Also true when no to-do exercise is set.
   */
  public static boolean isNoExerciseToday() {

    return !hasExerciseToday();
  }

  public static int getUnfinishedExerciseCount() {
    return sUnFinishedExerciseCount;
  }

  /**
   * 保存
   */
  public static void saveProgram(TrainingProgramInfo program) {
    // Unlike saveNewlyCreatedTrainingProgram, this neither rescans the exercises nor updates
    // sTrainingProgramId.
    TrainingProgramCache.saveProgram(program);

    LogUtil2.debug("TrainingBiz", "current training program id key = " + PreferenceUtil.currentTrainingProgramIdKey);

    PreferenceUtil.putString(
            PreferenceUtil.currentTrainingProgramIdKey,
            program.currentTrainId
    );

    sTrainingProgramInfoBean = program;
  }

  /**
   * Needs both conditions: the end time has passed and the application is not ready. Before any
   * scan the end time is -1, so the first condition already holds.
   */
  public static boolean isProgramExpired() {
    return sTrainingProgramEndTime < System.currentTimeMillis()
            && !MyApplication.getInstance().isReady();
  }

  public static TrainingProgramInfo getTrainingProgram() {
    return sTrainingProgramInfoBean;
  }

  public static ExerciseInfoBean getToDoExerciseInfo() {
    return sToDoExerciseInfoBean;
  }

  private static ExerciseInfoBean getToDoExerciseInfoBean(TrainingProgramInfo yearMonthExerciseInfoBean) {

    LogUtil2.debug("TrainingBiz", "getToDoExerciseInfoBean() called" );

    ExerciseInfoBean exerciseInfoBean = null;

    if (yearMonthExerciseInfoBean != null) {

      List<ExerciseInfoBean> originalExerciseList = yearMonthExerciseInfoBean.exercises;

      if (originalExerciseList != null && originalExerciseList.size() > 0) {

        // The counters are reset here so a rescan of the same program does not count twice; a null
        // or empty list leaves the previous counts in place.
        sExerciseProcessCount = 0;
        sExerciseFinishCount = 0;
        sUnFinishedExerciseCount = 0;

        // Midnight today in local time. An exercise dated at or after it counts as due today or
        // later; one a millisecond earlier counts as overdue.
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long today = calendar.getTimeInMillis();

        for (ExerciseInfoBean exerciseInfoBean1 : originalExerciseList) {

          // Exercises of any other type neither count toward the totals nor can be chosen.
          if (exerciseInfoBean1.type == 0) {

            sExerciseProcessCount++;

            // 最后一条的日期作为训练计划结束时间
            sTrainingProgramEndTime = exerciseInfoBean1.exerciseDate;

            if (exerciseInfoBean1.exerciseState == 1) {
              sExerciseFinishCount++;
            }

            LogUtil2.debug("TrainingBiz", " today = " + today + " exercise date = " + exerciseInfoBean1.exerciseDate);

            // The first match in list order becomes the to-do exercise whether or not it is
            // finished, and its state decides sTodayExerciseFinish.
            if (exerciseInfoBean == null && exerciseInfoBean1.exerciseDate >= today) {

              if (exerciseInfoBean1.exerciseState == 1) {
                sTodayExerciseFinish = true;
              } else {
                sTodayExerciseFinish = false;
              }
              
              exerciseInfoBean = exerciseInfoBean1;

            }

            // Each overdue unfinished exercise is counted, and the one whose id matches the stored
            // preference is restored as the chosen overdue exercise.
            if (exerciseInfoBean1.exerciseState != 1 && exerciseInfoBean1.exerciseDate < today) {

              sUnFinishedExerciseCount++;

              int exerciseId = PreferenceUtil.getInt(PreferenceUtil.toDoExpiredExerciseKey);

              if (exerciseId == exerciseInfoBean1.exerciseId) {
                setToDoExpiredExercise(exerciseInfoBean1);
              }

            }

          }

        } //forloop

        // Moves the end time to 23:59 of the last exercise's day, keeping its seconds and
        // milliseconds; for example 10:30:15 becomes 23:59:15.
        calendar.setTimeInMillis(sTrainingProgramEndTime);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);

        sTrainingProgramEndTime = calendar.getTimeInMillis();

        LogUtil2.debug(
                "TrainingBiz",
                "getTrainingProgramEndTime setted = " + sTrainingProgramEndTime + " sUnFinishedExerciseCount = " + sUnFinishedExerciseCount
        );

        if (isProgramExpired()) {

          // Writes state 1 when the program has expired; nothing in this method clears it.
          PreferenceUtil.putInt(PreferenceUtil.trainingProgramStateKey, 1);

        }

      } //subexercise

    }  //yearmonthexerciseinfo

    LogUtil2.debug("TrainingBiz", "total exercise count = " + sExerciseProcessCount + " finished exercise count = " + sExerciseFinishCount);

    LogUtil2.debug("TrainingBiz", "getToDoExerciseInfoBean() returned: " + (exerciseInfoBean == null ? "null" : exerciseInfoBean.toJson()));

    return exerciseInfoBean;

  }

  public static int getExerciseProgress2() {
    // Integer percentage, rounded down: 3 finished of 7 gives 300 / 7 = 42.
    int progress = sExerciseFinishCount * 100 / sExerciseProcessCount;
    LogUtil2.debug("TrainingBiz", "getExerciseProgress() returned: " + progress);
    return progress;
  }

  public static boolean isTrainingSucceed2() {

    LogUtil2.debug("TrainingBiz", "isTrainingSucceed() called with: " );

    // Uses the program's succRatio, or 0.8 without a program; for example 8 finished of 10 gives
    // 0.8, which passes at 0.8.
    float trainingSucceedRate = sTrainingProgramInfoBean != null ? sTrainingProgramInfoBean.succRatio : 0.8f;

    return sExerciseFinishCount * 1.0f / sExerciseProcessCount >= trainingSucceedRate;

  }

  /**
   * Compares only the day of the year of the to-do date and the end time; for example day 120
   * against day 120 is true. Returns false when there is no to-do exercise.
   */
  public static boolean isLastExercise() {

    LogUtil2.debug("TrainingBiz", "isLastExercise() called" );

    boolean isLast = false;

    if (sToDoExerciseInfoBean != null) {

      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(sToDoExerciseInfoBean.exerciseDate);

      int day = calendar.get(Calendar.DAY_OF_YEAR);

      calendar.setTimeInMillis(sTrainingProgramEndTime);

      int endDay = calendar.get(Calendar.DAY_OF_YEAR);

      LogUtil2.debug("TrainingBiz", "day = " + day+"end day = " + endDay);

      isLast = day == endDay;

    }

    LogUtil2.debug("TrainingBiz", "isLastExercise() returned: " + isLast);

    return isLast;

  }

  public static boolean isCurrentExerciseFinished() {
    return sTodayExerciseFinish;
  }

  public static long getProgramEndTime() {
    LogUtil2.debug("TrainingBiz", "getTrainingProgramEndTime() returned: " + sTrainingProgramEndTime);
    return sTrainingProgramEndTime;
  }

  public static boolean hasExerciseToday() {
    // DateUtils.isToday compares against the device's current local day.
    boolean hasIt = sToDoExerciseInfoBean != null && DateUtils.isToday(sToDoExerciseInfoBean.exerciseDate);
    Log.d("TrainingBiz", "hasExereciseAtToday() returned: " + hasIt);
    return hasIt;
  }

  /**
   * Filled lazily from preferences by getProgramId, and assigned directly by
   * saveNewlyCreatedTrainingProgram and both init methods.
   */
  private static String sTrainingProgramId;

  /**
   * While the cached id is empty, each call reads the preference again; the result is "" when no
   * id is stored.
   */
  public static String getProgramId() {

    if (TextUtils.isEmpty(sTrainingProgramId)) {

      sTrainingProgramId = PreferenceUtil.getString(PreferenceUtil.currentTrainingProgramIdKey, "");
    }

    return sTrainingProgramId;
  }

  /**
   * Fire-and-forget startup: the file is read on the io scheduler, then the scan runs on a
   * computation thread, and the results go only into the static fields. With no stored id it only
   * clears state.
   */
  public static void initTrainingData2() {

    clearState();

    sTrainingProgramId = PreferenceUtil.getString(PreferenceUtil.currentTrainingProgramIdKey, "");

    LogUtil2.debug("TrainingBiz", "initTrainingData() called with: " + sTrainingProgramId);

    if (!TextUtils.isEmpty(sTrainingProgramId)) {
      readCachedProgram(sTrainingProgramId)
          .subscribe(new Subscriber<TrainingProgramInfo>() {
            @Override
            public void onCompleted() {
              LogUtil2.debug("TrainingBiz", "getCurProgram onCompleted");
            }

            @Override
            public void onError(Throwable throwable) {
              LogUtil2.error("TrainingBiz", "getCurProgram = " + (throwable != null ? throwable.getMessage() : ""));
            }

            @Override
            public void onNext(TrainingProgramInfo trainingProgramInfoBean) {

              // May be null if the file was missing or could not be read; the scan then returns
              // null.
              sTrainingProgramInfoBean = trainingProgramInfoBean;

              getToDoExercise2(trainingProgramInfoBean)
                  .subscribe(new Subscriber<ExerciseInfoBean>() {
                    @Override
                    public void onCompleted() {

                      LogUtil2.debug("TrainingBiz", "getToDoExercise onCompleted");

                    }

                    @Override
                    public void onError(Throwable throwable) {

                      LogUtil2.error("TrainingBiz", "getToDoExercise = " + (throwable != null ? throwable.getMessage() : ""));

                    }

                    @Override
                    public void onNext(ExerciseInfoBean exerciseInfoBean) {

                      LogUtil2.debug("TrainingBiz", "getToDoExercise onNext");

                    }
                  });
            }
          });
    }
  }

  /**
   * Does the same load as initTrainingData2 but hands it back as an Observable the caller must
   * subscribe to; it emits the to-do exercise. An empty stored id is still passed to readProgram.
   */
  public static Observable<ExerciseInfoBean> initTrainingDataObservable() {

    clearState();

    sTrainingProgramId = PreferenceUtil.getString(PreferenceUtil.currentTrainingProgramIdKey, "");

    LogUtil2.debug("TrainingBiz", "initTrainingData() called with: " + sTrainingProgramId);

    return readProgram(sTrainingProgramId)
        .observeOn(Schedulers.computation())
        .flatMap(new Func1<TrainingProgramInfo, Observable<ExerciseInfoBean>>() {
          @Override
          public Observable<ExerciseInfoBean> call(TrainingProgramInfo trainingProgramInfoBean) {
            if (trainingProgramInfoBean != null) {
              sTrainingProgramInfoBean = trainingProgramInfoBean;

              if (sFinishOnboarding) {

                PreferenceUtil.putInt(PreferenceUtil.trainingProgramStateKey, 1);

              }
            }

            // A null program still goes through getToDoExercise2, which then emits null.
            return getToDoExercise2(trainingProgramInfoBean);
          }
        });
  }

  /**
   * 训练计划过期（需要重新开始一个训练计划)
   * 1.删除当前计划
   * 2.清内存
   */
  public static void handleProgramExpired() {

    LogUtil2.debug("TrainingBiz", "handleTrainingProgramExpired() called with: " );

    // 删除当前计划
    TrainingProgramCache.deleteProgram(PreferenceUtil.getString(PreferenceUtil.currentTrainingProgramIdKey));
    PreferenceUtil.removeKey(PreferenceUtil.currentTrainingProgramIdKey);
    // 清内存
    TrainingBiz.clearState();
  }


  /**
   * Falls back to the last id seen once the to-do exercise is cleared, or 0 if none was ever seen.
   */
  public static int getToDoExerciseId() {

    if (sToDoExerciseInfoBean != null) {

      sCurrentExcerciseId = sToDoExerciseInfoBean.exerciseId;

    }

    return sCurrentExcerciseId;

  }

  /**
   * Returns the program's trainID field, cached so the value survives clearState.
   */
  public static long getProgramStartTime() {

    if (sTrainingProgramInfoBean != null) {

      sTrainStartTime = sTrainingProgramInfoBean.trainID;

    }

    return sTrainStartTime;

  }

  /**
   * Returns the program's trainGroup field, cached the same way.
   */
  public static int getProgramDays() {

    if (sTrainingProgramInfoBean != null) {

      sTrainDays = sTrainingProgramInfoBean.trainGroup;

    }

    return sTrainDays;

  }

  /**
   * 放弃训练计划
   */
  public static void handleGiveUpTrainingProgram2() {

    // Unlike handleProgramExpired, the program file is left on disk; only the current-id key and
    // memory are cleared before WeekSummaryMarker is posted.
    LogUtil2.debug("TrainingBiz", "handleGiveUpTrainingProgram() called with: " );

    PreferenceUtil.removeKey(PreferenceUtil.currentTrainingProgramIdKey);
    clearState();

    EventBus.getDefault().post(new WeekSummaryMarker());
  }

  /**
   * Reached when the completed exercise falls on the last day. The program file stays, the
   * current-id key is removed, and ToggleState carries the success result.
   */
  private static void handleTrainingProgramCompleted() {

    LogUtil2.debug("TrainingBiz", "handleTrainingProgramCompleted() called with: " );

    LogUtil2.debug("TrainingBiz", "整个训练计划完成");

    // Judged before clearState so the program's own succRatio applies.
    boolean succeed = isTrainingSucceed2();

    PreferenceUtil.removeKey(PreferenceUtil.currentTrainingProgramIdKey);
    clearState();

    EventBus.getDefault().post(new ToggleState(succeed));

  }

}
