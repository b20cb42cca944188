/*
 * Loads cached weight records, orders them newest first, and turns each one into a history row
 * carrying its change from the previous record, then hands the rows to a TrainingPlanView.
 * loadWeightRecords chains WeightRecordCache.readRecords, an in-place sort, the row conversion and
 * main-thread delivery. It keeps the subscription so onDestroy2 can cancel it. The other lifecycle
 * hooks are empty and do not call super.
 */
package cn.evvinix.run.app.trainingsummary.presenter;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

import android.os.Bundle;

import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.trainingsummary.cache.WeightRecordCache;
import cn.evvinix.run.app.trainingsummary.entity.WeightHistoryRecord;
import cn.evvinix.run.app.trainingsummary.view.TrainingPlanView;
import cn.evvinix.run.message.WeightInfoBean;
import cn.evvinix.run.utils.LogUtil2;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WeightRecordHistoryPresenterImpl extends BasePresenter<TrainingPlanView> implements WeightRecordPresenter {

    private CompositeSubscription subscriptions = new CompositeSubscription();

    public WeightRecordHistoryPresenterImpl(TrainingPlanView trainingPlanView){
        super(trainingPlanView);
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {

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
        if(!subscriptions.isUnsubscribed()){
            subscriptions.unsubscribe();
        }
    }

    /**
     * Sorts the list in place by timestamp, newest first; equal timestamps compare as 0 and keep
     * their cached order, since Collections.sort is stable.
     */
    private void setPlans(List<WeightInfoBean> plans) {
        Collections.sort(plans, new Comparator<WeightInfoBean>() {
            @Override
            public int compare(WeightInfoBean lhs, WeightInfoBean rhs) {
                int c = 0;
                if(lhs.timestamp != rhs.timestamp){
                    if(lhs.timestamp < rhs.timestamp){
                        c = 1;
                    }else if(lhs.timestamp > rhs.timestamp){
                        c = -1;
                    }
                }
                return c;
            }
        });
    }

    /**
     * Expects the list newest first: each row's loss is its weight minus the next, older record's
     * weight, and the oldest row gets 0. For weights 70.0, 71.5 and 72.0 the rows get -1.5, -0.5
     * and 0; an empty list gives no rows.
     */
    private List<WeightHistoryRecord> toHistoryItems(List<WeightInfoBean> infoBaens) {
        List<WeightHistoryRecord> records = new ArrayList<>();
        for (int i = 0; i < infoBaens.size(); i++) {
            WeightInfoBean weightInfoBean = infoBaens.get(i);
            float lossWeight = 0f;
            if(i<infoBaens.size()-1){
                WeightInfoBean next = infoBaens.get(i+1);
                lossWeight = weightInfoBean.weight - next.weight;
            }
            WeightHistoryRecord historyRecord = new WeightHistoryRecord(weightInfoBean.timestamp,weightInfoBean.weight,lossWeight);

            LogUtil2.debug("WeightRecordHistoryPresenterImpl",historyRecord.toString());
            records.add(historyRecord);
        }
        return records;
    }

    @Override
    public void loadWeightRecords() {
        // subscribeOn puts the read, sort and conversion on a computation thread unless
        // readRecords itself emits elsewhere; observeOn brings the rows back to the main thread
        // for the view.
        Subscription subscription = WeightRecordCache.readRecords().subscribeOn(Schedulers.computation())
                .map(new Func1<List<WeightInfoBean>, List<WeightInfoBean>>() {
                    @Override
                    public List<WeightInfoBean> call(List<WeightInfoBean> infoBaens) {
                        LogUtil2.debug("WeightRecordHistoryPresenterImpl"," map call "+Thread.currentThread().getName());
                        // The sort mutates and returns the same list that readRecords emitted.
                        setPlans(infoBaens);
                        return infoBaens;
                    }
                })
                .flatMap(new Func1<List<WeightInfoBean>, Observable<List<WeightHistoryRecord>>>() {
                    @Override
                    public Observable<List<WeightHistoryRecord>> call(List<WeightInfoBean> infoBaens) {
                        LogUtil2.debug("WeightRecordHistoryPresenterImpl"," flat  map call "+Thread.currentThread().getName());
                        return Observable.just(toHistoryItems(infoBaens));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<WeightHistoryRecord>>() {
                    @Override
                    public void call(List<WeightHistoryRecord> weightHistoryRecords) {
                        LogUtil2.debug("WeightRecordHistoryPresenterImpl"," action call "+Thread.currentThread().getName());
                        view.setPlans(weightHistoryRecords);
                    }
                });
        // Added to the composite so that onDestroy2 cancels delivery; a call made after onDestroy2
        // is unsubscribed at once.
        subscriptions.add(subscription);
    }
    @Override
    public String getClassName() {
        return "WeightRecordHistoryPresenterImpl";
    }
}
