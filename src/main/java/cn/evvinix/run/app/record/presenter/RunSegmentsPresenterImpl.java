package cn.evvinix.run.app.record.presenter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.record.biz.ActivityBiz;
import cn.evvinix.run.app.record.model.RecordMeta;
import cn.evvinix.run.app.record.model.RunSegment;
import cn.evvinix.run.app.record.view.RecordTrackView;
import cn.evvinix.run.message.ActivityDetailBean;

import d.Observable;
import d.Subscriber;
import d.a.b.AndroidSchedulers;
import d.g.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class RunSegmentsPresenterImpl extends BasePresenter<RecordTrackView> implements RunSegmentsPresenter {
    private List<RecordMeta> segments;
    private List<RunSegment> segmentStyles;
    private long[] segmentIds;
    private ActivityDetailBean runRecord;

    public RunSegmentsPresenterImpl(RecordTrackView trackView, Intent intent) {
        super(trackView);
        this.segmentIds = new long[]{};
        this.runRecord = ((ActivityDetailBean)intent.getSerializableExtra("record"));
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
    public void loadRunSegments() {
        Observable.a(new Observable.OnSubscribe<List<RecordMeta>>() {
           @Override
           public void call(Subscriber<? super List<RecordMeta>> subscriber) {
               RunSegmentsPresenterImpl.this.segments = ActivityBiz.getKmRecordList(RunSegmentsPresenterImpl.this.runRecord);
               RunSegmentsPresenterImpl.this.segmentStyles = new ArrayList<>();
               RunSegmentsPresenterImpl.this.segmentIds = ActivityBiz.getKmTimeRange(RunSegmentsPresenterImpl.this.runRecord);
               if ((RunSegmentsPresenterImpl.this.segments != null) && (RunSegmentsPresenterImpl.this.segments.size() > 0)) {
                   int firstColor = Color.parseColor("");
                   int secondColor = Color.parseColor("");
                   int thirdColor = Color.parseColor("");
                   int fourthColor = Color.parseColor("");
                   int fifthColor = Color.parseColor("");
                   int sixthColor = Color.parseColor("");
                   if (RunSegmentsPresenterImpl.this.segments.size() == 1) {
                       RecordMeta meta = RunSegmentsPresenterImpl.this.segments.get(0);
                       RunSegment segment = new RunSegment(meta.getTime(), firstColor, secondColor);
                       RunSegmentsPresenterImpl.this.segmentStyles.add(segment);
                   } else {
                       // Segments matching either of the two range values get their own colours
                       for (RecordMeta meta : RunSegmentsPresenterImpl.this.segments) {
                           int colorFirst;
                           int colorSecond;
                           if (meta.getTime() == RunSegmentsPresenterImpl.this.segmentIds[0]) {
                               colorSecond = fourthColor;
                               colorFirst = thirdColor;
                           } else if (meta.getTime() == RunSegmentsPresenterImpl.this.segmentIds[1]) {
                               colorSecond = sixthColor;
                               colorFirst = fifthColor;
                           } else {
                               colorSecond = secondColor;
                               colorFirst = firstColor;
                           }
                            RunSegment segment = new RunSegment(meta.getTime(), colorFirst, colorSecond);
                            RunSegmentsPresenterImpl.this.segmentStyles.add(segment);
                        }
                    }
                }
                subscriber.onNext(RunSegmentsPresenterImpl.this.segments);
                subscriber.onCompleted();
            }
        }).a(AndroidSchedulers.a()).b(Schedulers.b()).b(new Subscriber<List<RecordMeta>>() {
            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onNext(List<RecordMeta> list) {
                ((RecordTrackView)RunSegmentsPresenterImpl.this.view).showTrackSegments(list, RunSegmentsPresenterImpl.this.segmentIds[1], RunSegmentsPresenterImpl.this.segmentIds[0]);
                ((RecordTrackView)RunSegmentsPresenterImpl.this.view).setTrackEnd(RunSegmentsPresenterImpl.this.segmentIds[0]);
                ((RecordTrackView)RunSegmentsPresenterImpl.this.view).setTrackStart(RunSegmentsPresenterImpl.this.segmentIds[1]);
                ((RecordTrackView)RunSegmentsPresenterImpl.this.view).showTrackPoint((long)(1000 * RunSegmentsPresenterImpl.this.runRecord.metrics.duration / RunSegmentsPresenterImpl.this.runRecord.metrics.distance));
                ((RecordTrackView)RunSegmentsPresenterImpl.this.view).showTrackPoints(RunSegmentsPresenterImpl.this.segmentStyles);
            }

            @Override
            public void onCompleted() {
            }
        });
    }
}
