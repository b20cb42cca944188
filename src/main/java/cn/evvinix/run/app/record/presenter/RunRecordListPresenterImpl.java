/*
 * Loads one user's run records into a list view and a per-day distance chart for one month. It
 * merges cached outlines, records not yet uploaded and server pages. For the current user,
 * showStatistics reads the cache on an io thread, sorts it newest first and builds summaries with
 * RunRecordAdapter.buildRunRecords2. It then shows them, registers on EventBus and asks the server
 * for changes; other users get the first server page instead. activityList (raw outlines) and
 * recordList (displayed summaries) are shared by background chains, network callbacks and EventBus
 * handlers. onDestroy2 unsubscribes the tracked chains and unregisters from EventBus.
 */
package cn.evvinix.run.app.record.presenter;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;
import de.greenrobot.event.EventBus;
import android.os.Bundle;
import android.util.SparseArray;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.api.RecordApi;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.record.adapter.RunRecordAdapter;
import cn.evvinix.run.app.record.cache.RecordDetailCache;
import cn.evvinix.run.app.record.cache.RecordListCache;
import cn.evvinix.run.app.record.model.Interval;
import cn.evvinix.run.app.record.model.RecordSummary;
import cn.evvinix.run.app.record.model.RecordSplits;
import cn.evvinix.run.app.record.model.TimestampFlag;
import cn.evvinix.run.app.record.view.RecordListView;
import cn.evvinix.run.app.run.biz.LocalActivityData;
import cn.evvinix.run.message.ActivityNotifyMessage;
import cn.evvinix.run.message.ActivityOutline;
import cn.evvinix.run.message.DeleteActivityResponse;
import cn.evvinix.run.message.IncrementalActivityListResponse;
import cn.evvinix.run.message.MonthsActivityListResponse;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.Subscription;
import rx.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

/**
 * The RunLocusView methods drive the list: showStatistics starts the first load, showDuration
 * loads the next page, hideLoading reloads from the server, showLocusData deletes a record, and
 * showRunMetrics and showMap step the chart one month back or forward.
 */
public class RunRecordListPresenterImpl extends BasePresenter<RecordListView> implements
    RunLocusView {

    private static final String TAG = "RunRecordListPresenterImpl";

    /**
     * Raw outlines behind the list, kept newest first by sortByDate; entries with a negative
     * activityID are local records not yet uploaded. The cache load replaces this list; other
     * paths change it in place, and the same list is written back through
     * RecordListCache.saveCache.
     */
    private List<ActivityOutline> activityList = new ArrayList<ActivityOutline>();
    /**
     * Summaries last handed to showLaps; showDuration reads the start time of its last element to
     * choose where the next page begins.
     */
    private List<RecordSummary> recordList = new ArrayList<RecordSummary>();
    /**
     * First millisecond of the month that updateChartView last chose; an appended page with
     * reloadFlag set rebuilds the chart for this month.
     */
    private long currentMonthStart;
    /**
     * Number of local record paths still waiting for upload, shown through showPageIndex; a
     * new-outline event raises it by one and an upload event lowers it by one.
     */
    private int notUploadedCount;
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Last chart result; the previous and next month steps use its getDuration() value as their
     * base time, and nothing happens while it is still null.
     */
    private RecordSplits monthChartData;
    /**
     * Start time of the oldest outline, set only when the server returns an empty page, so 0 means
     * the end of the history is not yet known. updateChartView uses it to bound chart paging.
     */
    private long oldestActivityTime;
    private long userId;
    private boolean isCurrentUser;
    private String viewClassName;

    public RunRecordListPresenterImpl(RecordListView view, long userId) {
        super(view);
        viewClassName = view.getClass().getSimpleName();
        this.userId = userId;
        // A userId of 0 or one equal to MyApplication.getSyncedAtUnused() marks the current user,
        // which turns on cache reads and writes, local file paths and notifications.
        this.isCurrentUser = 0 == this.userId
            || this.userId == MyApplication.getSyncedAtUnused();
    }

    /**
     * The next page starts from the last shown summary's getStartTime(). With no summaries the time
     * is 0, which reloads the first page.
     */
    @Override public void showDuration(long duration) {
        long time = 0;
        if (recordList != null && recordList.size() > 0) {
            time = recordList.get(recordList.size() - 1).getStartTime();
        }
        LogUtil2.debug(TAG, "loadMoreActivityListData() called with: time = ["
            + TimeHelper.formatDate(time) + "]");
        // Passing false means an appended page neither redraws the chart nor changes visibility;
        // with an empty recordList the time is 0, so the first page is shown again without a chart
        // update.
        requestMonthActivities(time, false);
    }

    /**
     * Sends the page query through RecordApi.queryRecords; MonthCallback hands the same time and
     * flag back to onMonthRequestSucceed, where a time of 0 means replace the list and any other
     * time means append.
     */
    private void requestMonthActivities(long time, boolean isGenerateCharData) {
        LogUtil2.debug(TAG, "getMonthActivitysFromServer() called with: time = ["
            + TimeHelper.formatDate(time) + "], isGenerateCharData = [" + isGenerateCharData + "]");
        RecordApi.queryRecords(time, userId,
            new MonthCallback(viewClassName, this, time, isGenerateCharData));
    }

    private void loadDataFromCache() {
        LogUtil2.debug(TAG, "getDataFromCache() called with: ");
        // Chain: read the cache on an io thread, then sort and build summaries on a computation
        // thread, then update the view on the main thread.
        Subscription subscription = Observable.create(
            new Observable.OnSubscribe<List<ActivityOutline>>() {
                @Override public void call(Subscriber<? super List<ActivityOutline>> subscriber) {
                    LogUtil2.debug(TAG,
                        "call() called thread name = " + Thread.currentThread().getName());
                    List<ActivityOutline> cacheList = RecordListCache.readCache();
                    // The counter is reset before counting so a repeated load does not add to an
                    // old value; only the current user has local not-uploaded paths.
                    notUploadedCount = 0;
                    if (isCurrentUser) {
                        List<String> strings = getNotUploadDataPath2();
                        if (strings != null && strings.size() > 0) {
                            notUploadedCount += strings.size();
                        }
                    }
                    subscriber.onNext(cacheList);
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation())
            .map(new Func1<List<ActivityOutline>, List<ActivityOutline>>() {

                @Override public List<ActivityOutline> call(List<ActivityOutline> activityOutlines) {
                    LogUtil2.debug(TAG,
                        " map call() called thread name = " + Thread.currentThread().getName());
                    // Sorting happens before the list is stored, so activityList is newest first,
                    // which updateChartView and getChartDataFromCache2 rely on when they read
                    // element 0 as the newest.
                    sortByDate(activityOutlines);
                    activityList = activityOutlines;
                    return activityOutlines;
                }
            }).flatMap(new Func1<List<ActivityOutline>, Observable<List<RecordSummary>>>() {

                @Override
                public Observable<List<RecordSummary>> call(List<ActivityOutline> activityOutlines) {
                    LogUtil2.debug(TAG, "flatmap call() called thread name = " + Thread
                        .currentThread()
                        .getName());
                    // For other users null is passed, so no local paths are mixed into the
                    // summaries.
                    List<RecordSummary> laps =
                        RunRecordAdapter.buildRunRecords2(activityOutlines,
                            isCurrentUser ? getNotUploadDataPath2() : null);
                    return Observable.just(laps);
                }
            }).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<List<RecordSummary>>() {
                @Override public void onError(Throwable e) {
                    LogUtil2.debug(TAG, "onError");
                    // On a cache error this reloads the first page from the server with chart
                    // data; onCompleted does not follow an error, so no incremental request is
                    // sent.
                    hideLoading();
                }

                @Override public void onNext(List<RecordSummary> laps) {
                    LogUtil2.debug(TAG, "onNext() called");
                    // An empty or null cache result leaves recordList and the view untouched; the
                    // server calls that follow fill them.
                    if (laps != null && laps.size() > 0) {
                        recordList = laps;
                        view.showLaps(recordList);
                        view.showPageIndex(notUploadedCount);
                        updateChartView(0);
                    }
                    // Registration happens only here, after the first cache result, so the
                    // EventBus handlers below never see a list that has not been loaded.
                    EventBus.getDefault().register(RunRecordListPresenterImpl.this);
                }

                @Override public void onCompleted() {
                    LogUtil2.debug(TAG, "onCompleted()");
                    // RxJava calls onCompleted after onNext, so the cached list is on screen
                    // before the incremental sync starts.
                    getIncrementalDataFromServer2();
                }
            });
        subscriptions.add(subscription);
    }

    private List<String> getNotUploadDataPath2() {
        LogUtil2.debug(TAG, "getNotUploadDataPath() called with: ");
        return LocalActivityData.getNotUploadDataPaths();
    }

    /**
     * Decides how to sync with the server. If no local update time exists (value 0 or less), it
     * does a full reload with chart data. If the server timestamp differs from the local one, it
     * asks only for changes since the local time. If both are equal, for example 100 and 100, no
     * request is sent.
     */
    private void getIncrementalDataFromServer2() {
        LogUtil2.debug(TAG, "getIncrementalDataFromServer() called with: ");
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "[activityTS local] = " + MyApplication.getLastUpdateTime());
            LogUtil2.debug(TAG, "[activityTS server] = " + MyApplication.getActivityTs());
        }
        if (MyApplication.getLastUpdateTime() <= 0
            || recordList == null
            || recordList.size() < 0) {
            requestMonthActivities(0, true);
        } else if (MyApplication.getActivityTs() != MyApplication.getLastUpdateTime()) {
            IncrementalCallback callback = new IncrementalCallback(viewClassName, this);
            RecordApi.queryGoals(MyApplication.getLastUpdateTime(), userId, callback);
        }
    }

    /**
     * Merges a change set into activityList. A non-adjacent response means the local time no
     * longer connects to the server's history: the timestamp is reset, the cache is dropped and
     * the first page is reloaded. An adjacent response with no activities changes nothing, and the
     * local update time is not advanced.
     */
    private void onIncrementalSucceed(final IncrementalActivityListResponse msg) {
        LogUtil2.debug(TAG, "onIncrementalActivityRequestSucceed()");
        final List<ActivityOutline> activities = msg.getActivities();
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "[IncrementalActivityListResponse] = " + msg.toString());
        }
        if (!msg.isAdjacent()) {
            MyApplication.setLastUpdateTime(0);
            RecordListCache.deleteCache();
            requestMonthActivities(0, true);
        } else {
            if (activities != null && activities.size() > 0) {
                final long activityTs = msg.getActivityTs();
                Observable.create(new Observable.OnSubscribe<List<ActivityOutline>>() {
                    @Override public void call(Subscriber<? super List<ActivityOutline>> subscriber) {
                        List<ActivityOutline> delList = new ArrayList<ActivityOutline>();
                        List<ActivityOutline> intersection = new ArrayList<ActivityOutline>();
                        // For each incoming outline, the first local outline with the same id or
                        // the same start time is always removed. The incoming one is kept as its
                        // replacement unless its state is 1 or its distance is 0. For example,
                        // local id 5 and incoming id 5 in state 0 replace each other, while
                        // incoming id 5 in state 1 only removes the local one.
                        for (ActivityOutline outLine : activities) {
                            if (outLine.state == 1) {
                                intersection.add(outLine);
                            }
                            for (ActivityOutline ao : activityList) {
                                if (outLine.activityID == ao.activityID
                                    || outLine.startTime == ao.startTime) {
                                    if (outLine.state == 1
                                        || outLine.metrics.totalDistance == 0) {
                                        delList.add(ao);
                                        intersection.add(outLine);
                                    } else {
                                        delList.add(ao);
                                    }
                                    break;
                                }
                            }
                        }
                        // Outlines collected as state 1 or matched with zero distance are taken
                        // out of the incoming batch, so they never reach activityList.
                        activities.removeAll(intersection);
                        if (activityList == null) {
                            activityList = new ArrayList<ActivityOutline>();
                        }
                        activityList.removeAll(delList);
                        // New outlines go to the front; the following map step sorts the whole
                        // list again by start time.
                        activityList.addAll(0, activities);
                        subscriber.onNext(activityList);
                        subscriber.onCompleted();
                    }
                }).subscribeOn(Schedulers.computation())
                    .map(new Func1<List<ActivityOutline>, List<ActivityOutline>>() {

                        @Override public List<ActivityOutline> call(List<ActivityOutline> lists) {
                            LogUtil2.debug(TAG, " map call() called thread name = " + Thread
                                .currentThread()
                                .getName());
                            sortByDate(lists);
                            return lists;
                        }
                    }).flatMap(new Func1<List<ActivityOutline>, Observable<List<RecordSummary>>>() {

                    @Override
                    public Observable<List<RecordSummary>> call(List<ActivityOutline> activityOutlines) {
                        LogUtil2.debug(TAG, "flatmap call() called thread name = " + Thread
                            .currentThread()
                            .getName());
                        // Only the current user persists the merged list and the new timestamp, so
                        // the next getIncrementalDataFromServer2 compares against activityTs;
                        // other users get null paths and no cache write.
                        List<String> notUploadPaths = null;
                        if (isCurrentUser) {
                            notUploadPaths = getNotUploadDataPath2();
                            MyApplication.setLastUpdateTime(activityTs);
                            MyApplication.setUserId(activityTs);
                            RecordListCache.saveCache(activityList);
                        }
                        return Observable.just(
                            RunRecordAdapter.buildRunRecords2(activityOutlines, notUploadPaths));
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<RecordSummary>>() {
                    // The rebuilt summaries replace recordList entirely, and the chart is redrawn
                    // for the newest month.
                    @Override public void call(List<RecordSummary> laps) {
                        recordList = laps;
                        view.showLaps(laps);
                        updateChartView(0);
                    }
                });
            }
        }
    }

    /**
     * A failed or timed-out change request is only logged; nothing is retried and the shown list
     * stays as it was.
     */
    private void onIncrementalRequestFailed() {
        LogUtil2.debug(TAG, "onIncrementalActivityRequestFailed() called with: ");
    }

    private void onMonthRequestSucceed(final MonthsActivityListResponse msg, final long time,
            final boolean reloadFlag) {
        // A time of 0 means this response answers a reload of the first page; any other time means
        // it answers a load of older records.
        final boolean isReLoad = time == 0 ? true : false;
        LogUtil2.debug(TAG, "onMonthReqSucceed() called with: msg = [" + msg.toJson()
            + "], isReLoad = [" + isReLoad + "]");
        // An empty page marks the end of the history: the oldest known start time is taken from
        // the last outline, and later chart paging stops at that month.
        if (msg.getActivities() == null || msg.getActivities().size() == 0) {
            LogUtil2.debug(TAG, "no more data");
            showToast(R.string.toast_no_more);
            if (reloadFlag) view.onVisibilityChanged(false);
            if (activityList != null && activityList.size() > 0) {
                oldestActivityTime = activityList.get(activityList.size() - 1).startTime;
            }
        } else {
            LogUtil2.debug(TAG, "data size = " + msg.getActivities().size());
            Subscription subscription = Observable.create(
                new Observable.OnSubscribe<List<ActivityOutline>>() {
                    @Override public void call(Subscriber<? super List<ActivityOutline>> subscriber) {
                        // Local records not yet uploaded are taken from activityList (negative
                        // ids). Those whose start time already appears in the server page are
                        // dropped, and the rest are put in front of the server records.
                        List<ActivityOutline> activities = msg.getActivities();
                        if (activities == null) activities = new ArrayList<ActivityOutline>();
                        List<ActivityOutline> notUploadList =
                            getNotUploadData2(activityList);
                        removeUploadedData(activities, notUploadList);
                        activities.addAll(0, notUploadList);
                        subscriber.onNext(activities);
                        subscriber.onCompleted();
                    }
                }).subscribeOn(Schedulers.computation())
                .flatMap(new Func1<List<ActivityOutline>, Observable<List<RecordSummary>>>() {

                    @Override
                    public Observable<List<RecordSummary>> call(List<ActivityOutline> activityOutlines) {
                        LogUtil2.debug(TAG, " flatmap call() called thread name = " + Thread
                            .currentThread()
                            .getName());
                        // On reload the old outlines are cleared and the new first page becomes
                        // the cache for the current user; on load-more the page is only appended
                        // below.
                        if (isReLoad) {
                            if (activityList == null) activityList = new ArrayList<ActivityOutline>();
                            activityList.clear();
                            if (isCurrentUser) RecordListCache.saveCache(activityOutlines);
                        }
                        activityList.addAll(activityOutlines);
                        return Observable.just(RunRecordAdapter.buildRunRecords2(activityOutlines,
                            isCurrentUser ? getNotUploadDataPath2() : null));
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<RecordSummary>>() {
                    // Errors in the merge chain are only logged, and the view keeps its previous
                    // list.
                    @Override public void onError(Throwable e) {
                        LogUtil2.debug(TAG, "onError() called with: e = [" + e.getMessage() + "]");
                    }

                    @Override public void onNext(List<RecordSummary> laps) {
                        LogUtil2.debug(TAG, "onNext() called with: " + laps.size());
                        // On reload the list is replaced and the current user's timestamp is
                        // stored from the response. uploadUnuploadedActivities is then started,
                        // and its results come back through the Interval event handler.
                        if (isReLoad) {
                            LogUtil2.debug(TAG, "reload");
                            view.showLaps(laps);
                            recordList = laps;
                            if (reloadFlag) updateChartView(0);
                            if (isCurrentUser) {
                                MyApplication.setLastUpdateTime(msg.getActivityTs());
                                MyApplication.setUserId(msg.getActivityTs());
                                LocalActivityData.uploadUnuploadedActivities(MyApplication
                                    .getInstance());
                            }
                        } else {
                            LogUtil2.debug(TAG, "load more");
                            // appendLaps gets only the new page's summaries. With reloadFlag set,
                            // as in requests from getChartDataFromServer2, the chart for
                            // currentMonthStart is rebuilt from the larger activityList.
                            view.appendLaps(laps);
                            if (reloadFlag) getChartDataFromCache2(currentMonthStart);
                        }
                    }

                    @Override public void onCompleted() {
                        LogUtil2.debug(TAG, "onCompleted() called with: ");
                    }
                });
            subscriptions.add(subscription);
        }
    }

    /**
     * Removes from localUploadList, in place, every outline whose start time matches a server
     * outline; serverList is not changed. Matches are collected first and removed after the loop,
     * so the list is not changed while it is being iterated.
     */
    private void removeUploadedData(List<ActivityOutline> serverList,
            List<ActivityOutline> localUploadList) {
        List<ActivityOutline> delList = new ArrayList<ActivityOutline>();
        for (ActivityOutline localUploaded : localUploadList) {
            for (ActivityOutline server : serverList) {
                if (server.startTime == localUploaded.startTime) {
                    delList.add(localUploaded);
                    break;
                }
            }
        }
        LogUtil2.debug(TAG, "[upload data size] = " + delList.size());
        localUploadList.removeAll(delList);
    }

    /**
     * 未上传的记录的ID为负数
     */
    private List<ActivityOutline> getNotUploadData2(List<ActivityOutline> list) {
        // A null input gives an empty list, so the caller can always add its result.
        List<ActivityOutline> notUploadList = new ArrayList<ActivityOutline>();
        if (list != null) {
            for (ActivityOutline outline : list) {
                if (outline.activityID < 0) {
                    notUploadList.add(outline);
                }
            }
        }
        LogUtil2.debug(TAG, "getNotUploadData() returned: " + notUploadList.size());
        return notUploadList;
    }

    /**
     * A failed or timed-out page request is only logged, with no retry and no view change.
     */
    private void onMonthRequestFailed() {
        LogUtil2.debug(TAG, "onMonthReqFailed() called with: ");
    }

    @Override public void hideLoading() {
        // Reloads the first page from the server with chart data; the cache error path also uses
        // it.
        requestMonthActivities(0, true);
    }

    @Override public void showLocusData(RecordSummary summary) {
        LogUtil2.debug(TAG, "deleteActivityRecord() called with: ");
        // The cast means only RecordSummary.DetailedRecordSummary items can be deleted; its
        // getPauseTime value serves as the record id for RecordApi.queryUser and for the cleanup
        // after deletion.
        DeleteCallback callback = new DeleteCallback(viewClassName, this, summary);
        RecordApi.queryUser(((RecordSummary.DetailedRecordSummary) summary).getPauseTime(),
            callback);
    }

    private void handleDeleteFailure() {
        // After a failed or timed-out delete the view refreshes and a failure toast is shown;
        // local lists and caches stay untouched.
        view.refreshData();
        showOperationFailToast();
    }

    private void refreshAfterDelete(final RecordSummary activity) {
        view.refreshData();
        showToast(R.string.toast_success);
        // Order matters: the summary is removed from recordList first, then from activityList
        // (which also rebuilds that month's chart), then from the caches. showLaps runs on the
        // main thread after all three steps.
        Subscription subscription = Observable.create(
            new Observable.OnSubscribe<Object>() {
                @Override public void call(Subscriber<? super Object> subscriber) {
                    updateAdapterList2(activity);
                    updateCacheList2(activity);
                    deleteRelativeCacheData2(activity);
                    subscriber.onNext(0);
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Object>() {
                @Override public void call(Object o) {
                    view.showLaps(recordList);
                }
            });
        subscriptions.add(subscription);
    }

    /**
     * 更新相应月份的数据
     */
    private void updateAdapterList2(RecordSummary activity) {
        LogUtil2.debug(TAG, "updateAdapterList() called ");
        // 直接从recordList中删除
        recordList.remove(activity);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(activity.getStartTime());
        final int y2 = calendar.get(YEAR);
        final int m2 = calendar.get(MONTH);
        // Finds the first paused summary, cast to RecordSummary.LapRecordSummary, whose start time
        // falls in the same year and month as the deleted record. Removing inside the loop is
        // followed at once by break, so the index never moves past a changed list.
        for (int i = 0; i < recordList.size(); i++) {
            RecordSummary summary = recordList.get(i);
            if (summary.isPaused()) {
                calendar.setTimeInMillis(summary.getStartTime());
                int y1 = calendar.get(YEAR);
                int m1 = calendar.get(MONTH);
                if (y1 == y2 && m2 == m1) {
                    RecordSummary.LapRecordSummary pause = (RecordSummary.LapRecordSummary) summary;
                    // 如果里面只有一条记录,直接删除
                    if (pause.getLapCount() == 1) recordList.remove(summary);
                    else {
                        // 更新里面的数据
                        pause.setLapCount(pause.getLapCount() - 1);
                        // The deleted record's distance and duration are subtracted,
                        // then the pace is recomputed by formatPace from the two remaining
                        // totals.
                        pause.setDistance(pause.getDistance() - activity.getDistance());
                        // Example: a month with 3 records, distance 15 and duration 90, minus a
                        // record with distance 5 and duration 30, leaves 2 records, distance 10
                        // and duration 60.
                        pause.setDuration(pause.getDuration() - activity.getDuration());
                        pause.setPace(FormatUtils.formatPace(pause.getDuration(), pause.getDistance()));
                    }
                    break;
                }
            }
        }
    }

    /**
     * 获取缓存中图表的数据
     * @param oriTime 时间；为0时使用最新记录的时间
     */
    private void getChartDataFromCache2(long oriTime) {
        LogUtil2.debug(TAG, "getChartDataFromCache() called with: date = [" + oriTime + "]");
        // A value of 0 reads element 0 of activityList, so callers must make sure the list is not
        // empty.
        final long startDate = oriTime == 0 ? activityList.get(0).startTime : oriTime;
        Subscription subscription = Observable.create(
            new Observable.OnSubscribe<RecordSplits>() {
                @Override public void call(Subscriber<? super RecordSplits> subscriber) {

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(startDate);
                    int y2 = calendar.get(YEAR);
                    int m2 = calendar.get(MONTH);

                    int size = activityList.size();
                    // 月内单日最大里程
                    float monthMaxDis = 0f;
                    // 图表数据
                    SparseArray<RecordSplits.Split> splits = new SparseArray<RecordSplits.Split>();
                    // Scans from the end of the newest-first list, so outlines are visited from
                    // oldest to newest.
                    for (int i = size - 1; i >= 0; i--) {
                        ActivityOutline outline = activityList.get(i);
                        calendar.setTimeInMillis(outline.startTime);
                        int y1 = calendar.get(YEAR);
                        // m1 从0开始
                        int m1 = calendar.get(MONTH);
                        int dayOfMonth = calendar.get(DAY_OF_MONTH);
                        if (y1 == y2 && m1 == m2) {
                            // 只是相同月份的数据
                            float distance = outline.metrics.totalDistance;
                            LogUtil2.debug(TAG,
                                "date = " + TimeHelper.formatDate(outline.startTime) + " dayofmonth = "
                                    + dayOfMonth);
                            RecordSplits.Split split = splits.get(dayOfMonth);
                            if (split == null) {
                                // 第一次添加
                                splits.put(dayOfMonth,
                                    new RecordSplits.Split(outline.metrics.totalDistance, dayOfMonth));
                            } else {
                                // 当天有多条路径数据
                                LogUtil2.debug(TAG, "same day");
                                // distance becomes the day's running total, so monthMaxDis is the
                                // largest daily total. For example, runs of 4.0 and 6.0 on day 3
                                // give a split of 10.0 and a maximum of at least 10.0.
                                distance += split.getDistance();
                                split.setDistance(split.getDistance() + outline.metrics.totalDistance);
                            }
                            monthMaxDis = distance > monthMaxDis ? distance : monthMaxDis;
                        } else {
                            // The scan stops at the first outline from another month that has a
                            // larger month index in the same or a later year; other non-matching
                            // outlines are skipped.
                            if (y1 >= y2 && m1 > m2) break;
                        }
                    }

                    // startDate is the requested time, not a month start, and the prev and next
                    // month steps later read it back through getDuration().
                    RecordSplits splits1 = new RecordSplits(startDate, monthMaxDis, splits);
                    subscriber.onNext(splits1);
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<RecordSplits>() {
                @Override public void call(RecordSplits splits) {
                    // The result is also kept as monthChartData, which enables the previous and
                    // next month steps.
                    view.showRecordSummary(splits);
                    monthChartData = splits;
                }
            });
        subscriptions.add(subscription);
    }

    private void getChartDataFromServer2(long oriTime) {
        LogUtil2.debug(TAG, "getChartDataFromServer() called with: date = [" + oriTime + "]");
        // Loads older records starting at oriTime with reloadFlag true; since the time is not 0,
        // the page is appended and the chart for currentMonthStart is drawn when it arrives.
        requestMonthActivities(oriTime, true);
    }

    /**
     * Holds the presenter only weakly, so a late response after the presenter has been collected
     * is ignored. A non-zero error code is handled like a timeout.
     */
    private static class IncrementalCallback
        extends TimeoutListener<IncrementalActivityListResponse> {

        private WeakReference<RunRecordListPresenterImpl> presenterRef;

        public IncrementalCallback(Object tag, RunRecordListPresenterImpl presenter) {
            super(tag);
            this.presenterRef = new WeakReference<RunRecordListPresenterImpl>(presenter);
        }

        @Override public void onTimeout() {
            if (this.presenterRef.get() != null)
                this.presenterRef.get().onIncrementalRequestFailed();
        }

        @Override public void onResponse(IncrementalActivityListResponse response) {
            if (this.presenterRef.get() != null) {
                if (response.getErrCode() == 0) {
                    this.presenterRef.get().onIncrementalSucceed(response);
                } else {
                    this.presenterRef.get().onIncrementalRequestFailed();
                }
            }
        }
    }

    /**
     * Carries the request time and reload flag to onMonthRequestSucceed, which uses them to choose
     * between reload and append.
     */
    private static class MonthCallback extends TimeoutListener<MonthsActivityListResponse> {

        private WeakReference<RunRecordListPresenterImpl> presenterRef;
        private boolean isReload;
        private long date;

        public MonthCallback(Object tag, RunRecordListPresenterImpl presenter, long time,
                boolean isReload) {
            super(tag);
            this.date = time;
            this.isReload = isReload;
            this.presenterRef = new WeakReference<RunRecordListPresenterImpl>(presenter);
        }

        @Override public void onTimeout() {
            if (this.presenterRef.get() != null) this.presenterRef.get().onMonthRequestFailed();
        }

        @Override public void onResponse(MonthsActivityListResponse response) {
            if (this.presenterRef.get() != null) {
                if (response.getErrCode() == 0) {
                    this.presenterRef.get().onMonthRequestSucceed(response, this.date, isReload);
                } else {
                    this.presenterRef.get().onMonthRequestFailed();
                }
            }
        }
    }

    /**
     * Only the current user listens for server activity notifications.
     */
    @Override public void onCreate2(Bundle savedInstanceState) {
        if (isCurrentUser) {
            fetchActivityNotify();
        }
    }

    /**
     * Registers a MessageHandler listener for the notification type, built from the local update
     * time. Each response stores its timestamp through MyApplication.setUserId and runs the same
     * incremental check as after the cache load; timeouts are ignored.
     */
    private void fetchActivityNotify() {
        ActivityNotifyMessage activityNotification = new ActivityNotifyMessage(MyApplication
            .getLastUpdateTime());
        MessageHandler.getInstance()
            .addTypeListener(activityNotification.getType(),
                new TimeoutListener<ActivityNotifyMessage>(TAG) {
                    @Override public void onTimeout() {

                    }

                    @Override public void onResponse(ActivityNotifyMessage response) {
                        if (LogUtil2.isDebugEnabled()) {
                            LogUtil2.debug(TAG,
                                "[ActivityNotifyMessage] = " + response.toJson());
                        }
                        if (response != null) {
                            MyApplication.setUserId(response.getActivityTs());
                            getIncrementalDataFromServer2();
                        }
                    }
                });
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
     * Unsubscribing stops the tracked chains from reaching a destroyed view; EventBus
     * unregistration ends the three event handlers.
     */
    @Override public void onDestroy2() {
        if (!subscriptions.isUnsubscribed()) subscriptions.unsubscribe();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Steps the chart one month back. Calendar.add clamps the day, so a base of March 31 becomes
     * February 28 or 29, and updateChartView then moves it to the first of that month.
     */
    @Override public void showRunMetrics() {
        LogUtil2.debug(TAG, "prevMonth() called with: ");
        if (monthChartData == null || activityList == null || activityList.size() <= 0) return;
        long time = monthChartData.getDuration();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.MONTH, -1);
        updateChartView(calendar.getTimeInMillis());
    }

    /**
     * Steps the chart one month forward, with the same guards and day clamping as the
     * previous-month step.
     */
    @Override public void showMap() {
        LogUtil2.debug(TAG, "nextMonth() called with: ");
        if (monthChartData == null || activityList == null || activityList.size() <= 0) return;
        long time = monthChartData.getDuration();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.MONTH, 1);
        updateChartView(calendar.getTimeInMillis());
    }

    @Override public String getClassName() {
        // The same name also tags every network callback this presenter creates.
        return viewClassName;
    }

    /**
     * EventBus delivers this handler on the main thread after a local record is uploaded. The
     * outline with the old id gets the new one, and the cache is saved only when a match is found.
     * The detail cache for the new id is dropped.
     */
    public void onEventMainThread(Interval event) {
        LogUtil2.debug(TAG, "onEvent ActivityUploadedEvent");
        LogUtil2.debug(TAG, "[oriActivityID] = " + event.oriActivityID + "[newActivityID] ="
            + event.newActivityID);
        view.showRecordRange(event.oriActivityID, event.newActivityID);
        view.showPageIndex(--notUploadedCount);
        for (int i = 0; i < activityList.size(); i++) {
            ActivityOutline activityOutline = activityList.get(i);
            if (activityOutline.activityID == event.oriActivityID) {
                activityOutline.activityID = event.newActivityID;
                RecordListCache.saveCache(activityList);
                break;
            }
        }
        RecordDetailCache.deleteCache(event.newActivityID);
    }

    /**
     * Puts the newly recorded outline at the front of activityList without sorting. It then
     * rebuilds every summary, raises the not-uploaded count and redraws the chart for the month of
     * activityList's first element.
     */
    public void onEvent(ActivityOutline event) {
        LogUtil2.debug(TAG, "onEvent ActivityOutlineBean");
        List<ActivityOutline> outlineBeans = new ArrayList<ActivityOutline>();
        outlineBeans.add(event);
        activityList.addAll(0, outlineBeans);
        List<RecordSummary> laps = RunRecordAdapter.buildRunRecords2(
            activityList, isCurrentUser ? getNotUploadDataPath2() : null);
        view.showLaps(laps);
        notUploadedCount++;
        view.showPageIndex(notUploadedCount);
        updateChartView(0);
    }

    /**
     * Sets visibility to 1 or 0 on the outline whose activityID equals event.timestamp; the view
     * is updated even when no outline matches, but the cache is saved only on a match.
     */
    public void onEvent(TimestampFlag event) {
        LogUtil2.debug(TAG, "onEvent ActivityPrivateStatusChangedEvent");
        view.setRecordSelected(event.timestamp, event.active);
        boolean isFound = false;
        for (int i = 0; i < activityList.size(); i++) {
            ActivityOutline ao = activityList.get(i);
            if (ao.activityID == event.timestamp) {
                ao.visibility = (byte) (event.active ? 1 : 0);
                isFound = true;
                break;
            }
        }
        if (isFound) RecordListCache.saveCache(activityList);
    }

    /**
     * The current user is shown cache first and then synced; other users get only the server's
     * first page with chart data.
     */
    @Override public void showStatistics() {
        LogUtil2.debug(TAG, "getViewInitData() called with: ");
        view.setEmptyState(false);
        // 如果是其它用户的就只请求服务器数据
        if (isCurrentUser) {
            loadDataFromCache();
        } else {
            requestMonthActivities(0, true);
        }
    }

    /**
     * Keeps the summary being deleted so a successful response can remove that exact item from the
     * lists and caches.
     */
    private static class DeleteCallback extends TimeoutListener<DeleteActivityResponse> {

        private WeakReference<RunRecordListPresenterImpl> presenterRef;
        private RecordSummary activity;

        public DeleteCallback(Object tag, RunRecordListPresenterImpl presenter,
                RecordSummary activity) {
            super(tag);
            this.presenterRef = new WeakReference<RunRecordListPresenterImpl>(presenter);
            this.activity = activity;
        }

        @Override public void onTimeout() {
            if (this.presenterRef.get() != null) this.presenterRef.get().handleDeleteFailure();
        }

        @Override public void onResponse(DeleteActivityResponse response) {
            if (this.presenterRef.get() != null) {
                if (response.getErrCode() == 0) {
                    this.presenterRef.get().refreshAfterDelete(activity);
                } else {
                    this.presenterRef.get().handleDeleteFailure();
                }
            }
        }
    }

    /**
     * Removes the first outline whose id equals the summary's getPauseTime, then rebuilds the
     * chart for the deleted record's month. The break right after remove keeps the for-each from
     * going on over a changed list.
     */
    private void updateCacheList2(RecordSummary activity) {
        LogUtil2.debug(TAG, "updateCacheList() called");
        RecordSummary.DetailedRecordSummary pause = (RecordSummary.DetailedRecordSummary) activity;
        for (ActivityOutline outline : activityList) {
            if (outline.activityID == pause.getPauseTime()) {
                activityList.remove(outline);
                break;
            }
        }
        getChartDataFromCache2(activity.getStartTime());
    }

    private void deleteRelativeCacheData2(RecordSummary activity) {
        LogUtil2.debug(TAG, "deleteRelativeCacheData() called");
        RecordSummary.DetailedRecordSummary pause = (RecordSummary.DetailedRecordSummary) activity;
        RecordListCache.removeActivity(pause.getPauseTime());
        // A negative id marks a local record, so its running data file is deleted as well. For
        // example, id -42 uses 42 in the path together with MyApplication.getSyncedAtUnused().
        if (pause.getPauseTime() < 0) {
            LocalFileUtil.deleteFileIfExists(
                LocalFileUtil.getRunningDataPath(MyApplication.getSyncedAtUnused(),
                Math.abs(pause.getPauseTime())));
        }
    }

    /**
     * @param oriTime 时间；为0时使用最新记录的时间
     */
    public void updateChartView(long oriTime) {
        LogUtil2.debug(TAG,
            "getChartViewData() called with: date = [" + TimeHelper.formatYearMonth(oriTime) + "]");
        if (activityList != null && activityList.size() > 0) {
            // Three month starts are computed: the target month, the newest outline's month and
            // the oldest known month. The oldest known month comes from oldestActivityTime when
            // set, otherwise from the last outline.
            long monthTs = oriTime == 0 ? activityList.get(0).startTime : oriTime;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(monthTs);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // 时分秒毫秒设为0 ,hourofday 必须为当前时区时间
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            int y2 = calendar.get(Calendar.YEAR);
            // m1 从0开始
            int m2 = calendar.get(Calendar.MONTH);
            long startTime = calendar.getTimeInMillis();
            // Stored before any request is sent, so a page loaded through getChartDataFromServer2
            // redraws this same month when it arrives.
            currentMonthStart = startTime;
            LogUtil2.debug(TAG, "year = " + y2 + " month = " + m2);

            calendar.setTimeInMillis(activityList.get(0).startTime);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            int y1 = calendar.get(Calendar.YEAR);
            // m1 从0开始
            int m1 = calendar.get(Calendar.MONTH);
            long startTime1 = calendar.getTimeInMillis();
            LogUtil2.debug(TAG, "y1 = " + y1 + " m1 = " + m1);

            calendar.setTimeInMillis(oldestActivityTime > 0 ? oldestActivityTime : activityList
                .get(activityList.size() - 1).startTime);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            int y3 = calendar.get(Calendar.YEAR);
            // m1 从0开始
            int m3 = calendar.get(Calendar.MONTH);
            long startTime2 = calendar.getTimeInMillis();
            LogUtil2.debug(TAG, "y2 = " + y3 + " m2 = " + m3);

            // A target inside the loaded range is drawn from activityList. Outside it, older
            // records are requested only while the end of the history is unknown; once
            // oldestActivityTime is set, an out-of-range month keeps the old chart.
            if (startTime >= startTime2 && startTime <= startTime1) {
                getChartDataFromCache2(startTime);
            } else if (oldestActivityTime <= 0) {
                getChartDataFromServer2(activityList.get(activityList.size() - 1).startTime);
            }

            // setEmptyState(false) is used only for the newest month or a later one; every earlier
            // month gets true.
            if (startTime >= startTime1) {
                view.setEmptyState(false);
            } else {
                view.setEmptyState(true);
            }

            // Example: newest month March, target January, oldest known January gives a chart from
            // the cache, setEmptyState(true) and onVisibilityChanged(false), because no older
            // month exists.
            if (oldestActivityTime > 0) {
                if (startTime <= startTime2) {
                    view.onVisibilityChanged(false);
                } else {
                    view.onVisibilityChanged(true);
                }
            } else {
                view.onVisibilityChanged(true);
            }
        }

    }

    /**
     * 按开始时间排序，最新的在前面
     */
    private void sortByDate(List<ActivityOutline> list) {
        // Newest first: when lhs starts earlier the comparator returns 1, so for 100 and 200 the
        // record at 200 comes first. Equal start times return 0, and Collections.sort is stable,
        // so those keep their order.
        Collections.sort(list, new Comparator<ActivityOutline>() {
            @Override public int compare(ActivityOutline lhs, ActivityOutline rhs) {
                int before = -1;
                int equal = 0;

                long date1 = lhs.startTime;
                long date2 = rhs.startTime;

                if (date1 == date2) return equal;
                if (date1 <= date2 && date1 < date2) {
                    return 1;
                } else {
                    return before;
                }
            }
        });
    }

}
