/*
 * Drives the detail screen of one timeline item. It shows the item, its comments and emotions, and
 * sends comment, like, unlike, comment-removal and delete requests. Work starts in onLoadComplete,
 * which either draws a passed-in item or fetches it by id. refreshViews then pushes the item, its
 * filtered comments, its deduplicated emotions, the current user's like status and an owner check
 * to the view. Each action builds a request and attaches a TimeoutListener whose reply writes new
 * timestamps or lists into the item, redraws the changed part and posts the item on the EventBus.
 * The moment field is state shared by all of these, and loadDetail can replace it.
 */
package cn.evvinix.run.app.moments.presenter;

import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;
import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.discover.adapter.TimelineAdapter;
import cn.evvinix.run.app.discover.ui.AllEmotionsActivity;
import cn.evvinix.run.app.moments.biz.MomentBiz;
import cn.evvinix.run.app.moments.view.MomentCommentView;
import cn.evvinix.run.message.EnterTimeLineRequest;
import cn.evvinix.run.message.EnterTimeLineResponse;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.TimeLineChatRequest;
import cn.evvinix.run.message.TimeLineChatResponse;
import cn.evvinix.run.message.TimeLineChatRevokeRequest;
import cn.evvinix.run.message.TimeLineRevokeRequest;
import cn.evvinix.run.message.TimeLineRevokeResponse;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 新鲜事详情
 */
public class MomentDetailPresenterImpl extends BasePresenter<MomentCommentView> implements MomentsView {
    /**
     * The item shown. It stays null until loadDetail succeeds when the screen was opened by id
     * only, and each successful loadDetail reply replaces it whole.
     */
    private TimelineItem moment;
    /**
     * Id used to fetch the item and to delete it; onLoadComplete overwrites it with
     * moment.timeLineID when an item was passed in.
     */
    private long momentId;
    /**
     * Deduplicated emotions last stored by updateEmotions; updateLikeStatus scans this list, not
     * moment.emotions.
     */
    private List<LiveMessageBean> emotions;

    /**
     * Either timelineItem or momentId is enough: onLoadComplete draws a non-null item directly and
     * otherwise loads by momentId.
     */
    public MomentDetailPresenterImpl(MomentCommentView view, TimelineItem timelineItem, long momentId) {
        super(view);
        moment = timelineItem;
        this.momentId = momentId;
    }

    /**
     * Fetches the item with the given emotion and comment timestamps; onLoadComplete passes 0 for
     * both. view.refreshData() runs after every reply, successful or not, and after a timeout.
     */
    private void loadDetail(long timeLineID, long emotionTS, long commentTS) {
        view.showCommentLoading();
        EnterTimeLineRequest request = new EnterTimeLineRequest(timeLineID, emotionTS, commentTS);
        request.setListener(new TimeoutListener<EnterTimeLineResponse>("MomentDetailPresenterIm") {
            @Override
            public void onResponse(EnterTimeLineResponse response) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("MomentDetailPresenterIm", "[EnterTimeLineResponse] = " + response.toJson());
                }
                if (response != null && response.getErrCode() == 0) {
                    TimelineItem item = response.getItem();
                    // A successful reply with no item keeps the old moment and skips the redraw,
                    // but refreshData below still runs.
                    if (item != null) {
                        moment = item;

                        refreshViews();
                    }
                } else {
                    showToast(R.string.toast_operation_fail_try_again);
                }

                view.refreshData();
            }

            @Override
            public void onTimeout() {
                showToast(R.string.toast_operation_fail_try_again);

                view.refreshData();
            }
        });
        unregisterEvent(request);
    }

    /**
     * updateEmotions must run before updateLikeStatus. When the item has emotions, it stores the
     * deduplicated list in the emotions field that updateLikeStatus then scans.
     */
    private void refreshViews() {
        view.showMomentDetail(moment);

        updateEmotions();

        updateComments();

        updateLikeStatus();

        updateOwnerState();
    }

    /**
     * Calls view.showCommentLoading() when the item's author is the current user or the author id
     * is 0; otherwise the view is left as is.
     */
    private void updateOwnerState() {
        if (moment.authUserid == MyApplication.getUserProfile().userid || moment.authUserid == 0) {
            view.showCommentLoading();
        }
    }

    /**
     * Liked means some entry in the emotions field, not counting those with state 1, was sent by
     * the current user. For example, [state 1 by me, state 0 by another] gives false. A null or
     * empty field shows not liked.
     */
    private void updateLikeStatus() {
        LogUtil2.debug("MomentDetailPresenterIm", "handleLikeStatus: ");
        if (emotions != null && emotions.size() > 0) {
            boolean like = false;
            for (LiveMessageBean bean : emotions) {
                if (bean.state != 1) {
                    if (bean.senderUserid == MyApplication.getUserProfile().userid) {
                        like = true;
                        break;
                    }
                }
            }
            view.showLikeStatus(like);
        } else {
            view.showLikeStatus(false);
        }

    }

    private void updateComments() {
        LogUtil2.debug("MomentDetailPresenterIm", "handleCommentData: ");
        // Removed items are filtered out before display, so an item whose comments are all removed
        // shows the empty state.
        List<LiveMessageBean> comments = MomentBiz.removeDeletedItems(moment.comments);
        if (comments == null || comments.size() <= 0) {
            view.showEmptyComments();
        } else {
            ((MomentCommentView)view).appendComments(comments);
        }
    }

    private void updateEmotions() {
        LogUtil2.debug("MomentDetailPresenterIm", "handleEmotionData: ");
        // Null or empty emotions hide the emotion row and leave the emotions field as it was.
        List<LiveMessageBean> emotionses = moment.emotions;
        if (emotionses == null || emotionses.size() <= 0) {
            view.hideEmotions();
        } else {
            emotions = MomentBiz.filterDeduplicated(emotionses);
            ((MomentCommentView)view).showComments(emotions);
        }
    }

    /**
     * Opens AllEmotionsActivity with the filtered emotions as the "emotions" extra; the cast
     * requires TimelineAdapter.filterEmotions to return an ArrayList.
     */
    @Override
    public void showEmotionPicker(Context context) {
        Intent intent = new Intent(context, AllEmotionsActivity.class);
        List<LiveMessageBean> filterEmotions = TimelineAdapter.filterEmotions(moment.emotions);
        intent.putExtra("emotions", (ArrayList<LiveMessageBean>) filterEmotions);
        context.startActivity(intent);
    }

    /**
     * Tapping an emotion opens the profile of the user who sent it.
     */
    @Override
    public void showEmotion(Context context, LiveMessageBean emotion) {
        ProfileActivity.start(context, emotion.senderUserid);
    }

    /**
     * Comments on the item itself by reusing showShareDialog with target user id 0 and an empty
     * nickname and icon.
     */
    @Override
    public void showCommentDialog(Context context, String hint) {
        LogUtil2.debug("MomentDetailPresenterIm", "comment  timeline");
        showShareDialog(context, hint, 0, "", "");
    }

    /**
     * Posts a comment built from the current user's profile, the current time and hint, addressed
     * to the user given by userId, nickname and iconUrl. It is sent with the item's current
     * emotionTS and commentTS.
     */
    @Override
    public void showShareDialog(Context context, String hint, long userId, String nickname, String iconUrl) {
        LogUtil2.debug("MomentDetailPresenterIm", "replyComment: ");
        // The reply's timestamps and lists are written into the item as it was at the time of this
        // call.
        final TimelineItem it = moment;
        final LiveMessageBean liveMessageBean = new LiveMessageBean(MyApplication.getUserProfile().userid,
                MyApplication.getUserProfile().iconUrl, MyApplication.getUserProfile().nickname,
                MyApplication.getUserProfile().from, (byte) 0, TimeHelper.currentMillis(), "", hint, 0, 0,
                (byte) 0, 0,
                new UserBaseInfoBean(userId, iconUrl, nickname, (byte) -1, (short) 0, (byte) 0, (byte) 0, 0.0F, 0.0F,
                        "", (byte) 0, 0, "", "", (short) 0, null,
                        0));
        TimeLineChatRequest timeLineChatRequest = new TimeLineChatRequest(it.timeLineID,
                0, liveMessageBean, it.emotionTS, it.commentTS);
        timeLineChatRequest.setListener(new TimeoutListener<TimeLineChatResponse>("MomentDetailPresenterIm") {
            @Override
            public void onResponse(TimeLineChatResponse response) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("MomentDetailPresenterIm", "[TimeLineChatResponse] = " + response.toJson());
                }

                if (response != null && response.getErrCode() == 0) {
                    // The server's new timestamps replace the old ones, so the next request from
                    // this screen sends them.
                    it.commentTS = response.getCommentTs();
                    it.emotionTS = response.getEmotionTs();

                    if (response.getContents() != null) {
                        // MomentBiz.removeMatching is given the returned contents and the item's
                        // comments; totalComments is then recounted from the list size.
                        MomentBiz.removeMatching(response.getContents(), it.comments);
                        it.totalComments = it.comments.size();
                        updateComments();
                    }

                    if (response.getEmotions() != null) {
                        MomentBiz.removeMatching(response.getEmotions(), it.emotions);
                        updateEmotions();
                    }

                    // Posts the changed item to other EventBus subscribers.
                    EventBus.getDefault().post(it);

                } else {
                    showToast(R.string.toast_operation_fail_try_again);
                }

            }

            @Override
            public void onTimeout() {
                showToast(R.string.toast_operation_fail_try_again);
            }
        });
        unregisterEvent(timeLineChatRequest);
    }

    /**
     * Removes a comment by sending TimeLineChatRevokeRequest for selectedItem.liveMsgID with the
     * item's timestamps. A null item or selection returns before anything is sent.
     */
    @Override
    public void onEmotionSelected(final LiveMessageBean selectedItem) {
        LogUtil2.debug("MomentDetailPresenterIm", "deleteComment: ");
        final TimelineItem it = moment;

        if (it == null || selectedItem == null) return;

        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("MomentDetailPresenterIm", "[delete comment id] = " + selectedItem.liveMsgID);
        }

        TimeLineChatRevokeRequest request = new TimeLineChatRevokeRequest(selectedItem.liveMsgID, it.emotionTS, it.commentTS);
        request.setListener(new TimeoutListener<TimeLineChatResponse>("MomentDetailPresenterIm") {
            @Override
            public void onResponse(TimeLineChatResponse response) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("MomentDetailPresenterIm", "[TimeLineChatResponse] = " + response.toJson());
                }

                if (response != null && response.getErrCode() == 0) {
                    // Reads the field again instead of the captured it, so the change lands on
                    // whichever item is shown when the reply arrives.
                    TimelineItem it = MomentDetailPresenterImpl.this.moment;
                    it.commentTS = response.getCommentTs();

                    if (it.comments != null) {
                        // List.remove finds selectedItem through LiveMessageBean equality; only
                        // commentTS is taken from this reply.
                        it.comments.remove(selectedItem);
                    }

                    // totalComments drops by one on each successful reply.
                    it.totalComments--;

                    updateComments();

                    EventBus.getDefault().post(it);
                } else {
                    showToast(R.string.toast_operation_fail_try_again);
                }
            }

            @Override
            public void onTimeout() {
                showToast(R.string.toast_operation_fail_try_again);
            }
        });

        unregisterEvent(request);
    }

    /**
     * Likes the item at once in the view; a failed reply or a timeout sets the status back to not
     * liked. The message is built like the comment one but passes 3 where the comment passes 0,
     * "1" where it passes hint, and no target user.
     */
    @Override
    public void hideLoading() {
        LogUtil2.debug("MomentDetailPresenterIm", "like  timeline");
        final TimelineItem it = moment;
        view.showLikeStatus(true);
        final LiveMessageBean emotionBean = new LiveMessageBean(
                MyApplication.getUserProfile().userid,
                MyApplication.getUserProfile().iconUrl,
                MyApplication.getUserProfile().nickname,
                MyApplication.getUserProfile().from,
                (byte) 3,
                TimeHelper.currentMillis(), "", "1", 0, 0,
                (byte) 0, 0,
                null);
        TimeLineChatRequest timeLineChatRequest = new TimeLineChatRequest(it.timeLineID,
                0, emotionBean, it.emotionTS, it.commentTS);
        timeLineChatRequest.setListener(new TimeoutListener<TimeLineChatResponse>("MomentDetailPresenterIm") {


            @Override
            public void onResponse(TimeLineChatResponse response) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("MomentDetailPresenterIm", "[TimeLineChatResponse] = " + response.toJson());
                }

                if (response != null && response.getErrCode() == 0) {
                    it.emotionTS = response.getEmotionTs();
                    it.commentTS = response.getCommentTs();

                    // Unlike the comment path, this path skips empty returned lists as well as
                    // null ones.
                    if (response.getEmotions() != null && response.getEmotions().size() > 0) {
                        MomentBiz.removeMatching(response.getEmotions(), it.emotions);
                        updateEmotions();
                    }

                    if (response.getContents() != null && response.getContents().size() > 0) {
                        MomentBiz.removeMatching(response.getContents(), it.comments);

                        updateComments();
                    }

                    EventBus.getDefault().post(it);
                } else {
                    showToast(R.string.toast_operation_fail_try_again);
                    view.showLikeStatus(false);
                }
            }

            @Override
            public void onTimeout() {
                showToast(R.string.toast_operation_fail_try_again);
                view.showLikeStatus(false);
            }
        });
        unregisterEvent(timeLineChatRequest);

    }

    /**
     * Unlikes at once in the view, then sends a revoke for the current user's first emotion in
     * it.emotions. With no such emotion liveId stays 0 and 0 is sent. On failure it only shows a
     * toast, and the status set here is not restored.
     */
    @Override
    public void cancelLikeMoment() {
        LogUtil2.debug("MomentDetailPresenterIm", "cancel like");
        final TimelineItem it = moment;
        view.showLikeStatus(false);
        long liveId = 0;
        for (int i = 0; i < it.emotions.size(); i++) {
            if (it.emotions.get(i).senderUserid == MyApplication.getUserProfile().userid) {
                liveId = it.emotions.get(i).liveMsgID;
                break;
            }
        }

        TimeLineChatRevokeRequest timeLineChatRequest = new TimeLineChatRevokeRequest(liveId, it.emotionTS, it.commentTS);

        timeLineChatRequest.setListener(new TimeoutListener<TimeLineChatResponse>("MomentDetailPresenterIm") {
            @Override
            public void onResponse(TimeLineChatResponse response) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("MomentDetailPresenterIm", "[TimeLineChatResponse] = " + response.toJson());
                }

                if (response != null && response.getErrCode() == 0) {
                    // Only emotionTS is taken from the reply. The current user's first emotion is
                    // then removed locally, the same entry whose id was sent above.
                    it.emotionTS = response.getEmotionTs();
                    for (int i = 0; i < it.emotions.size(); i++) {
                        if (it.emotions.get(i).senderUserid == MyApplication.getUserProfile().userid) {
                            LogUtil2.debug("MomentDetailPresenterIm", "[remove emotion like index] = " + i);
                            it.emotions.remove(i);
                            break;
                        }
                    }

                    updateEmotions();

                    EventBus.getDefault().post(it);
                } else {
                    showToast(R.string.toast_operation_fail_try_again);
                }
            }

            @Override
            public void onTimeout() {
                showToast(R.string.toast_operation_fail_try_again);
            }
        });
        unregisterEvent(timeLineChatRequest);

    }

    /**
     * Deletes the whole item by momentId. On success the item's timelineType is set to 0 and the
     * item is posted. A non-zero error code does nothing, and only a timeout shows a message.
     */
    @Override
    public void onLoadFailed() {
        LogUtil2.debug("MomentDetailPresenterIm", "deleteTimelineItem: ");
        TimeLineRevokeRequest request = new TimeLineRevokeRequest(momentId);
        request.setListener(new TimeoutListener<TimeLineRevokeResponse>("MomentDetailPresenterIm") {
            @Override
            public void onResponse(TimeLineRevokeResponse response) {
                if (response != null && response.getErrCode() == 0) {
                    moment.timelineType = 0;
                    EventBus.getDefault().post(moment);
                    view.hideCommentLoading();
                }

            }

            @Override
            public void onTimeout() {
                showToastMessage("删除失败");
            }
        });

        unregisterEvent(request);
    }

    /**
     * Entry point. A passed-in item is drawn at once and momentId is synced from it; otherwise the
     * item is fetched by momentId with both timestamps 0.
     */
    @Override
    public void onLoadComplete() {
        LogUtil2.debug("MomentDetailPresenterIm", "initData() called");
        if (moment != null) {
            momentId = moment.timeLineID;

            refreshViews();
        } else {
            loadDetail(momentId, 0, 0);
        }
    }

    @Override
    public String getClassName() {
        return "MomentDetailPresenterIm";
    }

}
