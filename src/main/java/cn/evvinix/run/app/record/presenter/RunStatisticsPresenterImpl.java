/*
 * Fills a RecordMetricsView with figures derived from a run record's metrics. getRunStatistics2
 * sets the directly computable values at once, then starts two computations on the computation
 * scheduler. Their results, from ActivityBiz.getTotalRiseAltitude and
 * ActivityBiz.getAverageCadence, reach the view on the main thread. Step-based values are shown
 * only when the step data stays under the AppConfig thresholds. The lifecycle hooks do nothing,
 * and getClassName returns null.
 */
package cn.evvinix.run.app.record.presenter;

import rx.Observable;
import android.content.Intent;
import android.os.Bundle;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.AppConfig;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.record.biz.ActivityBiz;
import cn.evvinix.run.app.record.view.RecordMetricsView;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.utils.LogUtil2;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class RunStatisticsPresenterImpl extends BasePresenter<RecordMetricsView> implements RunStatisticsPresenter {
    private ActivityDetailBean runRecord;
    public RunStatisticsPresenterImpl(RecordMetricsView metricsView, Intent intent) {
        super(metricsView);
        this.runRecord = ((ActivityDetailBean)intent.getSerializableExtra("record"));
    }

    private void loadSegmentCount() {
        // Without heart-rate points the count is set to 0 synchronously, and nothing runs in the
        // background.
        if ((this.runRecord.geoInfo == null) || (this.runRecord.geoInfo.heartratePoints == null) || (this.runRecord.geoInfo.heartratePoints.size() <= 0)) {
            this.view.setSplitCount(0);
            return;
        }
        Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                subscriber.onNext(Integer.valueOf(ActivityBiz.getAverageCadence(RunStatisticsPresenterImpl.this.runRecord)));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer count) {
                RunStatisticsPresenterImpl.this.view.setSplitCount(count.intValue());
            }
        });
    }

    private void loadAverageSpeed() {
        // Runs unconditionally; the total rise altitude from ActivityBiz is passed to
        // setMinAltitude.
        Observable.create(new Observable.OnSubscribe<Float>() {
            @Override
            public void call(Subscriber<? super Float> subscriber) {
                subscriber.onNext(Float.valueOf(ActivityBiz.getTotalRiseAltitude(RunStatisticsPresenterImpl.this.runRecord)));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Float>() {
            @Override
            public void call(Float value) {
                RunStatisticsPresenterImpl.this.view.setMinAltitude(value.floatValue());
            }
        });
    }

    @Override
    public void onCreate2(Bundle bundle) {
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
    }

    @Override
    public String getClassName() {
        return null;
    }

    @Override
    public void getRunStatistics2() {
        LogUtil2.debug("RunStatisticsPresenterImpl", "getRunStatistics() called with: ");
        this.view.setAltitude(this.runRecord.metrics.totalDistance);
        this.view.setElapsedTime(this.runRecord.metrics.totalDuration);
        // Duration times 1000 over distance; e.g. 1500 and 5000 give 300.
        this.view.setMovingTime((long) (this.runRecord.metrics.totalDuration * 1000 / this.runRecord.metrics.totalDistance));
        // For the viewer's own record, a non-positive calorie total is recomputed by
        // calculateCalories2; other records show the stored total.
        if (this.runRecord.ownerID == MyApplication.getSyncedAtUnused()) {
            float f1 = this.runRecord.metrics.totalCalories;
            if (f1 <= 0.0F)
                f1 = ActivityBiz.calculateCalories2(this.runRecord.metrics.totalDistance, this.runRecord.metrics.totalDuration);
            this.view.setAverageSpeed(f1);
        } else {
            this.view.setAverageSpeed((float)this.runRecord.metrics.totalCalories);
        }
        // 3.6 times distance per unit of duration; e.g. 6000 and 1500 give 3.6 * 4 = 14.4.
        this.view.setMaxSpeed(3.6F * (this.runRecord.metrics.totalDistance / this.runRecord.metrics.totalDuration));
        loadAverageSpeed();
        // The steps check comes first, so the divisions by totalSteps are never reached with zero
        // steps. All three step values drop to 0 when distance per step reaches
        // AppConfig.densityScale or steps per minute reach AppConfig.maxDistance.
        if ((this.runRecord.metrics.totalSteps <= 0)
                || (this.runRecord.metrics.totalDistance / this.runRecord.metrics.totalSteps >= AppConfig.densityScale)
                || (60 * this.runRecord.metrics.totalSteps / this.runRecord.metrics.totalDuration >= AppConfig.maxDistance)) {
            this.view.setCadence(0);
            this.view.setElevationGain(0.0F);
            this.view.setLapCount(0);
        } else {
            // For example, 3000 steps with duration 1000 and distance 3000 give a cadence of
            // 60*3000/1000 = 180 and a distance per step of 3000/3000 = 1.
            this.view.setCadence(60 * this.runRecord.metrics.totalSteps / this.runRecord.metrics.totalDuration);
            this.view.setElevationGain(this.runRecord.metrics.totalDistance / this.runRecord.metrics.totalSteps);
            this.view.setLapCount(this.runRecord.metrics.totalSteps);
        }
        // Started last, so the split count may arrive after the rest of the view is filled.
        loadSegmentCount();
    }
}
