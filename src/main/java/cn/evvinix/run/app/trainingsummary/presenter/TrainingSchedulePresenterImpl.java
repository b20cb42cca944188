/*
 * Turns a training program's exercise list into a week-grouped schedule for a TrainingListView,
 * and can also end the program. The program reaches the schedule field from an EventBus
 * RecordEvent, from TrainingBiz's in-memory or stored copy, or from a RunApi response. Each of
 * these paths then calls refreshList, which builds the items on a computation thread and delivers
 * them on the main thread. onCreate2 registers with EventBus, and onDestroy2 unregisters and drops
 * the composite's subscriptions, so the two must bracket the presenter's life. Network callbacks
 * hold the presenter weakly and do nothing once it has been collected.
 */
package cn.evvinix.run.app.trainingsummary.presenter;

import de.greenrobot.event.EventBus;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.app.api.RunApi;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.trainingplan.event.RecordEvent;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.entity.TrainingScheduleInfo;
import cn.evvinix.run.app.trainingsummary.view.TrainingListView;
import cn.evvinix.run.message.EndTrainProgramResponse;
import cn.evvinix.run.message.ExerciseInfoBean;
import cn.evvinix.run.message.TrainingProgramInfo;
import cn.evvinix.run.message.ViewTrainProgramResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;


import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TrainingSchedulePresenterImpl extends BasePresenter<TrainingListView> implements TrainingInfoView {
    /**
     * Holds the list-building and guide-timer subscriptions so that onDestroy2 can cancel them
     * together; once it is unsubscribed, anything added later is unsubscribed at once.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * The program currently shown; it stays null until a load path sets it, and getTitle returns
     * null while it is null.
     */
    private TrainingProgramInfo schedule;
    /**
     * Compared with the stored current program id in onRecordStart to choose the data source, and
     * replaced by the program's currentTrainId when a RecordEvent arrives.
     */
    private String trainingProgramId;
    private String tag;

    public TrainingSchedulePresenterImpl(TrainingListView trainingListView,String trainingProgramId) {
        super(trainingListView);
        this.trainingProgramId = trainingProgramId;
        // The view's simple class name serves as the request tag for both network callbacks and as
        // the getClassName result.
        tag = trainingListView.getClass().getSimpleName();
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy2() {
        super.onDestroy2();
        // After this the composite stays unsubscribed, so any later refreshList or timer
        // subscription would be cancelled as soon as it is added.
        if(!subscriptions.isUnsubscribed()){
            subscriptions.unsubscribe();
        }
        EventBus.getDefault().unregister(this);
    }

    private void onScheduleLoaded(TrainingProgramInfo trainingProgramInfo) {
        // Called only from LoadScheduleCallback on a zero error code; every outcome of a schedule
        // request calls view.refreshData, matching the view.onRetry made before it.
        view.refreshData();
        this.schedule = trainingProgramInfo;
        refreshList();
    }

    private void loadScheduleFromServer(String trainingProgramId) {
        LogUtil2.debug("TrainingSchedulePresenterImpl", "getTrainingProgramFromServer() called with: trainingProgramId = [" + trainingProgramId + "]");
        // view.onRetry is called before each request; the matching view.refreshData comes from
        // onScheduleLoaded or onLoadFailed.
        view.onRetry();
        RunApi.getRunsByUser(trainingProgramId,new LoadScheduleCallback(tag,this));
    }

    private void refreshList() {
        // Building runs off the main thread through subscribeOn(computation), and observeOn hands
        // the result to the view on the main thread; the subscription is kept so onDestroy2 can
        // cancel delivery.
        Subscription subscription = Observable.create(new Observable.OnSubscribe<List<TrainingScheduleInfo>>() {
            @Override
            public void call(Subscriber<? super List<TrainingScheduleInfo>> subscriber) {
                List<TrainingScheduleInfo> items = buildItemList();
                subscriber.onNext((items));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<TrainingScheduleInfo>>() {
                    @Override
                    public void call(List<TrainingScheduleInfo> exerciseItems) {
                       ((TrainingListView)TrainingSchedulePresenterImpl.this.view).setClassList(exerciseItems);
                    }
                });
        subscriptions.add(subscription);
    }

    private TrainingScheduleInfo.ExerciseItem createTrainingItem(String trainingId, int exerciseId, long date, int type, int status, boolean isToday, int dayOfMonth,
                                            int dayOfWeek, float distance, int duration, String name) {
        return new TrainingScheduleInfo.ExerciseItem(trainingId, exerciseId, date,type, status, isToday, dayOfMonth, dayOfWeek, distance, duration, name);
    }


    /**
     * Produces a flat list: a progress header for week 1, that week's exercise items, and a new
     * header each time an exercise falls in a different calendar week from the one before it. Each
     * header holds running duration and distance totals for its own week only. With no schedule,
     * or an empty exercise list, the result is empty, without even a header.
     */
    private List<TrainingScheduleInfo> buildItemList() {
        List<TrainingScheduleInfo> items = new ArrayList<>();
        // Copying the field into a local keeps the whole build on one program even if schedule is
        // replaced on the main thread while this runs.
        TrainingProgramInfo trainingProgramInfo = schedule;
        int noWeight = trainingProgramInfo != null && trainingProgramInfo.noWeight ? 1 : 0;
        if(trainingProgramInfo != null && trainingProgramInfo.exercises != null && trainingProgramInfo.exercises.size() > 0){
            List<ExerciseInfoBean> exerciseInfoBeanList = trainingProgramInfo.exercises;
            TrainingScheduleInfo.ExerciseProgress exerciseProgress = new TrainingScheduleInfo.ExerciseProgress(noWeight);
            // Weeks are counted Monday first, so WEEK_OF_YEAR below changes between Sunday and
            // Monday.
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            // get forces the calendar to compute its fields from the current time before the
            // time-of-day fields are overwritten.
            calendar.get(Calendar.DAY_OF_YEAR);
            calendar.set(Calendar.HOUR_OF_DAY,23);
            calendar.set(Calendar.MINUTE,59);
            calendar.set(Calendar.SECOND,59);
            // End of today at 23:59:59, with milliseconds left as they were; an exercise day
            // starting before this that is not today counts as past.
            long todayEndTimestamp = calendar.getTimeInMillis();
            int prevItemWeek = -1;
            float distance = 0f;
            int duration = 0;
            // Headers are numbered by count, not by calendar week: exercises in weeks 10 and 12
            // get headers 1 and 2.
            int weekCount = 1;
            float itemDistance = 0f;
            exerciseProgress.setWeekIndex(weekCount);
            items.add(exerciseProgress);

            for (int i = 0; i < exerciseInfoBeanList.size(); i++) {
                ExerciseInfoBean exerciseInfoBean = exerciseInfoBeanList.get(i);
                LogUtil2.debug("TrainingSchedulePresenterImpl", "exercise info  = " + exerciseInfoBean.toJson());
                calendar.setTimeInMillis(exerciseInfoBean.exerciseDate);
                int dtOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
                int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
                calendar.get(Calendar.DAY_OF_YEAR);
                // Moving to midnight of the exercise day means the status depends on the day and
                // not on the time of day; the date fields were read before this change.
                calendar.set(Calendar.HOUR_OF_DAY,0);
                calendar.set(Calendar.MINUTE,0);
                calendar.set(Calendar.SECOND,0);
                long itemTimeStamp = calendar.getTimeInMillis();
                itemDistance = 0f;
                // Only type 1 gets a distance, and it is taken from the list position rather than
                // the exercise's own data: index 0 gets 1000 and index 2 gets 3000.
                if(exerciseInfoBean.type == 1){
                    itemDistance = (i+1) * 1000;
                }
                int itemDuration = exerciseInfoBean.duration;
                LogUtil2.debug("TrainingSchedulePresenterImpl","day of week = "+weekDay+"preItemWeek = "+prevItemWeek+" duration = "+itemDuration);
                if(i == 0 ){
                    prevItemWeek = currentWeek;
                }
                // A change of week number opens a new header and resets the totals. For example,
                // exercises on a Monday, a Wednesday and the next Monday give header 1, two items,
                // header 2, one item.
                if(currentWeek != prevItemWeek ){
                    LogUtil2.debug("TrainingSchedulePresenterImpl","new week = "+ (weekCount));
                    exerciseProgress = new TrainingScheduleInfo.ExerciseProgress(noWeight);
                    weekCount++;
                    exerciseProgress.setWeekIndex(weekCount);
                    items.add(exerciseProgress);
                    distance = 0f;
                    duration = 0;
                }else{
                    currentWeek = prevItemWeek;
                }
                // Totals accumulate within the week, and the header is updated after every item,
                // so it ends up holding the week's sum.
                duration += itemDuration;
                distance += itemDistance;
                exerciseProgress.setDistance(distance);
                exerciseProgress.setDuration(duration);
                // 0: to do, 1: missed, 2: finished
                int status = 0;
                // Status is computed only for type 0; other types keep 0. Finished wins first,
                // then an earlier day is marked missed, and today or later stays to do. Example:
                // an unfinished exercise dated yesterday starts before tonight's 23:59:59 and is
                // not today, so it gets 1.
                if(exerciseInfoBean.type == 0){
                    if(exerciseInfoBean.exerciseState == 1){
                        status = 2;
                    }else if(itemTimeStamp < todayEndTimestamp && !DateUtils.isToday(exerciseInfoBean.exerciseDate)){
                        status = 1;
                    }else {
                        status = 0;
                    }
                }
                items.add(createTrainingItem(trainingProgramId,exerciseInfoBean.exerciseId,exerciseInfoBean.exerciseDate,exerciseInfoBean.type,status,DateUtils.isToday(exerciseInfoBean.exerciseDate),
                                    dtOfMonth,weekDay,itemDistance,exerciseInfoBean.duration,exerciseInfoBean.exerciseName));
                // Remembering this exercise's week lets the next iteration detect a week change.
                prevItemWeek = currentWeek;
            }
        }
        return items;
    }

    /**
     * Replaces both the shown program and the tracked id with the ones carried by the event, then
     * rebuilds the list; the event's program is dereferenced directly, so it must be non-null.
     */
    public void onEvent(RecordEvent newTrainingPlanCreatedEvent) {
        LogUtil2.debug("TrainingSchedulePresenterImpl", "onEvent() called with: newTrainingPlanCreatedEvent = [" + newTrainingPlanCreatedEvent + "]");
        this.schedule = newTrainingPlanCreatedEvent.program;
        trainingProgramId = schedule.currentTrainId;
        refreshList();
    }

    @Override
    public void onRecordStart() {
        // The stored current program id selects which per-program flag is checked and where the
        // schedule is read from.
        String trainingId = PreferenceUtil.getString(PreferenceUtil.currentTrainingProgramIdKey);
        // The global guide flag defaults to true and is cleared on first use, so the delayed
        // view.onRecordStart is scheduled only while it has never been cleared; later calls go on
        // to the per-program flag, which also defaults to true and is cleared after its first use.
        if(PreferenceUtil.getBoolean("is_show_training_summary_guide",true)){
            PreferenceUtil.putBoolean("is_show_training_summary_guide",false);
            // The one-second timer is observed on the main thread and kept in the composite, so
            // onDestroy2 cancels it if it has not fired yet.
            Subscription subscription = Observable.timer(1L,TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    ((TrainingListView)view).onRecordStart();
                }
            });
            subscriptions.add(subscription);
        }else if(PreferenceUtil.getBoolean(trainingId,true)){
            view.getClassName();
            String key = trainingId;
            PreferenceUtil.putBoolean(key,false);
        }
        // When this presenter shows the current program, TrainingBiz's in-memory copy is used;
        // otherwise the program is read through TrainingBiz.readProgram. Both fall back to the
        // server when nothing is found, and trainingProgramId must be non-null here.
        if(trainingProgramId.equals(trainingId)){
            if(TrainingBiz.getTrainingProgram() != null){
                schedule = TrainingBiz.getTrainingProgram();
                refreshList();
            }else{
                loadScheduleFromServer(trainingProgramId);
            }
        }else{
            TrainingBiz.readProgram(trainingProgramId).subscribe(new Action1<TrainingProgramInfo>() {
                @Override
                public void call(TrainingProgramInfo trainingProgramInfo) {
                    if(trainingProgramInfo != null){
                        schedule = trainingProgramInfo;
                        refreshList();
                    }else{
                        loadScheduleFromServer(trainingProgramId);
                    }
                }
            });
        }
    }

    @Override
    public void hideLoading() {
        // While the application reports isReady, a toast is shown and the program is not ended;
        // otherwise the end request is sent and an analytics event is reported with TrainingBiz's
        // program id.
        if(MyApplication.getInstance().isReady()){
            showToastMessage(MyApplication.getInstance().getString(R.string.toast_stop_running_first));
        }else{
            view.onRetry();
            RunApi.getCoinHistory(trainingProgramId, new EndTrainProgramCallback(tag,this));
            AnalyticsReporter.reportStringOp612(TrainingBiz.getProgramId());
        }
    }

    /**
     * Load failures, whether from an error code or a timeout, add a toast; end failures only call
     * view.refreshData.
     */
    private void onLoadFailed() {
        view.refreshData();
        showToast(R.string.msg_fail_to_get_data_from_net);
    }

    private void onEndFailed() {
        view.refreshData();
    }

    private void onEndSucceeded() {
        view.refreshData();
        // On success the view is refreshed first, then TrainingBiz.handleGiveUpTrainingProgram2
        // runs.
        TrainingBiz.handleGiveUpTrainingProgram2();
    }

    @Override
    public String getTitle() {
        // Builds a web page address carrying the user id and the program id, preferring the
        // encrypted id and using currentTrainId when that is empty; returns null while no schedule
        // is loaded.
        String qrCodeValue = null;
        if(schedule != null){
            String encryptTrainId = schedule.currentTrainIdEncrypt;
            qrCodeValue = "http://www.sportsapp.example/h5/trainPlan/index.html?userID=" +
                    MyApplication.getUserProfile().userid + "&currentrainID=";
            if(TextUtils.isEmpty(encryptTrainId)){
                qrCodeValue += (schedule.currentTrainId);
            }else{
                qrCodeValue += (encryptTrainId);
            }
        }
        return qrCodeValue;
    }

    @Override
    public String getClassName() {
        return tag;
    }

    /**
     * Error code 0 passes the program to onScheduleLoaded; any other code, or a timeout, calls
     * onLoadFailed.
     */
    private static class LoadScheduleCallback extends TimeoutListener<ViewTrainProgramResponse> {
        private WeakReference<TrainingSchedulePresenterImpl> presenterRef;

        public LoadScheduleCallback(Object tag,TrainingSchedulePresenterImpl praesenterRef) {
          super(tag);
            this.presenterRef = new WeakReference<>( praesenterRef);
        }

        @Override
        public void onTimeout() {
            if(presenterRef.get() != null){
                presenterRef.get().onLoadFailed();
            }
        }

        @Override
        public void onResponse(ViewTrainProgramResponse viewTrainProgramResponse) {
            if(presenterRef.get() != null){
                if(viewTrainProgramResponse.getErrCode() == 0){
                    presenterRef.get().onScheduleLoaded(viewTrainProgramResponse.getTrainingProgram());
                }else{
                    presenterRef.get().onLoadFailed();
                }
            }

        }
    }

    /**
     * Error code 0 leads to onEndSucceeded; any other code, or a timeout, leads to onEndFailed.
     */
    private static class EndTrainProgramCallback extends TimeoutListener<EndTrainProgramResponse> {
        private WeakReference<TrainingSchedulePresenterImpl> presenterRef;

        public EndTrainProgramCallback(Object tag, TrainingSchedulePresenterImpl presenter) {
            super(tag);
            this.presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onTimeout() {
            if(presenterRef.get() != null){
                presenterRef.get().onEndFailed();
            }
        }

        @Override
        public void onResponse(EndTrainProgramResponse endTrainProgramResponse) {
            LogUtil2.debug("TrainingSchedulePresenterImpl","EndTrainProgramResponse = "+endTrainProgramResponse.toJson());
            if(presenterRef.get() != null){
                if(endTrainProgramResponse.getErrCode() == 0){
                    presenterRef.get().onEndSucceeded();
                }else{
                    presenterRef.get().onEndFailed();
                }
            }

        }
    }
}
