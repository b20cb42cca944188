/*
 * Builds up to three chart datasets for one recorded activity and hands them to the chart view:
 * altitude by distance, step rate over time, and a third built from cadence samples scaled by
 * heart-rate values. loadCharts calls buildCharts, which does the work on the computation
 * scheduler and delivers results on the Android main thread. The producer always emits exactly
 * three items in a fixed order, sending null for any chart it cannot build. The subscriber relies
 * on that order, counting items to decide which view method receives each one.
 */
package cn.evvinix.run.app.record.presenter;

import android.content.Intent;
import android.os.Bundle;

import cn.evvinix.run.app.base.AppConfig;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.record.biz.ActivityBiz;
import cn.evvinix.run.app.record.view.RecordChartListener;
import cn.evvinix.run.app.record.widget.ChartSeries;
import cn.evvinix.run.app.record.widget.RecordChartView.ChartData;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.GeoInfo;
import cn.evvinix.run.message.HeartratePointBean;
import cn.evvinix.run.message.StepPointBean;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class RecordChartPresenterImpl extends BasePresenter<RecordChartListener> implements RecordChartPresenter{

    private final static String TAG = RecordChartPresenterImpl.class.getSimpleName();

    private final ActivityDetailBean activityDetail;
    
    public RecordChartPresenterImpl(RecordChartListener view,Intent intent){
        super(view);
        // buildCharts reads this object's metrics and geoInfo without a null check, so the intent
        // has to carry the "record" extra.
        activityDetail = (ActivityDetailBean)intent.getSerializableExtra("record");
    }

    private void buildCharts(){
        Observable<ChartData> observable = Observable.create(new Observable.OnSubscribe<ChartData>() {

            @Override
            public void call(Subscriber<? super ChartData> subscriber) {

                final GeoInfo geoInfo = activityDetail.geoInfo;
                // 采样度量
                float xIntervals ;
                // The distance divided by 1000 (named km) drives both the x scale and the altitude
                // chart's x labels.
                float km = activityDetail.metrics.totalDistance/1000f;

                // Short activities use km itself as the x scale; e.g. km = 2.5 gives xIntervals
                // 2.5 and x labels 0, 1, 2.
                if (km < 4) {
                    xIntervals = km;
                } else {
                    // From 4 up, the divisor among 5, 4 and 3 whose quotient has the smallest
                    // fractional part wins, and xIntervals becomes km divided by the whole part of
                    // that quotient. For km = 10 the fractions are 0, 0.5 and 0.33, so 5 wins and
                    // xIntervals = 10 / 2 = 5. For km = 7 they are 0.4, 0.75 and 0.33, so 3 wins
                    // and xIntervals = 7 / 2 = 3.5. Ties favour 5, then 4.
                    float n5 = km / 5;
                    float n4 = km / 4;
                    float n3 = km / 3;

                    n5 = n5 - (int) n5;
                    n4 = n4 - (int) n4;
                    n3 = n3 - (int) n3;

                    if (n5 <= n4 && n5 <= n3) {
                        xIntervals = km / (int) (km / 5 * 1.0f);
                    } else if (n4 <= n5 && n4 <= n3) {
                        xIntervals = km / (int) (km / 4 * 1.0f);
                    } else {
                        xIntervals = km / (int) (km / 3 * 1.0f);
                    }

                }
                final ChartSeries.ValueMapper mapper = new ChartSeries.ValueMapper<Float>() {

                    @Override
                    public float map(Float value, Float minValue, Float maxValue) {
                        // Ratio of the full value range to the value's distance above the minimum,
                        // clamped to 0..1. For example, with min 0 and max 100, a value of 200
                        // maps to 0.5, while any value just above 0 up to 100 maps to 1.
                        float k =  (maxValue - minValue)/(value - minValue);
                        k = (k<0)?0:k;
                        return (k>1)?1f:k;
                    }
                };

                    LogUtil2.debug(TAG, "xIntervals = " + xIntervals);

                    // First emission is the altitude chart; the null branch still emits once so
                    // the later charts keep their slots.
                    List<Float> altitudes = ActivityBiz.getSampledAltitudes(activityDetail);
                    ChartData dataChart = null;


                    if (FormatUtils.isEmptyList(altitudes)) {
                        subscriber.onNext(null);
                    } else {

                        int totalAltitude = (int) ActivityBiz.getTotalRiseAltitude(activityDetail);

                        dataChart = new ChartData();
                        dataChart.xScale = xIntervals;
                        dataChart.yScale = 3.2f;
                        dataChart.topLabel = "";
                        dataChart.middleLabel = "";
                        // The bottom label shows the total rise from ActivityBiz, truncated to an
                        // int.
                        dataChart.bottomLabel = "" + totalAltitude;
                        dataChart.color = 0xffa571e0;
                        dataChart.values = altitudes;

                        // The start values sit far outside normal altitudes so the first sample
                        // replaces both; the axis then gets 10 units of margin above the max and
                        // below the min.
                        float maxValue = -10000;
                        float minValue = 10000;
                        for (Float f : dataChart.values) {
                            if (f > maxValue) {
                                maxValue = f;
                            }
                            if (f < minValue) {
                                minValue = f;
                            }
                        }
                        dataChart.topValue = maxValue + 10;
                        dataChart.bottomValue = minValue - 10;
                        dataChart.mapper = mapper;

                        // One label for each whole interval plus the origin, each a distance mark
                        // truncated to an int; with km = 10 and xIntervals = 5 the labels are 0,
                        // 2, 4, 6, 8, 10.
                        dataChart.xLabels = new String[(int) xIntervals + 1];
                        for (int i = 0; i < dataChart.xLabels.length; i++) {
                            dataChart.xLabels[i] = String.valueOf((int) (km / xIntervals * i));
                        }
                        dataChart.yLabels = new String[4];

                        // Four y labels start at the minimum and step by range / 3.2; e.g. min 20
                        // and max 52 give a step of 10 and labels 20, 30, 40, 50.
                        float y_unit = (maxValue - minValue) / (dataChart.yScale);
                        for (int i = 0; i < dataChart.yLabels.length; i++) {
                            dataChart.yLabels[i] = String.valueOf((int) (i * y_unit + minValue));
                        }
                        LogUtil2.debug(TAG, "altitudeChart completed");
                        subscriber.onNext(dataChart);
                    }

                    // Second emission is the step rate chart; canShowStepChart is not evaluated
                    // when the step list is empty.
                    if (FormatUtils.isEmptyList(geoInfo.stepPoints) || !canShowStepChart()) {
                        subscriber.onNext(null);
                    } else {
                        ChartData dataChart2 = new ChartData();

                        int xCount = Math.min(geoInfo.stepPoints.size(), 50);

                        dataChart2.values  = new ArrayList<>();

                        List<StepPointBean> stepPoints = geoInfo.stepPoints;

                        int size = stepPoints.size();

                        // Samples are capped at about 50. Each spans k points, where k is this
                        // points-per-sample ratio minus one, rounded, and at least 1. With 200
                        // points, xCount = 50, countPorRound = 4 and k = 3, so pairs run 0-3, 4-7
                        // and so on, because the loop sets i to the end index and then adds one.
                        float countPorRound = size * 1.0f / xCount;

                        StepPointBean sp1,sp2;
                        for (int i=0,end=size-1; i<end; i++) {

                            sp1 = stepPoints.get(i);

                            // A start point with state 2 is replaced by the point after it.
                            if(sp1.state == 2){
                                i++;
                                if(i<size){
                                    sp1 = stepPoints.get(i);
                                }else{
                                    break;
                                }

                                // 同步跳转
                            }

                            // 下一段
                            int k = Math.max(Math.round(countPorRound - 1),1);
                            int nextIndex = i+k;
                            // When the jump passes the end, the pair closes on the last point
                            // instead.
                            nextIndex = (nextIndex < size)? nextIndex: Math.max(i,size-1);
                            sp2 = stepPoints.get(nextIndex);
                            // 跳转到上一段
                            if(sp2.state == 2){
                                nextIndex--;
                                nextIndex = (nextIndex>=i)?nextIndex:i;
                                sp2 =  stepPoints.get(nextIndex);
                            }

                            // 同步跳转
                            i = nextIndex;

                            float duration = sp2.duration - sp1.duration;
                            // 无效值， 剔除
                            if(duration == 0){
                                continue;
                            }

                            float steps = sp2.steps - sp1.steps;
                            // Steps per minute is the step difference divided by the duration
                            // difference over 60; e.g. 45 steps across a duration gap of 15 gives
                            // 45 / 0.25 = 180.
                            float spm = (float) (steps / (duration / 60.f));
                            // 撇掉异常值
                            if(spm > 250){
                                continue;
                            }

                            dataChart2.values.add(spm);
                        }

                        dataChart2.mapper = mapper;

                        dataChart2.xScale = xIntervals;
                        dataChart2.yScale = 3.2f;
                        dataChart2.topLabel = "";
                        dataChart2.middleLabel = "";
                        // The bottom label is the whole-activity rate from the metric totals,
                        // using the same times-60 formula as each sample.
                        dataChart2.bottomLabel = ""+activityDetail.metrics.totalSteps*60/activityDetail.metrics.totalDuration;
                        dataChart2.color = 0xff339ae2;

                        dataChart2.xLabels = new String[(int) xIntervals + 1];
                        // X labels here are time marks: each step is totalDuration / xIntervals,
                        // divided by 60 and truncated; e.g. totalDuration 3000 with xIntervals 5
                        // gives 0, 10, 20, 30, 40, 50.
                        float x_unit2 = activityDetail.metrics.totalDuration / xIntervals;
                        for (int i = 0; i < dataChart2.xLabels.length; i++) {
                            dataChart2.xLabels[i] = String.valueOf( (int)(i * x_unit2 / 60));
                        }

                        float maxValue2 = -1000;
                        float minValue2 = 1000;
                        for (Float f : dataChart2.values) {
                            if (f > maxValue2) {
                                maxValue2 = f;
                            } else if (f < minValue2) {
                                minValue2 = f;
                            }
                        }
                        dataChart2.yLabels = new String[4];
                        // Y labels run from 0 in steps of max / 3.2; the plot floor is fixed at 0
                        // and the top at max + 10.
                        float y_unit2 = maxValue2 / (dataChart2.yScale);
                        for (int j = 0; j < dataChart2.yLabels.length; j++) {
                            dataChart2.yLabels[j] = String.valueOf((int) (j * y_unit2));
                        }

                        dataChart2.topValue = maxValue2 + 10;
                        dataChart2.bottomValue = 0f;
                        LogUtil2.debug(TAG, "stepChart completed");
                        subscriber.onNext(dataChart2);
                    }


                    // Third emission needs cadence data and a non-empty sampled cadence list;
                    // otherwise null is sent to hold its slot.
                    if(! ActivityBiz.hasCadenceData(activityDetail)){
                        subscriber.onNext(null);
                    }else{
                        List<Float> cadences = ActivityBiz.getSampledCadences(activityDetail);

                        if (FormatUtils.isEmptyList(cadences)) {
                            subscriber.onNext(null);
                        } else {

                            ChartData dataChart3 = null;

                            float maxValue2 = -1000;
                            float minValue2 = 1000;

                            // The plotted values are the sampled cadences, but the top value,
                            // bottom label and y labels come from the largest heart-rate bpm found
                            // here.
                            for (HeartratePointBean hrPoint : geoInfo.heartratePoints) {
                                if (hrPoint.bpm > maxValue2) {
                                    maxValue2 = hrPoint.bpm;
                                } else if (hrPoint.bpm < minValue2) {
                                    minValue2 = hrPoint.bpm;
                                }
                            }

                            dataChart3 = new ChartData();
                            dataChart3.xScale = xIntervals;
                            dataChart3.yScale = 3.2f;
                            dataChart3.topLabel = "";
                            dataChart3.middleLabel = "";
                            dataChart3.bottomLabel = "" + (int) maxValue2;
                            dataChart3.color = 0xfffb6362;
                            dataChart3.values = cadences;
                            dataChart3.topValue = maxValue2 + 10;
                            dataChart3.bottomValue = 0f;
                            dataChart3.mapper = mapper;

                            dataChart3.xLabels = new String[(int) xIntervals + 1];
                            float x_unit2 = activityDetail.metrics.totalDuration / xIntervals;
                            for (int i = 0; i < dataChart3.xLabels.length; i++) {
                                dataChart3.xLabels[i] = String.valueOf((int) ((i * x_unit2 / 60)));
                            }

                            dataChart3.yLabels = new String[4];
                            float y_unit3 = maxValue2 / (dataChart3.yScale);
                            for (int k = 0; k < dataChart3.yLabels.length; k++) {
                                dataChart3.yLabels[k] = String.valueOf((int) (k * y_unit3));
                            }

                            LogUtil2.debug(TAG, "heartrateChart completed");
                            subscriber.onNext(dataChart3);
                        }
                    }
                subscriber.onCompleted();
                LogUtil2.debug(TAG, "all completed");

            }
        });

        // 开始观察
        observable = observable.subscribeOn(Schedulers.computation());
        // Work above runs on the computation scheduler, and results arrive on the main thread, so
        // the view methods are called there.
        observable = observable.observeOn(AndroidSchedulers.mainThread());
        observable.subscribe(new Subscriber<ChartData>() {

            // Counts every emission, null ones included, so 0, 1 and 2 always match altitude, step
            // rate and the third chart; a null skips its view call but still advances the count.
            private  int step = 0;
            @Override
            public void onNext(ChartData data) {
                if (data != null) {
                    switch (step) {
                        case 0:
                            LogUtil2.debug(TAG, "setAltitudeData");
                            view.addChartListener(data);
                            break;
                        case 1:
                            LogUtil2.debug(TAG, "setStepData");
                            view.removeChartListener(data);
                            break;
                        case 2:
                            LogUtil2.debug(TAG, "setHeartRateData");
                            view.notifyChartChanged(data);
                            break;
                    }

                }
                step++;
            }

            @Override
            public void onError(Throwable error) {

            }

            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * 是否显示步频
     * */
    private boolean canShowStepChart(){
        // The step chart is allowed only when distance per step is below AppConfig.densityScale
        // and the steps-times-60-over-duration rate is below AppConfig.maxDistance.
        return  (( activityDetail.metrics.totalDistance / activityDetail.metrics.totalSteps) < AppConfig.densityScale)
                &&
        (( activityDetail.metrics.totalSteps * 60 / activityDetail.metrics.totalDuration ) < AppConfig.maxDistance);
    }

    @Override
    public void onCreate2(Bundle instance) {
        super.onCreate2(instance);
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

    }

    @Override
    public void onDestroy2() {
        super.onDestroy2();
    }

    @Override
    public String getClassName() {
        return null;
    }

    @Override
    public void loadCharts() {
        // Each call starts a fresh build with its own step counter, so results from separate calls
        // do not share slots.
        buildCharts();
    }
}
