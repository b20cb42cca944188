/*
 * Drives the running-circle moments list. It loads timeline pages from a local cache or from paged
 * server requests, prunes deleted entries and duplicate likes on a background thread, then merges
 * the result on the main thread into two lists: loadedTimeline holds raw server order and
 * timelineList holds the resolved display copy with one banner. Live entries of type 7 in the
 * display list are polled on a timer while the screen is visible, and a running-friends request
 * feeds the view's avatar strip. Like, comment and delete requests patch items in place and ask
 * the view to redraw through onRecordStart. EventBus events about finished runs or changed items
 * update the lists; registration in the constructor is undone in onDestroy2.
 */
package cn.evvinix.run.app.moments.presenter;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

import de.greenrobot.event.EventBus;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.contact.biz.ContactBiz;
import cn.evvinix.run.app.discover.biz.TimelineBiz;
import cn.evvinix.run.app.discover.model.DiscoverData;
import cn.evvinix.run.app.discover.ui.AllEmotionsActivity;
import cn.evvinix.run.app.moments.biz.BannerBiz;
import cn.evvinix.run.app.moments.biz.MomentBiz;
import cn.evvinix.run.app.moments.cache.MomentCache;
import cn.evvinix.run.app.moments.model.MomentItem;
import cn.evvinix.run.app.moments.model.MomentPhoto;
import cn.evvinix.run.app.moments.view.MomentListView;
import cn.evvinix.run.app.run.event.RunDataEvent;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.PagedTimelineRequest;
import cn.evvinix.run.message.PagedTimelineResponse;
import cn.evvinix.run.message.RunningFriendListRequest;
import cn.evvinix.run.message.RunningFriendListResponse;
import cn.evvinix.run.message.TeletoriumExpressesRequest;
import cn.evvinix.run.message.TeletoriumExpressesResponse;
import cn.evvinix.run.message.TimeLineAdsBean;
import cn.evvinix.run.message.TimeLineChatRequest;
import cn.evvinix.run.message.TimeLineChatResponse;
import cn.evvinix.run.message.TimeLineChatRevokeRequest;
import cn.evvinix.run.message.TimeLineRevokeRequest;
import cn.evvinix.run.message.TimeLineRevokeResponse;
import cn.evvinix.run.message.TimeLineStartActivityBean;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.TimeHelper;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * 时间线逻辑处理相关类。 即奔跑圈列表加载和直播动态更新
 */
public class MomentsPresenter extends BasePresenter<MomentListView> implements BaseMomentPresenter {

    /**
     * Raw items in server order, before recommended-user resolution and without a banner; paging
     * reference IDs come from its first and last entries.
     */
    protected List<TimelineItem> loadedTimeline = new ArrayList<>() ;

    /**
     * Display list given to the view; rebuilt from the whole of loadedTimeline on a fresh load and
     * appended to on load-more, and it may hold a MomentItem banner, usually at index 2.
     */
    protected List<TimelineItem> timelineList = new ArrayList<>();

    /**
     * Number of entries in the last non-empty running-friends response; reset to 0 when that
     * response has none.
     */
    private int livingCount;

    public MomentsPresenter(MomentListView view) {
        super(view);
        // Paired with the unregister call on the same object in onDestroy2.
        EventBus.getDefault().register(this);
    }

    /**
     * 创建广告条目
     *
     */
    private MomentItem createBannerItem(TimelineItem item, List<TimeLineAdsBean> banners) {
        // just banner item
        MomentItem bannerItem = new MomentItem(0, "", "",
                null, 0, (byte) -1,
                null, null, null, null, null,
                null, null, null,
                null, null, 0,
                0, item.referenceID, 0, 0,
                null, null);

        // Every other field of the banner is a placeholder except referenceID, which is copied
        // from the given item; insertBannerItem passes the last list entry.
        bannerItem.items = banners;
        return bannerItem;
    }

    /**
     * 解析 timeline 和 用户推荐信息
     */
    private List<TimelineItem> resolveAndFilterTimeline(List<TimelineItem> timelines) {
        LogUtil2.debug("MomentAdapterPresenterI", "resolveAndFilterTimeline");
        TimelineBiz biz = new TimelineBiz();
        // TimelineBiz splits the raw items into DiscoverData; its topics go to the ContactBiz
        // recommended-user cache and only its timelines are returned for display.
        DiscoverData result = biz.buildResult(timelines);
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("MomentAdapterPresenterI", "cache recommended users from timeline loaded, size = " + FormatUtils.sizeOf(result.topics));
        }
        ContactBiz.getInstance().cacheRecommendUsers(result.topics);
        return result.timelines;
    }



    /**
     *  加载 timeline
     * @param refId 参考ID
     * @param type  1 获取最新 0 加载更多
     */
    private void loadTimeline(final long refId, final int type) {
        LogUtil2.debug("MomentAdapterPresenterI", "getTimelineData() called with: " + "referenceId = [" + refId + "], type = [" + type + "]");
        // refId is 0 when nothing is loaded yet (see getLoadNewRefId2); the response branch below
        // treats a refresh with refId 0 as a full replace.
        final PagedTimelineRequest request = new PagedTimelineRequest(refId, (byte) type);
        TimeoutListener<PagedTimelineResponse> listener = new TimeoutListener<PagedTimelineResponse>(
                "MomentAdapterPresenterI") {

            // Runs on an io thread. It drops entries whose timelineType is 0 and cleans emotions
            // and comments of the rest, mutating and returning the same list object.
            private List<TimelineItem> handleNewLoadData(List<TimelineItem> list) {
                LogUtil2.debug("MomentAdapterPresenterI", "handleNewLoadData: Thread = " + Thread.currentThread().getName());

                List<TimelineItem> toDeleteList = new ArrayList<>();
                for (TimelineItem item : list) {
                    if (item.timelineType == 0) {
                        toDeleteList.add(item);
                    } else {
                        filterEmotions(item);
                        filterComments(item);
                    }
                }
                LogUtil2.verbose("MomentAdapterPresenterI", "[delete timeline size] = " + toDeleteList.size());
                // Deletion is collected first and done after the loop, because removing from the
                // list inside the for-each would throw ConcurrentModificationException.
                list.removeAll(toDeleteList);   //过滤刪除的时间线

                return list;
            }

            // 过滤评论
            private void filterComments(TimelineItem item) {
                LogUtil2.debug("MomentAdapterPresenterI", "filterComments: ");
                List<LiveMessageBean> comments = item.comments;
                if (comments != null && comments.size() > 0) {
                    // Only non-empty comment lists are replaced; a null or empty list is left as
                    // it was.
                    comments = MomentBiz.removeDeletedItems(comments);
                    item.comments = comments;
                }
            }

            // 过滤点赞
            private void filterEmotions(TimelineItem item) {
                LogUtil2.debug("MomentAdapterPresenterI", "filterEmotions: ");
                List<LiveMessageBean> emotions = item.emotions;
                if (emotions != null && emotions.size() > 0) {
                    emotions = MomentBiz.filterDeduplicated(emotions);
                    item.emotions = emotions;
                }
            }

            @Override
            public void onTimeout() {
            }

            @Override
            public void onResponse(PagedTimelineResponse response) {
                if (LogUtil2.isDebugEnabled()) {
                    Log.d("MomentAdapterPresenterI", "[PagedTimelineResponse] = " + response.toJson());
                }
                MomentCache.setTimelineCount(0);
                // hasMore is read only by the refresh branch, where it chooses between merging the
                // new page and replacing the list.
                final boolean hasMore = response.isAdjacent();
                final List<TimelineItem> list = response.getItems();
                // A refresh that returns an empty page leaves both lists and the view untouched.
                if (type == 1) {
                    // Load new data
                    if (list != null && list.size() > 0) {
                        Observable
                                .fromCallable((Callable<List<TimelineItem>>) () -> handleNewLoadData(list))
                                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<TimelineItem>>() {   //后台线程计算列表. 主线程更新界面
                            @Override
                            public void call(List<TimelineItem> timeline) {
                                // With a non-zero refId and an adjacent page, the first ten old
                                // items are dropped as repeats (fewer if the list is shorter) and
                                // the new page is put on top. For example, 25 loaded and 12 new
                                // gives 15 + 12 = 27. Otherwise the new page replaces everything.
                                if (refId > 0 && hasMore) {
                                    // Remove previous top 10 items.
                                    List<TimelineItem> toDeleteItem = new ArrayList<>();
                                    // The size check covers a loaded list shorter than ten, so get
                                    // never goes out of range.
                                    for (int i = 0; i < 10; i++) {
                                        if (i < loadedTimeline.size()) {
                                            if (LogUtil2.isDebugEnabled()) {
                                                LogUtil2.verbose("MomentAdapterPresenterI", "delete repeat item i= " + i);
                                            }
                                            toDeleteItem.add(loadedTimeline.get(i));
                                        }
                                    }
                                    if (LogUtil2.isDebugEnabled()) {
                                        LogUtil2.verbose("MomentAdapterPresenterI", "[before remove size] = " + loadedTimeline.size());
                                    }
                                    loadedTimeline.removeAll(toDeleteItem);
                                    LogUtil2.verbose("MomentAdapterPresenterI", "[after remove size] = " + loadedTimeline.size());
                                    LogUtil2.verbose("MomentAdapterPresenterI", "[load new  size] = " + timeline.size());
                                    // Add all new items to the top of data.
                                    loadedTimeline.addAll(0, timeline);
                                } else {
                                    LogUtil2.verbose("MomentAdapterPresenterI", "clear all");
                                    // Replaces the reference, so the list returned by
                                    // handleNewLoadData becomes loadedTimeline itself.
                                    loadedTimeline = timeline;
                                }

                                // The display list must be reassigned before queryLivingInfo2,
                                // which scans timelineList for live entries to poll; that call
                                // also restarts the poll for the new list.
                                timelineList = resolveAndFilterTimeline(loadedTimeline);

                                insertBannerItem(timelineList);
                                view.showMoments(timelineList);
                                queryLivingInfo2();
                                fetchLivingInfo();
                            }
                        });



                    }
                } else {
                    // Load more data
                    if (list != null && list.size() > 0) {
                        Observable.fromCallable((Callable<List<TimelineItem>>)
                                () -> handleNewLoadData(list))
                                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<TimelineItem>>() {
                            @Override
                            public void call(List<TimelineItem> items) {
                                // Load-more appends raw items to loadedTimeline but resolves only
                                // the new page before appending it to timelineList. The existing
                                // banner stays where it is and no new one is added.
                                loadedTimeline.addAll(items);
                                List<TimelineItem> filtered = resolveAndFilterTimeline(items);
                                timelineList.addAll(filtered);
                                // appendMoments gets null; the new rows are already in
                                // timelineList.
                                view.appendMoments(null);
                            }
                        });
                    } else {
                        showToastMessage("没有更多了");
                        // The empty page also calls appendMoments(null), like the non-empty
                        // branch.
                        view.appendMoments(null);
                    }
                }
            }
        };
        // Each request method here sets the listener first and then passes the request to
        // unregisterEvent as its last step.
        request.setListener(listener);
        unregisterEvent(request);
    }









    /**
     * 评论话题
     */
    private void addComment(final TimelineItem p, final LiveMessageBean comment) {
        // postComment (type 0) and like (type 3) both go through here. The item's emotionTS and
        // commentTS travel with the request, and the stamps in the response are written back for
        // the next request.
        TimeLineChatRequest request = new TimeLineChatRequest(p.timeLineID, 0, comment, p.emotionTS, p.commentTS);
           request.setListener(new TimeoutListener<TimeLineChatResponse>("MomentAdapterPresenterI") {
            @Override
            public void onTimeout() {
                showToast(R.string.toast_operation_fail_try_again);
            }

            @Override
            public void onResponse(TimeLineChatResponse ret) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.verbose("MomentAdapterPresenterI", "[TimeLineChatResponse] = " + ret.toJson());
                }
                if (ret != null && ret.getErrCode() == 0) { // Normal
                    p.emotionTS = ret.getEmotionTs();
                    p.commentTS = ret.getCommentTs();
                    if (ret.getContents() != null) {
                        // removeMatching takes the response list first and the item's list second;
                        // totalComments is then recounted from the item's list.
                        MomentBiz.removeMatching(ret.getContents(), p.comments);
                        p.totalComments = p.comments.size();
                    }
                    if (ret.getEmotions() != null) {
                        MomentBiz.removeMatching(ret.getEmotions(), p.emotions);
                    }
                    // onRecordStart serves as the generic redraw after any in-place change to an
                    // item.
                    view.onRecordStart();
                } else {
                    showToast(R.string.toast_operation_fail_try_again);
                }
            }
        });
        unregisterEvent(request);
    }

    /**
     * 取消点赞
     *
     * @param msgId 点赞消息ID
     */
    private void removeLike(final TimelineItem p, long msgId) {
        // msgId comes from cancelLike and is 0 when no emotion by the current user was found
        // there.
        TimeLineChatRevokeRequest request = new TimeLineChatRevokeRequest(msgId, p.emotionTS, p.commentTS);
        request.setListener(new TimeoutListener<TimeLineChatResponse>("MomentAdapterPresenterI") {
            @Override
            public void onTimeout() {
                showToast(R.string.toast_operation_fail_try_again);
            }

            @Override
            public void onResponse(TimeLineChatResponse ret) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.verbose("MomentAdapterPresenterI", "[TimeLineChatResponse] = " + ret.toJson());
                }
                if (ret != null && ret.getErrCode() == 0) { // Normal
                    p.emotionTS = ret.getEmotionTs();
                    p.commentTS = ret.getCommentTs();
                    if (ret.getContents() != null) {
                        MomentBiz.removeMatching(ret.getContents(), p.comments);
                    }
                    // Only the first emotion sent by the current user is removed; the break stops
                    // after one removal.
                    for (int i = 0; i < p.emotions.size(); i++) {
                        if (p.emotions.get(i).senderUserid == MyApplication.getUserProfile().userid) {
                            LogUtil2.verbose("MomentAdapterPresenterI", "[remove emotion like index] = " + i);
                            p.emotions.remove(i);
                            break;
                        }
                    }
                    view.onRecordStart();
                } else {
                    showToast(R.string.toast_operation_fail_try_again);
                }
            }
        });
        unregisterEvent(request);
    }

    // 更新广告banner
    private void insertBannerItem(List<TimelineItem> newItems) {
        if (FormatUtils.isEmptyList(newItems)) {
            return;
        }
        LogUtil2.debug("MomentAdapterPresenterI", "insertBannerItem: " + newItems.size());
        // The first MomentItem found is removed before a new banner is built, so repeated calls on
        // the same list leave at most that one banner in place.
        for (int i = 0; i < newItems.size(); i++) {
            TimelineItem item = newItems.get(i);
            if (item instanceof MomentItem) {
                LogUtil2.debug("MomentAdapterPresenterI", "insertBannerItem remove previous banner at index " + i);
                newItems.remove(i);
                break;
            }
        }
        // With no banners available, the method returns after the old banner has been removed, so
        // the list ends without one.
        if (FormatUtils.isEmptyList(BannerBiz.getBanners())) {
            return;
        }

        // The banner goes to index 2 when the list has more than two items, otherwise to the end.
        // For example, 5 items make the banner the third of 6, and 2 items make it the third of 3.
        MomentItem banner = createBannerItem(newItems.get(newItems.size() - 1),
                BannerBiz.getBanners());
        if (newItems.size() > 2) {
            newItems.add(2, banner);
        } else {
            newItems.add(banner);
        }
        LogUtil2.debug("MomentAdapterPresenterI", "insertBannerItem success" + newItems.size());
    }

    // 更新奔跑圈（点赞，评论)
    private boolean updateItem(TimelineItem item, List<TimelineItem> targetList) {
        LogUtil2.debug("MomentAdapterPresenterI", "updateItemBean: " + item.toJson());
        // position counts each visited element and stops at the first entry whose timeLineID
        // equals the incoming item's.
        int position = -1;

        for (TimelineItem itemBean : targetList) {
            position++;
            if (itemBean.timeLineID == item.timeLineID) {
                break;
            }
        }
        boolean ret = false;
        // A match is removed when the incoming item's timelineType is 0; otherwise the incoming
        // object replaces it.
        if (position > -1 && position < targetList.size()) {
            ret = true;
            if (item.timelineType == 0) {
                targetList.remove(position);
            } else {
                targetList.set(position, item);
            }
        }
        return ret;
    }

    // 更新直播状态
    private void updateLivingStatus(final List<TimelineItem> list) {
        LogUtil2.debug("MomentAdapterPresenterI", "updateLivingData() called");
        // The request sends each polled item's timeLineID, but the response entries are matched
        // back by data7.liveID.
        final Long[] liveIDs = new Long[list.size()];
        int index = 0;
        for (TimelineItem item : list) {
            liveIDs[index++] = item.timeLineID;
        }
        TeletoriumExpressesRequest request = new TeletoriumExpressesRequest(liveIDs);
        // The listener is created once and reused by later polls; its onResponse works on the list
        // captured when it was first built.
        if (livingCallback == null) {
            livingCallback = new TimeoutListener<TeletoriumExpressesResponse>("MomentAdapterPresenterI") {
                @Override
                public void onTimeout() {

                }

                @Override
                public void onResponse(TeletoriumExpressesResponse ret) {
                    LogUtil2.verbose("MomentAdapterPresenterI", "[TeletoriumExpressesResponse] = " + ret.toJson());
                    if (ret.getErrCode() == 0) { // normal
                        List<TimeLineStartActivityBean> data = ret.getContents();
                        if (data != null && data.size() > 0) {
                            // iterate list data and compare
                            for (int i = 0; i < list.size(); i++) {
                                for (int j = 0; j < data.size(); j++) {
                                    if (TextUtils.equals(list.get(i).data7.liveID, data.get(j).liveID)) {
                                        list.get(i).data7 = data.get(j);
                                    }
                                }
                            }
                            // refresh view
                            view.onRecordStart();
                        } else {
                            // An empty result stops the poll. With errCode 0, fetchLivingInfo runs
                            // whether or not there was a result.
                            unsubscribeLiving();
                        }
                        fetchLivingInfo();
                    }
                }
            };
        }
        request.setListener(livingCallback);
        unregisterEvent(request);
    }

    // 加载缓存
    private void loadCache() {
        LogUtil2.debug("MomentAdapterPresenterI", "readCache() called");
        //后台线程读取缓存和解析缓存
        Observable
                .fromCallable((Callable<List<TimelineItem>>) () -> {
                    LogUtil2.debug("MomentAdapterPresenterI", "read cache thread = " + Thread.currentThread());
                    return MomentCache.loadTimeline();
                })
                .map(new Func1<List<TimelineItem>, List<TimelineItem>>() {
                    @Override
                    public List<TimelineItem> call(List<TimelineItem> timelines) {
                        LogUtil2.debug("MomentAdapterPresenterI", "resolve and fileter ");
                        // This map step runs on the new thread chosen by subscribeOn. Cached raw
                        // items are added to loadedTimeline, and the resolved list goes on to the
                        // main-thread subscriber.
                        loadedTimeline.addAll(timelines);
                        return resolveAndFilterTimeline(timelines);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Action1<List<TimelineItem>>() {
                    @Override
                    public void call(List<TimelineItem> items) {
                        timelineList = items;
                        insertBannerItem(timelineList);
                        view.showMoments(timelineList);
                        // Cached items are shown first. A server refresh follows when the cache is
                        // empty or isCacheValid2 is false, using the first cached item's
                        // referenceID.
                        if (items == null || items.size() == 0 || !MomentCache.isCacheValid2()) {
                            // Reset to load new data.
                            loadNewListData2();
                        }
                    }
                });
    }

    // 直播数据处理
    private Subscription livingSubscription2;

    private TimeoutListener<TeletoriumExpressesResponse> livingCallback;

    // 直播详情数据
    private TimeoutListener<RunningFriendListResponse> livingInfoSubscriber;

    final void queryLivingInfo2() {
        LogUtil2.debug("MomentAdapterPresenterI", "queryLivingInfo() called");
        // Any running poll is stopped first, so only one interval is active after each call.
        if (livingSubscription2 != null && !livingSubscription2.isUnsubscribed()) {
            livingSubscription2.unsubscribe();
        }
        if (timelineList != null && timelineList.size() > 0) {
            final List<TimelineItem> list = new ArrayList<>();
            int len = timelineList.size();
            for (int i = 0; i < len; i++) {
                Object obj = timelineList.get(i);
                if (obj == null){
                    continue;
                }
                if (obj instanceof TimelineItem) {
                    TimelineItem item = (TimelineItem) obj;
                    if (item.timelineType == 7) { // 直播信息
                        LogUtil2.debug("MomentAdapterPresenterI", "type = " + item.timelineType
                                + " state = " + item.data7.state);
                        // State 2 marks a finished live, and onEvent(RunDataEvent) sets it. Only
                        // unfinished lives are polled.
                        if (item.data7.state != 2) { // 未结束的直播
                            LogUtil2.debug("MomentAdapterPresenterI", "queryLivingInfo: has living item");
                            list.add(item);
                        }
                    }
                }
            }
            if (list.size() > 0) {
                // The first tick comes after 2 seconds and then one every 10 seconds, on RxJava's
                // default computation scheduler for interval. Each tick polls the same snapshot of
                // unfinished live items.
                livingSubscription2 = Observable.interval(2L, 10L, TimeUnit.SECONDS)
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                updateLivingStatus(list);
                            }
                        });
            }
        }
    }

    final void fetchLivingInfo() {
        LogUtil2.debug("MomentAdapterPresenterI", "getLivingInfo() called");
        RunningFriendListRequest request = new RunningFriendListRequest();
        // Like livingCallback, this listener is built once and reused for every later request.
        if (livingInfoSubscriber == null) {
            livingInfoSubscriber = new TimeoutListener<RunningFriendListResponse>("MomentAdapterPresenterI") {
                @Override
                public void onTimeout() {

                }
                @Override
                public void onResponse(RunningFriendListResponse response) {
                    LogUtil2.debug("MomentAdapterPresenterI", "handleMessage: " + response.toJson());
                    if (response.getErrCode() == 0) {
                        List<TimelineItem> list = response.getItems();
                        if (!FormatUtils.isEmptyList(list)) {
                            livingCount = list.size();
                            List<MomentPhoto> personList = new ArrayList<>();
                            for (TimelineItem item : list) {
                                // Each running friend becomes a MomentPhoto built from the item's
                                // author fields, with an empty fourth argument.
                                MomentPhoto person = new MomentPhoto(item.authNickname, item.authUserid,
                                        item.authIconUrl, "");
                                personList.add(person);
                            }
                            view.showEmotions(personList);
                        } else {
                            LogUtil2.debug("MomentAdapterPresenterI", "没有直播了");
                            livingCount = 0;
                            view.clearEmotions();
                            // With no running friends, the avatar strip is cleared and the live
                            // poll stops as well.
                            unsubscribeLiving();
                        }
                    }
                }
            };
        }
        request.setListener(livingInfoSubscriber);
        unregisterEvent(request);
    }

    private void unsubscribeLiving() {
        LogUtil2.debug("MomentAdapterPresenterI", "unSubscribeLivingSubscriber: ");
        if (livingSubscription2 != null && !livingSubscription2.isUnsubscribed()) {
            livingSubscription2.unsubscribe();
        }
    }

    @Override
    public void postComment(Context context, TimelineItem p, String content) {
        LogUtil2.debug("MomentAdapterPresenterI", "postComment: ");
        // A comment is a LiveMessageBean of type 0 carrying the text. like builds the same bean
        // with type 3 and content "1".
        LiveMessageBean comment = new LiveMessageBean(MyApplication.getUserProfile().userid,
                MyApplication.getUserProfile().iconUrl, MyApplication.getUserProfile().nickname, MyApplication.getUserProfile().from, (byte) 0,
                TimeHelper.currentMillis(), "", content,
                0, 0, (byte) 0, 0, null);
        addComment(p, comment);
    }

    @Override
    public void showAllEmotions(Context context, List<LiveMessageBean> emotions) {
        LogUtil2.debug("MomentAdapterPresenterI", "showAllEmotions: ");
        Intent intent = new Intent(context, AllEmotionsActivity.class);
        // The cast needs the caller's list to be an ArrayList; any other List type throws
        // ClassCastException here.
        intent.putExtra("emotions", (ArrayList<LiveMessageBean>)emotions);
        context.startActivity(intent);
    }

    @Override
    public void like(TimelineItem p) {
        LogUtil2.debug("MomentAdapterPresenterI", "like: ");
        LiveMessageBean comment = new LiveMessageBean(MyApplication.getUserProfile().userid,
                MyApplication.getUserProfile().iconUrl, MyApplication.getUserProfile().nickname, MyApplication.getUserProfile().from, (byte) 3,
                TimeHelper.currentMillis(), "", "1",
                0, 0, (byte) 0, 0, null);
        addComment(p, comment);
    }

    @Override
    public void onVisibilityChanged(boolean hidden) {
        super.onVisibilityChanged(hidden);
        LogUtil2.debug("MomentAdapterPresenterI", "onHiddenChanged hidden = " + hidden);
        // Hiding the screen stops the live poll and showing it again restarts it, matching
        // onPause2 and onResume2.
        if (hidden) {
            unsubscribeLiving();
        } else {
            queryLivingInfo2();
        }
    }

    @Override
    public void cancelLike(TimelineItem p) {
        LogUtil2.debug("MomentAdapterPresenterI", "cancelLike: ");
        // If the current user has no emotion on the item, msgId stays 0 and removeLike is still
        // called with it.
        long msgId = 0;
        for (LiveMessageBean bean : p.emotions) {
            if (bean.senderUserid == MyApplication.getUserProfile().userid) {
                msgId = bean.liveMsgID;
                break;
            }
        }
        removeLike(p, msgId);
    }

    @Override
    public void deleteItem(TimelineItem p) {
        LogUtil2.debug("MomentAdapterPresenterI", "deleteItem: ");
        TimeLineRevokeRequest request = new TimeLineRevokeRequest(p.timeLineID);
        request.setListener(new TimeoutListener<TimeLineRevokeResponse>("MomentAdapterPresenterI") {

            @Override
            public void onTimeout() {
                showToastMessage("删除失败");
            }

            @Override
            public void onResponse(TimeLineRevokeResponse response) {
                if (response != null && response.getErrCode() == 0) {
                    // On success, the item is removed by equals from both the raw and the display
                    // list before the redraw.
                    loadedTimeline.remove(p);
                    timelineList.remove(p);
                    view.onRecordStart();
                }
            }

        });
        unregisterEvent(request);
    }

    @Override
    public void onResume2() {
        super.onResume2();
        queryLivingInfo2();
    }

    @Override
    public void onPause2() {
        super.onPause2();
        unsubscribeLiving();
    }

    @Override
    public void onDestroy2() {
        super.onDestroy2();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public String getClassName() {
        // Returns the same tag string this class uses in all its log calls.
        return "MomentAdapterPresenterI";
    }

    @Override
    public void loadNewListData2() {
        LogUtil2.debug("MomentAdapterPresenterI", "loadNewListData() called");
        // A refresh asks for entries newer than the first loaded item (type 1); load-more below
        // asks from the last one (type 0).
        loadTimeline(getLoadNewRefId2(), 1);
    }

    @Override
    public void loadMoreListData2() {
        LogUtil2.debug("MomentAdapterPresenterI", "loadMoreListData() called");
        loadTimeline(getLoadMoreRefId2(), 0);
    }

    public void loadData() {
        // The flag defaults to true, so the first call clears the cache and then stores false;
        // later calls skip the clear.
        if (PreferenceUtil.getBoolean("need_to_delete_old_cache", true)) {
            MomentCache.clearCache();
            PreferenceUtil.putBoolean("need_to_delete_old_cache", false);
        }
        if (MomentCache.isCacheExist2()) {
            loadCache();
        } else {
            loadNewListData2();
        }
    }

    public void onEvent(final RunDataEvent stopRunEvent) {
        LogUtil2.debug("MomentAdapterPresenterI", "onEvent() called with: " + "stopRunEvent = [" + stopRunEvent + "]");
        if (timelineList != null && timelineList.size() > 0) {
            Observable.create(new Observable.OnSubscribe<Boolean>() {   //后台线程对列表进行分析过滤
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    boolean updated = false;
                    // Runs on an io thread and mutates items of timelineList in place. Only the
                    // first live item whose liveID matches the event is marked finished (state 2)
                    // and given the event's figures.
                    for (TimelineItem item : timelineList) {
                        if (item.timelineType == 7 && item.data7 != null
                                && item.data7.liveID.equals(stopRunEvent.livingId)) {
                            item.data7.state = 2;
                            item.data7.distance = stopRunEvent.distance;
                            item.data7.duration = stopRunEvent.duration;
                            item.data7.speed = stopRunEvent.distance / stopRunEvent.duration;
                            updated = true;
                            break;
                        }
                    }
                    // One Boolean is emitted; the view redraws only when an item was updated.
                    subscriber.onNext(updated);
                    subscriber.onCompleted();
                }
            }).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean result) {
                            if (result) {
                                view.onRecordStart();
                            }
                        }
                    });
        }
    }

    public void onEvent(final TimelineItem timelineItem) {
        LogUtil2.debug("MomentAdapterPresenterI", "onEvent() called with: timelineItemBean");
        Observable.fromCallable((Callable<Boolean>)() -> {
                    // The result for loadedTimeline is ignored; only the display-list update
                    // decides whether the view is redrawn.
                    updateItem(timelineItem, loadedTimeline);
                    return updateItem(timelineItem, timelineList);   //true 更新完毕
                })
                .subscribeOn(Schedulers.io())  //后台刷新数据
                .observeOn(AndroidSchedulers.mainThread())  //主线程更新UI
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean result) {
                        if (result) {
                            view.onRecordStart();
                        }
                    }
                });
    }

    // 获取展示列表
    List<TimelineItem> getCommentList() {
        // Returns the display list, banner included.
        return  timelineList;
    }
    // 获取已加载的原始列表
    List<TimelineItem> getDisplayList() {
        // Returns the raw list used for paging reference IDs.
        return  loadedTimeline;
    }

    // 获取最新奔跑圈ID
    protected long getLoadNewRefId2() {
        // Returns 0 for an empty list; in loadTimeline's refresh branch a refId of 0 makes the new
        // page replace everything.
        long ret = 0;
        if (loadedTimeline != null && loadedTimeline.size() > 0) {
            ret = loadedTimeline.get(0).referenceID;
        }
        LogUtil2.debug("MomentAdapterPresenterI", "getLoadNewRefId() returned: " + ret);
        return ret;
    }

    // 获取上一页的奔跑圈 ID
    protected long getLoadMoreRefId2() {
        long ret = 0;
        if (loadedTimeline != null && loadedTimeline.size() > 0) {
            // The last raw item's referenceID marks where the next older page starts.
            ret = loadedTimeline.get(loadedTimeline.size() - 1).referenceID;
        }
        LogUtil2.debug("MomentAdapterPresenterI", "getLoadMoreRefId() returned: " + ret);
        return ret;
    }



}
