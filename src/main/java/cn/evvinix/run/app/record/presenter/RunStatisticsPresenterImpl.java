package cn.evvinix.run.app.record.presenter;

import android.content.Intent;
import android.os.Bundle;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.AppConfig;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.record.biz.ActivityBiz;
import cn.evvinix.run.app.record.view.RecordMetricsView;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.utils.LogUtil2;

import d.Observable;
import d.Subscriber;
import d.a.b.AndroidSchedulers;
import d.c.Action1;
import d.g.Schedulers;

public class RunStatisticsPresenterImpl extends BasePresenter<RecordMetricsView> implements RunStatisticsPresenter {
    private ActivityDetailBean runRecord;
    public RunStatisticsPresenterImpl(RecordMetricsView metricsView, Intent intent) {
        super(metricsView);
        this.runRecord = ((ActivityDetailBean)intent.getSerializableExtra("record"));
    }

    private void loadSegmentCount() {
        if ((this.runRecord.geoInfo == null) || (this.runRecord.geoInfo.heartratePoints == null) || (this.runRecord.geoInfo.heartratePoints.size() <= 0)) {
            this.view.setSplitCount(0);
            return;
        }
        Observable.a(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                subscriber.onNext(Integer.valueOf(ActivityBiz.getSplitCount(RunStatisticsPresenterImpl.this.runRecord)));
                subscriber.onCompleted();
            }
        }).b(Schedulers.b()).a(AndroidSchedulers.a()).a(new Action1<Integer>() {
            @Override
            public void call(Integer count) {
                RunStatisticsPresenterImpl.this.view.setSplitCount(count.intValue());
            }
        });
    }

    private void loadAverageSpeed() {
        Observable.a(new Observable.OnSubscribe<Float>() {
            @Override
            public void call(Subscriber<? super Float> subscriber) {
                subscriber.onNext(Float.valueOf(ActivityBiz.getMinAltitude(RunStatisticsPresenterImpl.this.runRecord)));
                subscriber.onCompleted();
            }
        }).b(Schedulers.b()).a(AndroidSchedulers.a()).a(new Action1<Float>() {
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
        this.view.setAltitude(this.runRecord.metrics.distance);
        this.view.setElapsedTime(this.runRecord.metrics.duration);
        this.view.setMovingTime((long) (this.runRecord.metrics.duration * 1000 / this.runRecord.metrics.distance));
        if (this.runRecord.ownerID == MyApplication.getSyncedAtUnused()) {
            float f1 = this.runRecord.metrics.calories;
            if (f1 <= 0.0F)
                f1 = (float)ActivityBiz.convertToMapLatLng(this.runRecord.metrics.distance, this.runRecord.metrics.duration);
            this.view.setAverageSpeed(f1);
        } else {
            this.view.setAverageSpeed((float)this.runRecord.metrics.calories);
        }
        this.view.setMaxSpeed(3.6F * (this.runRecord.metrics.distance / this.runRecord.metrics.duration));
        loadAverageSpeed();
        if ((this.runRecord.metrics.steps <= 0)
                || (this.runRecord.metrics.distance / this.runRecord.metrics.steps >= AppConfig.densityScale)
                || (60 * this.runRecord.metrics.steps / this.runRecord.metrics.duration >= AppConfig.maxDistance)) {
            this.view.setCadence(0);
            this.view.setElevationGain(0.0F);
            this.view.setLapCount(0);
        } else {
            this.view.setCadence(60 * this.runRecord.metrics.steps / this.runRecord.metrics.duration);
            this.view.setElevationGain(this.runRecord.metrics.distance / this.runRecord.metrics.steps);
            this.view.setLapCount(this.runRecord.metrics.steps);
        }
        loadSegmentCount();
    }
}
