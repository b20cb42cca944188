/*
 * Keeps a local cache of weight records in step with the server and feeds a WeightView chart with
 * the newest record of each of the last three days on record. showSummary starts a load: with no
 * stored sync time it asks the server at once; otherwise it shows the cache first and, when a
 * network is available, asks the server again after two seconds. Server replies arrive through
 * RecordsCallback; success, failure and timeout all end in updateChart. updateChart merges the
 * records, sorts them and saves them on a computation thread, then pushes chart data on the main
 * thread. New weights arrive as WeightRecordInfo EventBus events between onCreate2 and onDestroy2.
 */
package cn.evvinix.run.app.trainingsummary.presenter;

import rx.functions.Func1;
import rx.Observable;
import rx.subscriptions.CompositeSubscription;
import de.greenrobot.event.EventBus;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.evvinix.run.app.api.TrackApi;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.cache.WeightRecordCache;
import cn.evvinix.run.app.trainingsummary.model.WeightRecordInfo;
import cn.evvinix.run.app.trainingsummary.ui.AddWeightActivity;
import cn.evvinix.run.app.trainingsummary.view.WeightView;
import cn.evvinix.run.message.WeightInfoBean;
import cn.evvinix.run.message.WeightListResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.NetworkUtils;
import cn.evvinix.run.utils.PreferenceUtil;


import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WeightSummaryPresenter extends BasePresenter<WeightView>
    implements TrainingSummaryEntryPresenter {

  /**
   * Chart data from buildChartData: at most three records, one per day, oldest first; its last
   * element seeds the add-weight screen's starting weight.
   */
  private List<WeightInfoBean> weightRecords = new ArrayList<>();
  /**
   * Full record list mirrored to WeightRecordCache; updateChart replaces it and
   * handleAddWeightEvent2 appends to it.
   */
  private List<WeightInfoBean> allRecords = new ArrayList<>();

  /**
   * Collects the delayed refresh and the cache-merge chains so onDestroy2 can cancel them
   * together.
   */
  private CompositeSubscription subscriptions = new CompositeSubscription();

  private String tag;

  public WeightSummaryPresenter(WeightView view) {
    super(view);
    // The view's simple class name serves both as the request tag and as getClassName's result.
    tag = view.getClass().getSimpleName();
  }

  /**
   * Static, with a weak reference, so a request still in flight does not keep the presenter
   * reachable; if the presenter has been collected, the reply is dropped.
   */
  private static class RecordsCallback extends TimeoutListener<WeightListResponse> {
    WeakReference<WeightSummaryPresenter> presenter;

    public RecordsCallback(Object tag, WeightSummaryPresenter presenter) {
      super(tag);
      this.presenter = new WeakReference<>(presenter);
    }

    @Override public void onTimeout() {
      if (presenter.get() != null) {
        presenter.get().onRequestWeightRecordsFailed2();
      }
    }

    @Override public void onResponse(WeightListResponse msg) {
      LogUtil2.debug("WeightSummaryPresenterImpl", "handleMessage() called with: "
          + "msg = [" + msg.toJson() + "]");
      if (presenter.get() != null) {
        // Error code 0 is success; any other code takes the same path as a timeout, which redraws
        // from the cache.
        if (msg.getErrCode() == 0) {
          presenter.get().onRequestWeightRecordsSuccessed2(msg);
        } else {
          presenter.get().onRequestWeightRecordsFailed2();
        }
      }

    }

  }

  private void requestWeightRecords(long synchTime) {
    TrackApi.getTrack(synchTime, new RecordsCallback(tag, this));
  }

  private void handleAddWeightEvent2(WeightRecordInfo weightRecordEvent) {
    LogUtil2.debug("WeightSummaryPresenterImpl",
        "handleAddWeightEvent() called with: weightRecordEvent = [" + weightRecordEvent + "]");
    WeightInfoBean weightInfoBean =
        new WeightInfoBean(weightRecordEvent.time, weightRecordEvent.weight);
    // Works on a copy so the new record becomes the last element, which buildChartData treats as
    // the latest: chart [day 3, day 4, day 5] plus a day-6 weight gives [day 4, day 5, day 6].
    List<WeightInfoBean> records = new ArrayList<>(weightRecords);
    records.add(weightInfoBean);

    weightRecords = buildChartData(records);
    // The second argument is startWeight minus targetWeight, e.g. 80 − 72 = 8.
    view.setWeightData(weightRecords, TrainingBiz.getTrainingProgram().startWeight
        - TrainingBiz.getTrainingProgram().targetWeight,
        TrainingBiz.getTrainingProgram().targetWeight);
    // Appended at the end without sorting; the next updateChart run sorts the full list.
    allRecords.add(weightInfoBean);
    WeightRecordCache.saveRecords(allRecords);
  }

  private void onRequestWeightRecordsSuccessed2(WeightListResponse proto) {
    LogUtil2.debug("WeightSummaryPresenterImpl",
        "onRequestWeightRecordsSuccessed() called with: msg = [" + proto.toJson() + "]");
    // Storing the sync time makes the next loadWeightRecords take the cache-then-delayed-refresh
    // path instead of the first-sync path.
    PreferenceUtil.putLong(PreferenceUtil.weightSyncTimeKey, proto.getSynchTime());
    // A null or empty server list leaves the chart and cache untouched.
    if (proto.getWeightInfo() != null && proto.getWeightInfo().size() > 0) {
      updateChart(proto.getWeightInfo());
    }
  }

  /**
   * Merges incoming records with the cached list; records may be null, which redraws from the
   * cache alone.
   */
  private void updateChart(final List<WeightInfoBean> records) {
    Subscription subscription = WeightRecordCache.readRecords().observeOn(Schedulers.computation())
        .flatMap(new Func1<List<WeightInfoBean>, Observable<List<WeightInfoBean>>>() {
          @Override public Observable<List<WeightInfoBean>> call(
              List<WeightInfoBean> cachedRecords) {
            LogUtil2.debug("WeightSummaryPresenterImpl",
                "flat map call thread name = " + Thread.currentThread().getName());
            List<WeightInfoBean> doubleRecords = new ArrayList<>();
            // Cached entries whose timestamp equals an incoming record's are removed, so the
            // server copy replaces them; every incoming record is compared with every cached one.
            if (records != null && cachedRecords != null) {

              for (WeightInfoBean weightInfoBean : records) {
                for (WeightInfoBean cachedRecord : cachedRecords) {
                  if (weightInfoBean.timestamp == cachedRecord.timestamp) {
                    doubleRecords.add(cachedRecord);
                  }
                }
              }
              cachedRecords.removeAll(doubleRecords);
            }
            List<WeightInfoBean> result = new ArrayList<>();
            if (records != null) {
              result.addAll(records);
            }
            if (cachedRecords != null) {
              result.addAll(cachedRecords);
            }
            // Sorted ascending because buildChartData reads the last element as the most recent.
            sortRecords(result);
            allRecords = result;
            WeightRecordCache.saveRecords(allRecords);

            return Observable.just(buildChartData(result));
          }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<List<WeightInfoBean>>() {
          @Override public void call(List<WeightInfoBean> records) {
            LogUtil2.debug("WeightSummaryPresenterImpl", "action call");
            weightRecords = records;
            view.setWeightData(records, TrainingBiz.getTrainingProgram().startWeight
                - TrainingBiz.getTrainingProgram().targetWeight,
                TrainingBiz.getTrainingProgram().targetWeight);
          }
        });
    subscriptions.add(subscription);
  }

  /**
   * Walks backward from the last record and keeps the first one met for each new day-of-year, so
   * each day keeps its latest record. For example, with day 10 08:00, day 10 20:00, day 11, day
   * 12, it keeps day 12, day 11 and day 10 20:00, then stops at three. Null or empty input gives
   * an empty list.
   */
  private List<WeightInfoBean> buildChartData(List<WeightInfoBean> records) {
    List<WeightInfoBean> chartData = new ArrayList<>();
    if (records != null && records.size() > 0) {
      Calendar calendar = Calendar.getInstance();
      int recordLen = records.size();
      WeightInfoBean todayRecord = records.get(recordLen - 1);
      chartData.add(todayRecord);
      calendar.setTimeInMillis(todayRecord.timestamp);
      int day = calendar.get(Calendar.DAY_OF_YEAR);
      for (int i = recordLen - 2; i >= 0; i--) {
        WeightInfoBean recordBean = records.get(i);
        calendar.setTimeInMillis(recordBean.timestamp);
        int recordDay = calendar.get(Calendar.DAY_OF_YEAR);
        if (day != recordDay) {
          LogUtil2.debug("WeightSummaryPresenterImpl", "not same day " + day);
          day = recordDay;
          // Inserting at index 0 keeps the result in ascending order.
          chartData.add(0, recordBean);
        }
        //只显示三条,所以这边直接跳出
        if (chartData.size() >= 3) {
          break;
        }
      }
    }
    LogUtil2.debug("WeightSummaryPresenterImpl", "getChartViewData() returned: " + chartData);
    return chartData;
  }

  /**
   * Orders by timestamp ascending; equal timestamps compare as 0.
   */
  private void sortRecords(List<WeightInfoBean> result) {
    Collections.sort(result, new Comparator() {
      @Override public int compare(Object o1, Object o2) {
        return compareByTimestamp((WeightInfoBean) o1, (WeightInfoBean) o2);
      }

      public int compareByTimestamp(WeightInfoBean weightInfoBean, WeightInfoBean weightInfoBean2) {
        int result = 0;
        if (weightInfoBean.timestamp == weightInfoBean2.timestamp) {
          return result;
        }
        if (weightInfoBean.timestamp < weightInfoBean2.timestamp) {
          result = -1;
        } else if (weightInfoBean.timestamp > weightInfoBean2.timestamp) {
          result = 1;
        }
        return result;
      }
    });
  }

  private void onRequestWeightRecordsFailed2() {
    LogUtil2.debug("WeightSummaryPresenterImpl",
        "onRequestWeightRecordsFailed() called with: ");
    // On failure, the chart is redrawn from the cache alone.
    updateChart(null);
  }

  private void loadWeightRecords() {
    LogUtil2.debug("WeightSummaryPresenterImpl", "getWeightRecords() called");
    // A stored value of 0 means no sync has happened yet.
    final long synchTime = PreferenceUtil.getLong(PreferenceUtil.weightSyncTimeKey, 0L);
    if (synchTime == 0) {
      requestWeightRecords(synchTime);
    } else {
      updateChart(null);
    }

    // Runs only when synchTime is greater than 0, so a first sync is not requested twice.
    if (synchTime > 0 && NetworkUtils.isNetworkAvailable()) {
      Subscription subscription = Observable.timer(2L, TimeUnit.SECONDS)
          .subscribe(new Action1<Long>() {
            @Override public void call(Long aLong) {
              requestWeightRecords(synchTime);
            }
          });
      subscriptions.add(subscription);
    }
  }

  @Override public void showSummary() {
    loadWeightRecords();
  }

  @Override public void startRun(Context context) {
    Intent intent = new Intent(context, AddWeightActivity.class);
    // Uses the newest chart record's weight, or 70.0F when the chart is empty.
    intent.putExtra("current_weight", weightRecords != null && weightRecords.size() > 0
        ? weightRecords.get(weightRecords.size() - 1).weight
        : 70.0F);
    context.startActivity(intent);
    AnalyticsReporter.reportStringOp606(TrainingBiz.getProgramId());
  }

  @Override public void onCreate2(Bundle savedInstanceState) {
    // Registration lets EventBus deliver WeightRecordInfo to onEvent; it must be undone in
    // onDestroy2.
    EventBus.getDefault().register(this);
  }

  @Override public void onStart2() {

  }

  @Override public void onResume2() {

  }

  @Override public void onPause2() {

  }

  @Override public void onStop2() {

  }

  /**
   * Once unsubscribed, the composite is not recreated, so it cannot hold further work.
   */
  @Override public void onDestroy2() {
    EventBus.getDefault().unregister(this);
    if (!subscriptions.isUnsubscribed()) {
      subscriptions.unsubscribe();
    }
  }

  @Override public String getClassName() {
    return tag;
  }

  /**
   * EventBus finds this handler by the onEvent name and its parameter type.
   */
  public void onEvent(WeightRecordInfo weightRecordEvent) {
    LogUtil2.debug("WeightSummaryPresenterImpl",
        "onEvent() called with: weightRecordEvent = [" + weightRecordEvent.toString() + "]");
    handleAddWeightEvent2(weightRecordEvent);
  }
}
