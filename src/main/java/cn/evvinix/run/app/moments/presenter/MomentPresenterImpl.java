/*
 * Main presenter of the moments tab. List work (loading, paging, commenting, liking, deleting)
 * goes to a MomentsPresenter it creates; it handles the header, unread-message badge, background
 * upload and navigation itself. It is registered on the EventBus from construction until
 * onDestroy2. Its onEvent handlers react to refresh events, profile changes and relevant-message
 * pushes; the last patches comments and emotions into loaded items. Lifecycle calls run the base
 * class first and then the list presenter, and onPause2 also saves the displayed list to
 * MomentCache.
 */
package cn.evvinix.run.app.moments.presenter;

import rx.subscriptions.CompositeSubscription;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import de.greenrobot.event.EventBus;
import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.discover.ui.LiveListActivity;
import cn.evvinix.run.app.discover.ui.PostImageActivity;
import cn.evvinix.run.app.discover.ui.RelevantMsgListActivity;
import cn.evvinix.run.app.moments.biz.MomentBiz;
import cn.evvinix.run.app.moments.cache.MomentCache;
import cn.evvinix.run.app.moments.ui.MyMomentCenterActivity;
import cn.evvinix.run.app.moments.view.MomentActionView;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.TimeLineRelevantBean;
import cn.evvinix.run.message.TimeLineRelevantResponse;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.message.UpdateUserBaseInfoMessage;
import cn.evvinix.run.message.UpdateUserBaseInfoResponseMessage;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.FileUploadUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import java.util.List;

/**
 * 新鲜事tab的主presenter
 */
public class MomentPresenterImpl extends BasePresenter<MomentActionView> implements MomentPresenter {
    /**
     * List presenter built on the same view; it holds the loaded moments that onPause2 and the
     * relevant-message handler read.
     */
    private MomentsPresenter listPresenter;

    /**
     * Only checked in onDestroy2; nothing in this class adds to it.
     */
    private CompositeSubscription loader = new CompositeSubscription();

    /**
     * Registering here means the onEvent handlers below can run from construction until
     * onDestroy2.
     */
    public MomentPresenterImpl(MomentActionView view) {
        super(view);

        // Paired with the unregister call made in onDestroy2.
        EventBus.getDefault().register(this);
        listPresenter = new MomentsPresenter(view);
    }


    /**
     * Sends the edited profile to the server. On success the returned profile becomes the app-wide
     * one and is posted on the EventBus. That post also reaches this class's own
     * onEvent(UserBaseInfoBean), which redraws the header and reloads the list.
     */
    private void updateUserInfo(UserBaseInfoBean info) {
        UpdateUserBaseInfoMessage message = new UpdateUserBaseInfoMessage(info);
        message.setListener(new TimeoutListener<UpdateUserBaseInfoResponseMessage>("MomentPresenterImpl") {
            @Override
            public void onResponse(UpdateUserBaseInfoResponseMessage response) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.verbose("MomentPresenterImpl", "[UpdateUserBaseInfoResponseMessage] = " + response.toJson());
                }

                if (response.getErrCode() == 0) {
                    MyApplication.setUserProfile(response.getUserInfo());
                    EventBus.getDefault().post(MyApplication.getUserProfile());
                } else {
                   // The error code picks a message by remainder: code 7 with 5 messages shows
                   // strings[2].
                   String[] strings = MyApplication.getInstance().getResources().getStringArray(R.array.error_update_user_info);
                    Toast.makeText(MyApplication.getInstance(), strings[response.getErrCode() % strings.length], Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onTimeout() {
                Toast.makeText(MyApplication.getInstance(), R.string.toast_operation_fail_try_again, Toast.LENGTH_SHORT).show();
            }
        });
        unregisterEvent(message);
    }









    /* =============================================================*/
    /* =======================框架方法或基本操作=======================*/
    /* =============================================================*/
    @Override
    public void onDestroy2() {
        // Unregistering first keeps EventBus handlers from reaching the view or list presenter
        // during teardown.
        super.onDestroy2();

        EventBus.getDefault().unregister(this);

        if (loader.hasSubscriptions() && loader.isUnsubscribed()) {
            loader.unsubscribe();
        }
        listPresenter.onDestroy2();
    }

    @Override
    public void onResume2() {
        super.onResume2();
        listPresenter.onResume2();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        LogUtil2.debug("MomentPresenterImpl", "onHiddenChanged");
        listPresenter.onVisibilityChanged(visible);
    }

    @Override
    public void onPause2() {

        super.onPause2();

        // The displayed list is cached under the current user's id, and the save time is stored,
        // before the list presenter pauses.
        MomentCache.saveTimeline(listPresenter.getDisplayList(), MyApplication.getUserProfile().userid);

        MomentCache.setCacheTime(TimeHelper.currentMillis());

        listPresenter.onPause2();
    }



    /**
     * Draws the header from the app profile and the unread badge from MomentCache before the list
     * load starts.
     */
    @Override
    public void initListData() {
        LogUtil2.debug("MomentPresenterImpl", "initListData() called");
        showUserInfo();

        showMessageInfo();

        listPresenter.loadData();
    }

    /**
     * Also called by the RefreshEvent and profile handlers. refreshActions runs only when
     * MyApplication reports no unread items.
     */
    @Override
    public void loadNewListData2() {

        LogUtil2.debug("MomentPresenterImpl", "loadNewListData() called");
        view.showActionSuccess();
        if (!MyApplication.hasUnreadItems()) {
            view.refreshActions();
        }

        listPresenter.loadNewListData2();
    }

    @Override
    public void loadMoreListData2() {
        LogUtil2.debug("MomentPresenterImpl", "loadMoreListData() called");

        listPresenter.loadMoreListData2();
    }

    @Override
    public String getClassName() {
        return "MomentPresenterImpl";
    }

    /**
     * A RefreshEvent shows the loading state and reloads through loadNewListData2.
     */
    public void onEvent(RefreshEvent event) {
        LogUtil2.debug("MomentPresenterImpl", "onEvent: RefreshEvent");
        view.showActionLoading();
        loadNewListData2();
    }

    /**
     * Handles a pushed set of relevant messages. Nothing happens when MomentCache reports no
     * unread items. Otherwise the badge shows the first entry's sender icon and the unread count,
     * so contents must hold at least one entry.
     */
    public void onEvent(TimeLineRelevantResponse response) {
        LogUtil2.verbose("MomentPresenterImpl", "NewTimeLineRelevantMsg");
        int timelineCount = MomentCache.getUnreadCount();
        if (timelineCount <= 0) {
            return;
        }

        List<TimeLineRelevantBean> contents = response.getContents();
        view.showActionError();
        view.showActionResult(contents.get(0).lmb.senderIconUrl, MomentCache.getUnreadCount());

        List<TimelineItem> timelineItemList = listPresenter.getCommentList();
        boolean updated = false;
        int size = timelineItemList.size();
        if (timelineItemList != null && size > 0) {

            // Each message is matched by timelineID against the loaded items and added to every
            // item that matches.
            for (TimeLineRelevantBean bean : contents) {
                for (int i = 0; i < size; i++) {
                    // Only the first ten loaded items are searched: with 25 loaded, a message for
                    // the twelfth item changes nothing.
                    if (i >= 10) break;
                    TimelineItem ti = timelineItemList.get(i);
                    if (ti.timeLineID == bean.timelineID) {
                        updated = true;
                        LiveMessageBean liveMessageBean = bean.lmb;
                        // Content types 0 and 2 go to comments and 3 to emotions; any other type
                        // is dropped. After each add the list is filtered and the result is stored
                        // back on the item.
                        if (liveMessageBean.contentType == 0 || liveMessageBean.contentType == 2) {
                            ti.comments.add(liveMessageBean);
                            filterComments(ti);
                        } else if (liveMessageBean.contentType == 3) {
                            ti.emotions.add(liveMessageBean);
                            filterEmotions(ti);
                        }
                    }
                }
            }
        }

        // view.onRecordStart is called only if at least one item matched.
        if (updated) {
            view.onRecordStart();
        }
    }

    /**
     * Null or empty lists are left as they are. Otherwise removed entries are filtered out and the
     * result is stored back on the item.
     */
    private void filterComments(TimelineItem ti) {
        LogUtil2.debug("MomentPresenterImpl", "filterComments: ");
        List<LiveMessageBean> comments = ti.comments;
        if (comments == null || comments.size() <= 0) {
            return;
        }

        ti.comments = MomentBiz.removeDeletedItems(comments);
    }

    /**
     * Same pattern as filterComments, using MomentBiz.filterDeduplicated.
     */
    private void filterEmotions(TimelineItem ti) {
        LogUtil2.debug("MomentPresenterImpl", "filterEmotions: ");
        List<LiveMessageBean> emotions = ti.emotions;
        if (emotions == null || emotions.size() <= 0) return;

        ti.emotions = MomentBiz.filterDeduplicated(emotions);
    }

    public void onEvent(UserBaseInfoBean info) {
        Log.d("MomentPresenterImpl", "onEvent: UserBaseInfoBean");
        view.showActionDialog(info.nickname, info.iconUrl, info.timelineBackUrl);

        loadNewListData2();
    }



    /**
     * showActionError runs if either the timeline count or the unread count is positive. After
     * that, a positive unread count shows MomentCache's stored user id with the count, and zero
     * hides the loading state. For example, timeline 3 and unread 0 give showActionError, then
     * hideActionLoading.
     */
    private void showMessageInfo() {
        LogUtil2.debug("MomentPresenterImpl", "getMessageInfo() called");

        if (MomentCache.getTimelineCount() > 0 || MomentCache.getUnreadCount() > 0) {
            view.showActionError();
        }

        int unreadCount = MomentCache.getUnreadCount();
        if (unreadCount > 0) {
            String userId = MomentCache.getUserId();
            view.showActionResult(userId, unreadCount);
        } else {
            view.hideActionLoading();
        }
    }

    public void showUserInfo() {
        LogUtil2.debug("MomentPresenterImpl", "getUserInfo() called");
        UserBaseInfoBean ubi = MyApplication.getUserProfile();
        view.showActionDialog(ubi.nickname, ubi.iconUrl, ubi.timelineBackUrl);
    }

    /**
     * Receives the upload result on the Looper of the thread that created it, which is the thread
     * calling uploadTimelineBgImg. A non-null msg.obj is taken as the new background URL, written
     * into the shared profile object, shown, and sent with updateUserInfo. A null msg.obj shows a
     * failure toast.
     */
    private class ImageUploadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                LogUtil2.verbose("MomentPresenterImpl", "[timelin header bg img] = " + msg.obj);
                UserBaseInfoBean userProfile = MyApplication.getUserProfile();
                userProfile.timelineBackUrl = String.valueOf(msg.obj);
                view.showActionDialog(userProfile.nickname, userProfile.iconUrl, userProfile.timelineBackUrl);
                updateUserInfo(userProfile);
            } else {
                showToast(R.string.toast_operation_fail_try_again);
            }
        }
    }

    /**
     * postComment, showAllEmotions, deleteItem, like and cancelLike only log and hand the call to
     * listPresenter.
     */
    @Override
    public void postComment(Context context, TimelineItem timelineItem, String hint) {
        LogUtil2.debug("MomentPresenterImpl", "postComment: ");
        listPresenter.postComment(context, timelineItem, hint);
    }

    @Override
    public void postMoment(Context context) {
        LogUtil2.debug("MomentPresenterImpl", "postMoment() called with: context = [" + context + "]");

        context.startActivity(new Intent(context, PostImageActivity.class));
    }
    /**
     * Catches exceptions thrown while starting the upload; the upload's own result arrives later
     * at ImageUploadHandler.
     */
    @Override
    public void uploadTimelineBgImg(Context activity, String imgPath) {
        LogUtil2.debug("MomentPresenterImpl", "uploadTimelineBgImg() called with:"
                +"imgPath = [" + imgPath + "]");
        try {
            FileUploadUtil.uploadFile(activity, FileUploadUtil.imageType, imgPath, null,
                    new ImageUploadHandler());
        } catch (Exception e) {
            if (LogUtil2.isErrorEnabled()) {
                LogUtil2.error("MomentPresenterImpl", "upload error", e);
            }
            showToast(R.string.toast_operation_fail_try_again);
        }
    }

    @Override
    public void showAllEmotions(Context context, List<LiveMessageBean> emotions) {
        LogUtil2.debug("MomentPresenterImpl", "showAllEmotions: ");
        listPresenter.showAllEmotions(context, emotions);
    }

    @Override
    public void deleteItem(TimelineItem moment) {
        LogUtil2.debug("MomentPresenterImpl", "deleteItem: ");
        listPresenter.deleteItem(moment);
    }

    @Override
    public void like(TimelineItem moment) {
        LogUtil2.debug("MomentPresenterImpl", "like: ");
        listPresenter.like(moment);
    }

    @Override
    public void cancelLike(TimelineItem moment) {
        LogUtil2.debug("MomentPresenterImpl", "cancelLike: ");
        listPresenter.cancelLike(moment);
    }


    /* =============================================================*/
    /* =======================导航栏点击相关=========================*/
    /* =============================================================*/
    @Override
    public void openLivingList(Context context) {
        LogUtil2.debug("MomentPresenterImpl", "clickLivingInfo: ");
        context.startActivity(new Intent(context, LiveListActivity.class));
    }

    @Override
    public void openRelevantMessages(Context context) {
        LogUtil2.debug("MomentPresenterImpl", "clickNewMessage: ");
        context.startActivity(new Intent(context, RelevantMsgListActivity.class));

        view.hideActionLoading();
        view.showActionSuccess();
    }

    @Override
    public void openMomentCenter(Context context) {
        MyMomentCenterActivity.start(context);
    }
}
