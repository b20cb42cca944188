/*
 * Loads one user's timeline page by page and hands it to a MomentListView. loadTimeline sends a
 * PagedTimelineOfUserRequest with type 1 for a fresh load or 0 for the next page. A good response
 * is filtered on an io thread by resolveAndFilterTimeline, then grouped by day with TimelineBiz on
 * the main thread. A fresh load replaces the inherited loadedTimeline (filtered items) and
 * timelineList (grouped display list); a page load appends to both, with reference ids from
 * getLoadNewRefId2 and getLoadMoreRefId2.
 */
package cn.evvinix.run.app.moments.presenter;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

import cn.evvinix.run.R;
import cn.evvinix.run.app.discover.biz.TimelineBiz;
import cn.evvinix.run.app.moments.biz.MomentBiz;
import cn.evvinix.run.app.moments.view.MomentListView;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.PagedTimelineOfUserRequest;
import cn.evvinix.run.message.PagedTimelineResponse;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

class UserMomentPresenter extends MomentsPresenter {

    /**
     * The user whose timeline is loaded; set once at construction.
     */
    private long userId;

    public UserMomentPresenter(MomentListView view, long userId) {
        super(view);
        this.userId = userId;
    }

    @Override
    public String getClassName() {
        // Used as the log tag and passed to TimeoutListener.
        return "UserMomentAdapterPresen";
    }

    @Override
    public void loadNewListData2() {
        LogUtil2.debug(getClassName(), "loadNewListData: ");
        loadTimeline(userId, getLoadNewRefId2(), 1);
    }

    @Override
    public void loadMoreListData2() {
        LogUtil2.debug(getClassName(), "loadMoreListData: ");
        loadTimeline(userId, getLoadMoreRefId2(), 0);
    }

    @Override
    public void loadData() {
        LogUtil2.debug(getClassName(), "initData: ");
        loadNewListData2();
    }

    /**
     * Works in place: items with timelineType 0 are removed and the same list is returned; every
     * other item has its emotions deduplicated and deleted comments dropped. Removals are
     * collected first and applied after the loop, because removing during the for-each would throw
     * ConcurrentModificationException.
     */
    private List<TimelineItem> resolveAndFilterTimeline(List<TimelineItem> timeline) {
        LogUtil2.debug(getClassName(), "handleNewLoadData: Thread = " + Thread.currentThread().getName());
        // 过滤数据
        List<TimelineItem> deletedList = new ArrayList<>();
        for (TimelineItem timelineItem : timeline) {
            if (timelineItem.timelineType == 0) {
                deletedList.add(timelineItem);
            } else {
                filterEmotions(timelineItem);
                filterComments(timelineItem);
            }
        }
        LogUtil2.verbose(getClassName(), "[delete timeline size] = " + deletedList.size());
        timeline.removeAll(deletedList);
        return timeline;
    }

    /**
     * 加载指定用户动态
     * @param type 1 为 loadNew，0 为 loadMore
     */
    private void loadTimeline(long uId, long referenceId, int type) {
        // Any type other than 1 is handled below as load more.
        LogUtil2.debug(getClassName(), "getTimelineData() called with: uId = [" + uId + "], referenceId = [" + referenceId + "], type = [" + type + "]");
        PagedTimelineOfUserRequest request = new PagedTimelineOfUserRequest(uId, referenceId, (byte) type);
        request.setListener(new TimeoutListener<PagedTimelineResponse>(getClassName()) {
            @Override
            public void onTimeout() {
                showToast(R.string.toast_operation_fail_try_again);
            }

            @Override
            public void onResponse(final PagedTimelineResponse response) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(UserMomentPresenter.this.getClassName(), "[PagedTimelineResponse] = " + response.toJson());
                }
                // Null responses and nonzero error codes are dropped without telling the view.
                if (response == null || response.getErrCode() != 0) {
                    return;
                }
                if (type == 1) {
                    final List<TimelineItem> items = response.getItems();
                    // An empty first page leaves the current lists and the view untouched.
                    if (!FormatUtils.isEmptyList(items)) {
                        Observable.fromCallable(new Callable() {
                            @Override
                            public Object call() {
                                return resolveTimeline();
                            }

                            public List<TimelineItem> resolveTimeline() {
                                return resolveAndFilterTimeline(items);
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<TimelineItem>>() {
                            @Override
                            public void call(List<TimelineItem> timelineItems) {
                                // Replaces both lists: for example 10 fetched items with two of
                                // timelineType 0 leave 8 in loadedTimeline, and timelineList holds
                                // those 8 grouped by day.
                                loadedTimeline = timelineItems;
                                timelineList = insertBannerItem(loadedTimeline);
                                view.showMoments(timelineList);
                            }
                        });
                    }
                } else {
                    // A null item list marks the end of the timeline: a no-more toast, then
                    // appendMoments(null); an empty non-null list does nothing.
                    if (response.getItems() == null) {
                        showToast(R.string.toast_no_more);
                        ((MomentListView) view).appendMoments(null);
                    } else {
                        // 加载更多
                        final List<TimelineItem> items = response.getItems();
                        if (!FormatUtils.isEmptyList(items)) {
                            Observable.fromCallable(new Callable() {
                                @Override
                                public Object call() {
                                    return resolveTimeline();
                                }

                                public List<TimelineItem> resolveTimeline() {
                                    return resolveAndFilterTimeline(items);
                                }
                            })
                                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<TimelineItem>>() {
                                @Override
                                public void call(List<TimelineItem> timelineItems) {
                                    // Filtered items extend loadedTimeline; only this page's items
                                    // are grouped by day before being appended to timelineList.
                                    // The view gets appendMoments(null), not the new items.
                                    loadedTimeline.addAll(timelineItems);
                                    List<TimelineItem> items = insertBannerItem(timelineItems);
                                    timelineList.addAll(items);
                                    ((MomentListView) view).appendMoments(null);
                                }
                            });
                        }
                    }
                }
            }
        });
        unregisterEvent(request);
    }

    private List<TimelineItem> insertBannerItem(List<TimelineItem> timeline) {
        // Builds a new TimelineBiz on each call; the grouped list it returns, not the input, is
        // what gets shown.
        return new TimelineBiz().groupByDay(timeline);
    }

    private void filterComments(TimelineItem timelineItem) {
        LogUtil2.debug(getClassName(), "filterComments: ");
        List<LiveMessageBean> comments = timelineItem.comments;
        // Null or empty comment lists are left as they are; filterEmotions below treats emotions
        // the same way.
        if (comments != null && comments.size() > 0) {
            timelineItem.comments = MomentBiz.removeDeletedItems(comments);
        }
    }

    private void filterEmotions(TimelineItem timelineItem) {
        LogUtil2.debug(getClassName(), "filterEmotions: ");
        List<LiveMessageBean> emotions = timelineItem.emotions;
        if (emotions != null && emotions.size() > 0) {
            timelineItem.emotions = MomentBiz.filterDeduplicated(emotions);
        }
    }

}
