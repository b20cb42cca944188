/*
 * Prepares the per-segment breakdown of a run record for a RecordTrackView. loadRunSegments works
 * on the computation scheduler: it gets the segment list from ActivityBiz.getKmDetails and the two
 * extreme values from getTopAndBottomSpeed2, and builds one colour pair per segment. These results
 * are stored in fields, and the main-thread onNext then passes them to the view. A segment whose
 * time equals either extreme gets its own pair of colours. The lifecycle hooks do nothing, and
 * getClassName returns null.
 */
package cn.evvinix.run.app.record.presenter;

import rx.Observable;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.record.biz.ActivityBiz;
import cn.evvinix.run.app.record.model.RecordMeta;
import cn.evvinix.run.app.record.model.RunSegment;
import cn.evvinix.run.app.record.view.RecordTrackView;
import cn.evvinix.run.message.ActivityDetailBean;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class RunSegmentsPresenterImpl extends BasePresenter<RecordTrackView> implements RunSegmentsPresenter {
    /**
     * segments, segmentStyles and segmentIds are written in the worker and read in onNext;
     * segmentStyles holds one RunSegment per segment, in list order.
     */
    private List<RecordMeta> segments;
    private List<RunSegment> segmentStyles;
    private long[] segmentIds;
    private ActivityDetailBean runRecord;

    public RunSegmentsPresenterImpl(RecordTrackView trackView, Intent intent) {
        super(trackView);
        // Empty until the worker assigns the two-element result that onNext indexes.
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
        // subscribeOn still moves the worker to Schedulers.computation() even though it follows
        // observeOn, which delivers onNext on the main thread.
        Observable.create(new Observable.OnSubscribe<List<RecordMeta>>() {
           @Override
           public void call(Subscriber<? super List<RecordMeta>> subscriber) {
               RunSegmentsPresenterImpl.this.segments = ActivityBiz.getKmDetails(RunSegmentsPresenterImpl.this.runRecord);
               RunSegmentsPresenterImpl.this.segmentStyles = new ArrayList<>();
               RunSegmentsPresenterImpl.this.segmentIds = ActivityBiz.getTopAndBottomSpeed2(RunSegmentsPresenterImpl.this.runRecord);
               // A null or empty list leaves segmentStyles empty but is still emitted to onNext.
               if ((RunSegmentsPresenterImpl.this.segments != null) && (RunSegmentsPresenterImpl.this.segments.size() > 0)) {
                   int firstColor = Color.parseColor("#FF6F9EF5");
                   int secondColor = Color.parseColor("#FF3F6FD0");
                   int thirdColor = Color.parseColor("#FFF45448");
                   int fourthColor = Color.parseColor("#FFC0302A");
                   int fifthColor = Color.parseColor("#FF3BB814");
                   int sixthColor = Color.parseColor("#FF2A8A0E");
                   // A lone segment always takes the first pair, even if its time equals an
                   // extreme.
                   if (RunSegmentsPresenterImpl.this.segments.size() == 1) {
                       RecordMeta meta = RunSegmentsPresenterImpl.this.segments.get(0);
                       RunSegment segment = new RunSegment(meta.getTime(), firstColor, secondColor);
                       RunSegmentsPresenterImpl.this.segmentStyles.add(segment);
                   } else {
                       // Segments matching either of the two range values get their own colours
                       for (RecordMeta meta : RunSegmentsPresenterImpl.this.segments) {
                           int colorFirst;
                           int colorSecond;
                           // Index 0 is checked first, so if both extremes are equal the segment
                           // takes the third and fourth colours. For example, with segmentIds
                           // {320, 280}, times 300, 280 and 320 get the first/second, fifth/sixth
                           // and third/fourth pairs.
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
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.computation()).subscribe(new Subscriber<List<RecordMeta>>() {
            // Errors from the worker are dropped here, leaving the view untouched.
            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onNext(List<RecordMeta> list) {
                ((RecordTrackView)RunSegmentsPresenterImpl.this.view).showTrackSegments(list, RunSegmentsPresenterImpl.this.segmentIds[1], RunSegmentsPresenterImpl.this.segmentIds[0]);
                ((RecordTrackView)RunSegmentsPresenterImpl.this.view).setTrackEnd(RunSegmentsPresenterImpl.this.segmentIds[0]);
                ((RecordTrackView)RunSegmentsPresenterImpl.this.view).setTrackStart(RunSegmentsPresenterImpl.this.segmentIds[1]);
                ((RecordTrackView)RunSegmentsPresenterImpl.this.view).showTrackPoint((long)(1000 * RunSegmentsPresenterImpl.this.runRecord.metrics.totalDuration / RunSegmentsPresenterImpl.this.runRecord.metrics.totalDistance));
                ((RecordTrackView)RunSegmentsPresenterImpl.this.view).showTrackPoints(RunSegmentsPresenterImpl.this.segmentStyles);
            }

            @Override
            public void onCompleted() {
            }
        });
    }
}
