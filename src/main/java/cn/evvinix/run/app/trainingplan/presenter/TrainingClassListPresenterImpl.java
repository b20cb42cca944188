/*
 * Builds the training class list for a TrainingClassListView. fetchPlans asks the server when the
 * network is up; otherwise it reads ClassListCache. A server reply with error code 0 goes to
 * loadPlans, which saves the manifest to the cache. A timeout, a failed reply or an offline start
 * falls back to the cache through reloadPlans or loadLocalPlans. Both paths turn
 * TrainingProgramSimpleInfo entries into PlanSettings on a computation thread and deliver the list
 * on the main thread. Every subscription is held in compositeSubscription and released in
 * onDestroy2, which also unregisters from EventBus after the registration in onCreate2.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import de.greenrobot.event.EventBus;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.evvinix.run.app.api.RunApi;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.trainingplan.cache.ClassListCache;
import cn.evvinix.run.app.trainingplan.event.RecordEvent;
import cn.evvinix.run.app.trainingplan.model.PlanSettings;
import cn.evvinix.run.app.trainingplan.ui.TrainingClassDetailActivity;
import cn.evvinix.run.app.trainingplan.view.TrainingClassListView;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.model.MonthSummaryMarker;
import cn.evvinix.run.app.trainingsummary.model.ToggleState;
import cn.evvinix.run.app.trainingsummary.model.WeekSummaryMarker;
import cn.evvinix.run.app.trainingsummary.ui.TrainingScheduleActivity;
import cn.evvinix.run.message.TrainingProgramInfo;
import cn.evvinix.run.message.TrainingProgramListResponse;
import cn.evvinix.run.message.TrainingProgramSimpleInfo;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.NetworkUtils;
import cn.evvinix.run.utils.TimeHelper;


import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TrainingClassListPresenterImpl extends BasePresenter<TrainingClassListView> implements TrainingClassPresenter {

  private static final String TAG = "TrainingClassListPresenterImpl";

  /**
   * Passed as the request tag in fetchPlans and returned by getClassName; showTrainingClasses
   * declares a local of the same name that hides this field.
   */
  private String groupId;

  /**
   * Collects both loading pipelines so onDestroy2 can cancel them together; in RxJava 1, a
   * subscription added after unsubscribe is itself unsubscribed at once.
   */
  private CompositeSubscription compositeSubscription = new CompositeSubscription();

  public TrainingClassListPresenterImpl(TrainingClassListView view, String groupId) {
    super(view);
    this.groupId = groupId;
  }

  /**
   * A static nested class holding the presenter through a WeakReference, so a pending request does
   * not keep the presenter reachable. If the presenter has been collected, the timeout and the
   * response are both dropped.
   */
  private static class TrainingProgramListSubscriber extends TimeoutListener<TrainingProgramListResponse> {

    private WeakReference<TrainingClassListPresenterImpl> presenterRef;

    public TrainingProgramListSubscriber(TrainingClassListPresenterImpl presenter, Object tag) {
      super(tag);
      this.presenterRef = new WeakReference<>(presenter);
    }

    /**
     * On timeout the list is rebuilt from the cached manifest instead of being left empty.
     */
    @Override
    public void onTimeout() {
      if (presenterRef.get() != null) {
        presenterRef.get().reloadPlans();
      }
    }

    @Override
    public void onResponse(TrainingProgramListResponse response) {
      LogUtil2.debug(TAG, "TrainingProgramListResponse = "+ response.toJson());
      if (presenterRef.get() != null) {
        // Only error code 0 counts as success; a null response or any other code falls back to the
        // cached list.
        if (response != null && response.getErrCode() == 0) {
          presenterRef.get().loadPlans(response);
        } else {
          presenterRef.get().reloadPlans();
        }
      }
    }
  }

  /**
   * 将训练课程转换为列表项，并标记当前参加课程的状态
   */
  private List<PlanSettings> showTrainingClasses(List<TrainingProgramSimpleInfo> result) {
    LogUtil2.debug(TAG, "call thread name = "+Thread.currentThread().getName());

    List<PlanSettings> classlist = new ArrayList<>();
    TrainingProgramInfo info = TrainingBiz.getTrainingProgram();

    // -1 marks that no program is currently joined, so no row is marked running unless a group id
    // equals -1.
    int groupId = -1;
    if(info != null){
      groupId = info.trainGroup;
    }

    PlanSettings settings;
    for (TrainingProgramSimpleInfo bean : result) {
      settings = new PlanSettings();
      settings.setLabel(bean.backUrl);
      // A class is active when it is free, meaning its price is zero or negative; the same price
      // is also stored as the ratio.
      settings.setActive(bean.price <= 0);
      settings.setId(bean.group);
      settings.setName(bean.trainName);
      settings.setDescription(bean.trainTitle);
      settings.setRatio(bean.price);
      settings.setNotes(bean.iconUrl);
      // The row whose group matches the joined program's trainGroup becomes RUNNING. For example,
      // with trainGroup 3 and groups 1, 3 and 5, only group 3 runs, and the other two take IDLE or
      // DONE from isClick.
      if(groupId == bean.group){
        settings.setSequence(PlanSettings.STATE_RUNNING);
        LogUtil2.debug(TAG, "已参加的课程 training group = " + groupId);
        // For an expired program, visible marks it as expired and locked records whether training
        // succeeded; onItemClick reads both flags.
        if(TrainingBiz.isProgramExpired()){
          LogUtil2.debug(TAG, "训练课程已过期");
          settings.setVisible(true);
          if (TrainingBiz.isTrainingSucceed2()) {
            LogUtil2.debug(TAG, "训练已达成");
            settings.setLocked(true);
          } else {
            LogUtil2.debug(TAG, "训练未达成");
            settings.setLocked(false);
          }
        } else {
          LogUtil2.debug(TAG, "进行中");
          // While the program is in progress, count holds the total days from start to end,
          // duration the days elapsed until now, and order the exercise progress.
          settings.setCount(TimeHelper.getDayDifference2(info.startTime, TrainingBiz.getProgramEndTime()));
          settings.setDuration(TimeHelper.getDayDifference2(info.startTime, System.currentTimeMillis()));
          settings.setOrder(TrainingBiz.getExerciseProgress2());
        }
      } else if (bean.isClick) {
        settings.setSequence(PlanSettings.STATE_IDLE);
      } else {
        settings.setSequence(PlanSettings.STATE_DONE);
      }
      classlist.add(settings);
    }
    return classlist;
  }

  private void loadPlans(final TrainingProgramListResponse response) {
    // The view is refreshed and the manifest is cached before mapping, so later offline loads and
    // event-driven reloads see this server list.
    view.refreshData();
    ClassListCache.saveClasses(response.getManifest());
    // Mapping runs on the computation scheduler because showTrainingClasses reads program state
    // for every row; the result is observed on the main thread for the view.
    Subscription subscription = Observable.create(new Observable.OnSubscribe<List<PlanSettings>>() {

          @Override
          public void call(Subscriber<? super List<PlanSettings>> subscriber) {
            subscriber.onNext(showTrainingClasses(response.getManifest()));
            subscriber.onCompleted();
          }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).
        subscribe(new Subscriber<List<PlanSettings>>() {
          @Override
          public void onCompleted() {
          }

          @Override
          public void onError(Throwable throwable) {
          }

          @Override
          public void onNext(List<PlanSettings> list) {
            ((TrainingClassListView)view).showTrainingClasses(list);
          }
        });

    compositeSubscription.add(subscription);
  }

  private void loadLocalPlans() {
    // Reads the cached manifest, maps it on a computation thread, and hands it to the view on the
    // main thread; a null mapped list is not shown.
    Subscription subscription = ClassListCache.loadClasses()
        .observeOn(Schedulers.computation())
        .flatMap(new Func1<List<TrainingProgramSimpleInfo>, Observable<List<PlanSettings>>>() {

          @Override
          public Observable<List<PlanSettings>> call(List<TrainingProgramSimpleInfo> manifest) {
            return Observable.just(showTrainingClasses(manifest));
          }
        })
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<List<PlanSettings>>() {
          @Override
          public void call(List<PlanSettings> progressBeans) {
            if (progressBeans != null) {
              ((TrainingClassListView)view).showTrainingClasses(progressBeans);
            }
          }
        });
    compositeSubscription.add(subscription);
  }

  /**
   * Used by the subscriber's failure paths: it refreshes the view first, as loadPlans does, and
   * then shows the cached list.
   */
  private void reloadPlans() {
    view.refreshData();
    loadLocalPlans();
  }

  @Override
  public void fetchPlans() {
    // The groupId field is passed as the request tag; the reply arrives in
    // TrainingProgramListSubscriber.
    if (NetworkUtils.isNetworkAvailable()) {
      RunApi.getRunStatistics(new TrainingProgramListSubscriber(this, groupId));
    } else {
      loadLocalPlans();
    }
  }

  @Override
  public void onItemClick(Context context, PlanSettings planSetting) {
    // DONE rows do nothing and report no analytics event.
    if(planSetting.getSequence() != PlanSettings.STATE_DONE){
      // An IDLE row opens the class detail screen with the row's group id under
      // "intent_training_class_id".
      if (planSetting.getSequence() == PlanSettings.STATE_IDLE) {
        Intent intent = new Intent(context, TrainingClassDetailActivity.class);
        intent.putExtra("intent_training_class_id", planSetting.getId());
        context.startActivity(intent);
      } else if (planSetting.getSequence() == PlanSettings.STATE_RUNNING) {
        // An expired running program that succeeded shows a message built from the program id;
        // otherwise its group is selected in the view.
        if (planSetting.isVisible()) {
          //过期
          //成功
          if (planSetting.isLocked()) {
            view.showMessage(TrainingBiz.getProgramId());
          } else {
            view.setSelectedGroup(planSetting.getId());
          }
          // The row is then switched to IDLE and the expiry is handled, so a second tap opens the
          // detail screen instead of repeating this branch.
          planSetting.setSequence(PlanSettings.STATE_IDLE);
          TrainingBiz.handleProgramExpired();
        } else {
          //进行中，跳转到训练日程界面
          TrainingScheduleActivity.start(context);
        }
      }
      // Reached for both IDLE and RUNNING taps.
      AnalyticsReporter.reportUserIdEvent(TrainingBiz.getProgramDays());
    }
  }

  @Override
  public void onCreate2(Bundle savedInstanceState) {
    // Enables the onEvent handlers below, which EventBus finds by method name and parameter type;
    // onDestroy2 undoes the registration.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStart2() {

  }

  @Override
  public void onResume2() {

  }

  @Override
  public void onPause2() {

  }

  @Override
  public void onStop2() {

  }

  @Override
  public void onDestroy2() {
    EventBus.getDefault().unregister(this);
    // Stops any cache or server mapping still running, so no list is pushed to a destroyed view.
    if (!compositeSubscription.isUnsubscribed()) {
      compositeSubscription.unsubscribe();
    }
  }

  @Override
  public String getClassName() {
    return groupId;
  }

  /**
   * Each of the four event handlers below reloads only from the cache, not from the server, then
   * rebuilds the row states from current program data.
   */
  public void onEvent(RecordEvent newTrainingPlanCreatedEvent) {
    LogUtil2.debug(TAG, "onEvent() called with: newTrainingPlanCreatedEvent = [" + newTrainingPlanCreatedEvent + "]");
    loadLocalPlans();
  }

  public void onEvent(MonthSummaryMarker exerciseFinishedEvent) {
    LogUtil2.debug(TAG, "onEvent() called with: exerciseFinishedEvent = [" + exerciseFinishedEvent + "]");
    loadLocalPlans();
  }

  public void onEvent(WeekSummaryMarker giveUpTrainingProgramEvent) {
    LogUtil2.debug(TAG, "onEvent() called with: giveUpTrainingProgramEvent = [" + giveUpTrainingProgramEvent + "]");
    loadLocalPlans();
  }

  public void onEvent(ToggleState trainingProgramFinishedEvent) {
    LogUtil2.debug(TAG, "onEvent() called with: trainingProgramFinishedEvent = [" + trainingProgramFinishedEvent + "]");
    loadLocalPlans();
  }
}
