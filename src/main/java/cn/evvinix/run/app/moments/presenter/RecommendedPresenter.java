/*
 * Drives the friend-recommendation screen: refreshList shows the cached recommendation list from
 * ContactBiz or fetches it, and the other entry points either send a friend request or open
 * another activity for a user id. A friend request goes through FriendRequestCallback, which posts
 * a ContactResult on EventBus. This presenter is registered between onCreate2 and onDestroy2, so
 * it receives that result in onEvent and updates the contact state in recommendList, the list last
 * shown. Both callbacks hold the presenter only weakly and do nothing once it has been collected.
 */
package cn.evvinix.run.app.moments.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.greenrobot.event.EventBus;
import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.contact.biz.ContactBiz;
import cn.evvinix.run.app.contact.biz.ErrorCallback;
import cn.evvinix.run.app.contact.biz.ListCallback;
import cn.evvinix.run.app.contact.e.ContactResult;
import cn.evvinix.run.app.contact.e.FriendRequest;
import cn.evvinix.run.app.contact.ui.FriendRequestActivity;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.moments.view.FriendRecommendView;
import cn.evvinix.run.message.RecommendFriendInfo;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;

import java.lang.ref.WeakReference;
import java.util.List;

public class RecommendedPresenter extends BasePresenter<FriendRecommendView> implements MomentCenterNavigator {

    /**
     * The list last passed to the view; null until the first result arrives, and while null
     * onEvent ignores every contact result.
     */
    private List<RecommendFriendInfo> recommendList;

    public RecommendedPresenter(FriendRecommendView view) {
        super(view);
    }

    @Override
    public String getClassName() {
        // Also used as the log tag and passed as the tag to every ContactBiz call here.
        return "RecommendedPresenterImpl";
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {
        super.onCreate2(savedInstanceState);
        // Balanced by the unregister call in onDestroy2; keep the two paired.
        EventBus.getDefault().register(this);
    }

    @Override
    public void refreshList() {
        List<RecommendFriendInfo> friendsFromMemory = ContactBiz.getInstance().getRecommendUsersFromMemory();
        // A cached non-empty list is shown straight away, without onRecordStart or onLoadFinished;
        // a null or empty cache falls through to a network load.
        if (friendsFromMemory != null && friendsFromMemory.size() > 0) {
            showRecommends(friendsFromMemory);
        } else {
            view.onRecordStart();
            ContactBiz.getInstance().loadRecommendUsers(getClassName(), new RecommendListCallback(this));
        }
    }

    @Override
    public void openMomentDetail(Activity activity, long uid) {
        // Sends a friend request from the current user (id from MyApplication.getSyncedAtUnused())
        // to uid with empty greeting words; the progress dialog shown below is dismissed in
        // FriendRequestCallback.
        FriendRequest request = new FriendRequest();
        request.requesterId = MyApplication.getSyncedAtUnused();
        request.beenRequestorId = uid;
        request.greetingWords = "";
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(getClassName(), "同意跑友申请 " + request.toString());
        }
        DialogUtil.showProgress(activity);
        ContactBiz.getInstance().addFriendRequest(getClassName(), request, new FriendRequestCallback(this, request));
    }

    @Override
    public void openUserProfile(Context context, long uid) {
        // Opens FriendRequestActivity for uid, with add-scene type 1 passed as a short extra.
        Intent intent = new Intent(context, FriendRequestActivity.class);
        intent.putExtra("intent_extra_been_requestor_id", uid);
        intent.putExtra("intent_friend_add_scene_type", (short) 1);
        context.startActivity(intent);
    }

    @Override
    public void openUserMoments(Context context, long uid) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("intent_uid", uid);
        context.startActivity(intent);
    }

    @Override
    public void onDestroy2() {
        super.onDestroy2();
        EventBus.getDefault().unregister(this);
    }

    private void showRecommends(List<RecommendFriendInfo> friends) {
        this.recommendList = friends;
        view.showRecommends(friends);
    }

    /**
     * Called by EventBus, including for results posted by this presenter's own
     * FriendRequestCallback. Only a successful result for a user in recommendList changes
     * anything: the first matching user's contact state 0 or 5 becomes 3, 2 becomes 1, any other
     * state is kept, and the whole list is shown again in every case.
     */
    public void onEvent(ContactResult result) {
        if (result.success && recommendList != null) {
            for (RecommendFriendInfo friendInfo : recommendList) {
                if (friendInfo.user.userId == result.userId) {
                    // 更新该用户的联系状态
                    switch (friendInfo.user.contactState) {
                        case 0:
                        case 5:
                            friendInfo.user.contactState = 3;
                            break;
                        case 2:
                            friendInfo.user.contactState = 1;
                            break;
                    }
                    view.showRecommends(recommendList);
                    return;
                }
            }
        }
    }


    private static class RecommendListCallback implements ListCallback<RecommendFriendInfo> {

        private WeakReference<RecommendedPresenter> presenterRef;

        private RecommendListCallback(RecommendedPresenter presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onResult(List<RecommendFriendInfo> result, Exception e) {
            // Results that arrive after the presenter was collected are dropped.
            RecommendedPresenter presenter = presenterRef.get();
            if (presenter != null) {
                if (result != null && result.size() > 0) {
                    presenter.showRecommends(result);
                } else {
                    presenter.view.showRecommendEmpty();
                }
                // The error toast comes in addition to the list or empty state, and onLoadFinished
                // runs in every case, closing the loading begun by onRecordStart.
                if (e != null) {
                    presenter.showToastMessage(e.getMessage());
                }
                presenter.view.onLoadFinished();
            }
        }
    }


    private static class FriendRequestCallback implements ErrorCallback {

        private WeakReference<RecommendedPresenter> presenterRef;
        /**
         * Kept so the posted ContactResult carries the target user id and greeting words.
         */
        private FriendRequest request;

        FriendRequestCallback(RecommendedPresenter presenter, FriendRequest request) {
            this.presenterRef = new WeakReference<>(presenter);
            this.request = request;
        }

        @Override
        public void onError(Exception e) {
            RecommendedPresenter presenter = presenterRef.get();
            if (presenter != null) {
                DialogUtil.dismissProgress();
                // A null exception means the request succeeded; the success result carries the
                // greeting words, the failure result only the user id.
                if (e == null) {
                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.debug(presenter.getClassName(), "跑友申请成功");
                    }
                    EventBus.getDefault().post(new ContactResult(true, request.beenRequestorId, request.greetingWords));
                    presenter.showToast(R.string.toast_success);
                } else {
                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.debug(presenter.getClassName(), "跑友申请失败: " + e.getMessage());
                    }
                    EventBus.getDefault().post(new ContactResult(false, request.beenRequestorId));
                    presenter.showToastMessage(e.getMessage());
                }
            }
        }
    }
}
