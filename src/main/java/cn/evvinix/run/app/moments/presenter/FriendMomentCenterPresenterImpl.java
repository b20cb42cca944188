/*
 * Drives the profile page of another user: it settles the user's uid, then requests the profile,
 * activity summary, medal totals and friend relation, and pushes each reply to the UserMomentView
 * as it arrives. The relation reply decides the rest. State 1 marks a friend and loads the
 * timeline; other states set the action button. Both cases fetch that user's friend list, which is
 * intersected with the own list from FriendListCache off the main thread to show common friends.
 * Timeline work is forwarded to a UserMomentPresenter. Most MomentActions overrides open other
 * screens with the loaded data or send friend actions, and EventBus events keep relation state and
 * header in step.
 */
package cn.evvinix.run.app.moments.presenter;

import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.api.MedalApi;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.common.listener.ContactListListener;
import cn.evvinix.run.app.common.ui.ImageViewerActivity;
import cn.evvinix.run.app.contact.biz.ContactBiz;
import cn.evvinix.run.app.contact.biz.ErrorCallback;
import cn.evvinix.run.app.contact.cache.FriendListCache;
import cn.evvinix.run.app.contact.e.ContactDataWrapper;
import cn.evvinix.run.app.contact.e.ContactResult;
import cn.evvinix.run.app.contact.e.FriendInfoUpdatedEvent;
import cn.evvinix.run.app.contact.e.FriendRequest;
import cn.evvinix.run.app.contact.ui.FriendRequestActivity;
import cn.evvinix.run.app.contact.ui.FriendsOfOtherActivity;
import cn.evvinix.run.app.contact.ui.MyCodeActivity;
import cn.evvinix.run.app.contact.ui.SetMemoActivity;
import cn.evvinix.run.app.medal.ui.MedalActivity;
import cn.evvinix.run.app.moments.ui.BestRecordActivity;
import cn.evvinix.run.app.moments.ui.FriendMomentCenterFragment;
import cn.evvinix.run.app.moments.view.UserMomentView;
import cn.evvinix.run.app.record.ui.RunHistoryActivity;
import cn.evvinix.run.message.ActivitySummery;
import cn.evvinix.run.message.ActivitySummeryRequest;
import cn.evvinix.run.message.ActivitySummeryResponse;
import cn.evvinix.run.message.AddFriendRequest;
import cn.evvinix.run.message.AddFriendResponse;
import cn.evvinix.run.message.EnterpriseUserBean;
import cn.evvinix.run.message.FriendListRequest;
import cn.evvinix.run.message.FriendListResponse;
import cn.evvinix.run.message.FriendSearchRequest;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.MedalInfo;
import cn.evvinix.run.message.MedalStatisticInfo;
import cn.evvinix.run.message.MedalStatisticResponse;
import cn.evvinix.run.message.QueryUserRequest;
import cn.evvinix.run.message.QueryUserResponse;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;


import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FriendMomentCenterPresenterImpl extends BasePresenter<UserMomentView> implements MomentActions {
    /**
     * Used as the log tag, as the tag host of every request listener, and as the getClassName
     * result.
     */
    private static final String TAG = "FriendMomentCenterPrese";
    /**
     * Does all timeline work (comments, likes, paging). On the encrypted-uid path it is null until
     * loadAllData creates it, so the forwarding methods below need the uid resolved first.
     */
    private UserMomentPresenter timelinePresenter;

    /**
     * 好友的 uid.
     */
    private long targetUserId = -1;
    /**
     * Holds the common-friends pipeline started by loadCommonFriends. onDestroy2 unsubscribes it,
     * and by RxJava 1 rules anything added after that is unsubscribed at once.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Relation record from the FriendSearchRequest reply. Its contactState drives the button
     * labels, onDestroy(Context), agreeFriendRequest and the ContactResult handler, all of which
     * expect it to be set.
     */
    private SimpleUserInfoBean friendInfo;
    /**
     * True once contactState is 1, either from the relation reply or after an accepted request;
     * gates showLoading and the delete in hideLoading.
     */
    private boolean isFriend;
    /**
     * Profile from the QueryUser reply or a matching UserBaseInfoBean event. It is null until
     * then, which makes the screen-opening actions and the delete do nothing.
     */
    private UserBaseInfoBean userProfile;
    /**
     * Common friends, set only when the intersection is non-empty, and handed as is to
     * FriendsOfOtherActivity.
     */
    private List<SimpleUserInfoBean> friendList;
    /**
     * Medal list from the medal reply; stays null when the reply carries no statistic info.
     */
    private List<MedalInfo> medals;
    /**
     * Set only by the second constructor, and read by showEmpty while targetUserId is still -1.
     */
    private String encryptedUserId;

    /**
     * Known uid path: the timeline presenter is created here. The EventBus.getDefault().register(this) call is paired
     * with EventBus.getDefault().unregister(this) in onDestroy2.
     */
    public FriendMomentCenterPresenterImpl(UserMomentView view, long userId) {
        super(view);
        this.targetUserId = userId;
        timelinePresenter = new UserMomentPresenter(view, userId);
        EventBus.getDefault().register(this);
    }

    /**
     * Encrypted-uid path: targetUserId keeps its -1 default, so showEmpty resolves it through
     * getUserInfoByEncryptedId, and timelinePresenter stays null until loadAllData runs.
     */
    public FriendMomentCenterPresenterImpl(FriendMomentCenterFragment view, String encryptedUserId) {
        super(view);
        this.encryptedUserId = encryptedUserId;
        EventBus.getDefault().register(this);
    }

    /**
     * 取两个列表中的共同好友.
     */
    private List<SimpleUserInfoBean> intersectFriends(List<SimpleUserInfoBean> myFriends, List<SimpleUserInfoBean> otherFriends) {
        // A nested scan by userId keeps the matching entries from myFriends, in myFriends order.
        // The break stops a user listed twice in otherFriends from being added twice. Example:
        // mine A(1), B(2), C(3) and other C(3), A(1) give A, C. A null or empty list on either
        // side yields an empty list, never null.
        List<SimpleUserInfoBean> commonFriends = new ArrayList<>();
        if (null != myFriends && myFriends.size() > 0 && otherFriends != null && otherFriends.size() > 0) {
            for (SimpleUserInfoBean mine : myFriends) {
                for (SimpleUserInfoBean other : otherFriends) {
                    if (mine.userId == other.userId) {
                        commonFriends.add(mine);
                        break;
                    }
                }
            }
        }
        return commonFriends;
    }

    /**
     * 请求好友列表.
     */
    private void getFriendsOfUser(long userId) {
        LogUtil2.debug(TAG, "getFriendsOfUser() called with: " + "uid = [" + userId + "]");
        // Passes the uid of the page's user, so the reply lists that person's friends rather than
        // the own ones.
        FriendListRequest friendListRequest = new FriendListRequest(0, userId);
        friendListRequest.setListener(new FriendListCallback(TAG, this));
        unregisterEvent(friendListRequest);
    }

    /**
     * FriendListRequest 回调.
     */
    private static class FriendListCallback extends TimeoutListener<FriendListResponse>{
        private WeakReference<FriendMomentCenterPresenterImpl> presenterRef;
        public FriendListCallback(Object tagHost, FriendMomentCenterPresenterImpl presenter) {
            super(tagHost);
            presenterRef = new WeakReference<>(presenter);
        }
        @Override
        public void onTimeout() {
            if (presenterRef.get() != null) {
                presenterRef.get().onFriendListTimeout();
            }
        }
        @Override
        public void onResponse(FriendListResponse friendListResponse) {
            // Only errCode 0 is handled; any other code, or a null reply, is dropped without
            // telling the view.
            if (friendListResponse != null && friendListResponse.getErrCode() == 0) {
                if (presenterRef.get() != null) {
                    presenterRef.get().handleFriendList(friendListResponse);
                }
            }
        }
    };

    private void onFriendListTimeout() {
    }

    private void handleFriendList(FriendListResponse response) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "[FriendListResponse] = " + response.toJson());
        }
        List<SimpleUserInfoBean> friends = response.getItems();
        if (null != friends && friends.size() > 0) {
            ArrayList<SimpleUserInfoBean> otherFriends = new ArrayList<>();
            for (SimpleUserInfoBean f : friends) {
                // 只保留 contactState 为 1 的联系人
                if (f.contactState == 1) {
                    otherFriends.add(f);
                }
            }
            // Example: states 1, 3, 1 keep two entries, which go on to the intersection. If none
            // is in state 1, the view gets showLoading instead. An empty or null item list changes
            // nothing.
            if (otherFriends.size() > 0) {
                loadCommonFriends(otherFriends);
            }else {
                view.showLoading();
            }
        }
    }

    /**
     * QueryUserRequest 回调.
     */
    private class QueryUserCallback extends TimeoutListener<QueryUserResponse> {
        public QueryUserCallback(Object tagHost) {
            super(tagHost);
        }
        @Override
        public void onTimeout() {
            onUserInfoTimeout();
        }
        @Override
        public void onResponse(QueryUserResponse response) {
            if (response != null && response.getErrCode() == 0) {
                handleQueryUser(response);
            }
        }
    };

    private void onUserInfoTimeout() {
    }

    /**
     * 处理用户信息响应.
     */
    private void handleQueryUser(QueryUserResponse response) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "[QueryUserResponse] = " + response.toString());
        }
        UserBaseInfoBean profile = response.getUserInfo();
        // A reply without a profile leaves userProfile null and the header unchanged.
        if (null != profile) {
            showUserProfile(profile);
        }
    }

    /**
     * FriendSearchRequest 回调.
     */
    private class FriendRelationCallback implements ContactListListener.Callback2 {
        @Override
        public void onResult(SimpleUserInfoBean result) {
            if (null != result) {
                handleFriendInfo(result);
            }
        }
    };

    private void handleFriendInfo(SimpleUserInfoBean result) {
        if (null != result) {
            friendInfo = result;
            // Only state 1 counts as friends; every other state goes to markAsNotFriend, which
            // picks the button label.
            if (friendInfo.contactState == 1) {
                markAsFriend();
            }else {
                markAsNotFriend();
            }
        }
    }

    /**
     * 加载用户信息.
     */
    private void showUserProfile(UserBaseInfoBean profile) {
        // Stored before drawing so the image viewer, QR screen, run history, add-friend and delete
        // actions and the event filters can use it.
        this.userProfile = profile;
        EnterpriseUserBean eub = profile.enterpriseUserBean;
        String subtitle = "";
        if (eub != null) {
            // Example: name X and department Y give "X•Y"; without enterprise data the subtitle
            // stays empty.
            subtitle = eub.name + "•" + eub.department;
        }
        view.showMoment(profile.userid, ContactUtil.getRemarkOrNameOfUser(profile), subtitle,
                        profile.iconUrl, profile.timelineBackUrl, profile.gender);
    }

    /**
     * 加载共同好友.
     */
    private void loadCommonFriends(final List<SimpleUserInfoBean> otherFriends) {
        // Takes the own friend list from FriendListCache and intersects it on the io scheduler. It
        // then switches to the main thread because the result updates the view.
        Subscription sub = FriendListCache.loadFriends()
                .observeOn(Schedulers.io())
                .map(new Func1<List<SimpleUserInfoBean>, List<SimpleUserInfoBean>>() {
                    @Override
                    public List<SimpleUserInfoBean> call(List<SimpleUserInfoBean> mine) {
                        return intersectFriends(mine, otherFriends);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<SimpleUserInfoBean>>() {
                    @Override
                    public void call(List<SimpleUserInfoBean> commons) {
                        // An empty intersection leaves friendList as it was and shows the loading
                        // state instead.
                        if (null != commons && commons.size() > 0) {
                            friendList = commons;
                            view.showPhotos(commons);
                        }else {
                            view.showLoading();
                        }
                    }
                });

        // Tracked so onDestroy2 can stop a pending result from reaching a destroyed view.
        subscriptions.add(sub);
    }

    @Override
    public void loadImage(Activity context, ImageView imageView) {
        // Does nothing until the profile reply has arrived.
        if (null != userProfile) {
            ImageViewerActivity.open(context, imageView, userProfile.iconUrl);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Opens the memo editor for this user; does nothing until the relation reply has set
        // friendInfo.
        if (friendInfo != null) {
            Intent intent = new Intent(context, SetMemoActivity.class);
            intent.putExtra("simpleuserinfobean", friendInfo);
            context.startActivity(intent);
        }
    }

    @Override
    public void postComment(Context context, TimelineItem timeline, String comment) {
        LogUtil2.debug(TAG, "postComment: ");
        // Like the other timeline forwards, this needs timelinePresenter, which exists only once
        // the uid is known.
        timelinePresenter.postComment(context, timeline, comment);
    }

    @Override
    public void showAllEmotions(Context context, List<LiveMessageBean> emotions) {
        LogUtil2.debug(TAG, "showAllEmotions: ");
        timelinePresenter.showAllEmotions(context, emotions);
    }

    @Override
    public void like(TimelineItem timeline) {
        LogUtil2.debug(TAG, "like: ");
        timelinePresenter.like(timeline);
    }

    @Override
    public void showLoading() {
        // Friends see the content; anyone else gets a toast asking them to add the user as a
        // friend first.
        if (isFriend) {
            view.showContent();
        }else {
            showToastMessage("你们还不是好友，先加为好友吧");
        }
    }

    @Override
    public void onResume(Context context) {
        if (null != userProfile) {
            // Opens MyCodeActivity with the shown user's profile under the "user" key, once that
            // profile has loaded.
            Intent intent = new Intent(context, MyCodeActivity.class);
            intent.putExtra("user", userProfile);
            context.startActivity(intent);
        }
    }

    @Override
    public void deleteItem(TimelineItem live) {

    }

    @Override
    public void onPause2() {
        super.onPause2();
        // Null until the QueryUser reply arrives on the encrypted-uid path.
        if (timelinePresenter != null) {
            timelinePresenter.onPause2();
        }
    }

    @Override
    public void onDestroy2() {
        // Undoes the constructor's EventBus.getDefault().register(this) and releases the work added by
        // loadCommonFriends.
        super.onDestroy2();
        if (timelinePresenter != null) {
            timelinePresenter.onDestroy2();
        }
        // Needed on both paths, since each constructor registers.
        EventBus.getDefault().unregister(this);
        if (!subscriptions.isUnsubscribed()) {
            subscriptions.unsubscribe();
        }
    }

    @Override
    public void cancelLike(TimelineItem timeline) {
        LogUtil2.debug(TAG, "cancelLike: ");
        timelinePresenter.cancelLike(timeline);
    }

    @Override
    public void onPause(Context context) {
        if (null != userProfile) {
            // Opens the shown user's run history, passing the uid under the "uid" key.
            Intent intent = new Intent(context, RunHistoryActivity.class);
            intent.putExtra("uid", userProfile.userid);
            context.startActivity(intent);
        }
    }

    @Override
    public void onStart(Context context) {
        if (null != medals) {
            // Does nothing until loadMedalCount has stored a medal list.
            MedalActivity.startWithMedals(context, targetUserId, medals);
        }
    }

    @Override
    public void onStop(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("name", "共同好友");
        // friendList comes from intersectFriends, an ArrayList, so the Serializable cast holds.
        // Before the common friends load it is null, and a null extra is sent.
        bundle.putSerializable("friends", (Serializable) friendList);
        Intent intent = new Intent(context, FriendsOfOtherActivity.class);
        intent.putExtra("bundle", bundle);
        context.startActivity(intent);
    }

    @Override
    public void onDestroy(Context context) {
        // Needs friendInfo from the relation reply. State 2 accepts a pending request, 0 and 5
        // open the add-friend form, and any other state, such as 1 or 3, does nothing.
        switch (friendInfo.contactState) {
            case 2: // 同意好友申请
                LogUtil2.debug(TAG, "同意好友申请");
                agreeFriendRequest(context);
                break;
            case 0:
            case 5: // 申请添加好友
                LogUtil2.debug(TAG, "申请添加好友");
                applyAddFriend(context);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Context context) {
        // Opens the best-record screen for targetUserId, which is still -1 before an encrypted uid
        // is resolved.
        BestRecordActivity.start(context, targetUserId);
    }

    /**
     * 同意好友申请.
     */
    private void agreeFriendRequest(Context context) {
        LogUtil2.debug(TAG, "agreeFriendApply: ");
        FriendRequest tmpBean = new FriendRequest();
        // requesterId comes from MyApplication.getSyncedAtUnused and beenRequestorId is the shown
        // user; the greeting is left empty when accepting.
        tmpBean.requesterId = (MyApplication.getSyncedAtUnused());
        tmpBean.beenRequestorId = (friendInfo.userId);
        tmpBean.greetingWords = ("");

        ContactBiz.getInstance().addFriendRequest(TAG, tmpBean, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                // A null exception is the success case. The state-2 check skips the update if a
                // ContactResult event has already moved the state to 1. The steps match
                // markAsFriend, except that the user's friend list isn't fetched again.
                if (e == null) {
                    if (null != friendInfo && friendInfo.contactState == 2) {
                        friendInfo.contactState = 1;
                        isFriend = true;
                        view.hideLoading();
                        view.showEmptyState();
                        loadNewListData2();
                    }
                }
            }
        });
    }

    /**
     * 申请加好友.
     */
    private void applyAddFriend(Context context) {
        LogUtil2.debug(TAG, "applyAddFriend: ");
        Intent intent = new Intent(context, FriendRequestActivity.class);
        // Needs userProfile, because onDestroy(Context) reaches here from the relation state
        // alone.
        intent.putExtra("intent_extra_been_requestor_id", userProfile.userid);
        // The cast stores the scene type as a short extra rather than an int, so the receiver has
        // to read it back as a short.
        intent.putExtra("intent_friend_add_scene_type", (short) 2);
        context.startActivity(intent);
    }

    /**
     * 加载 其他人 信息数据.
     */
    @Override
    public void showEmpty() {
        // A uid of -1, the default that the encrypted-uid constructor keeps, selects the lookup
        // path.
        if (targetUserId != -1) {
            loadAllData();
        }else {
            getUserInfoByEncryptedId(encryptedUserId);
        }
    }

    /**
     * 加载用户信息, 运动统计, 勋章和好友关系.
     */
    private void loadAllData() {
        // Only the encrypted-uid path reaches here with no timeline presenter. It is built now
        // because targetUserId has just become known.
        if (timelinePresenter == null) {
            timelinePresenter = new UserMomentPresenter(view, targetUserId);
        }

        // 1.用户基本信息
        loadUserInfo();
        // 2.累计运动时间, 公里数等运动信息.
        loadActivitySummary();
        // 3.勋章个数
        loadMedalCount();
        // 4.获取联系人信息
        loadFriendRelation();
    }

    /**
     * 通过密文加密后uid获取用户信息.
     */
    private void getUserInfoByEncryptedId(String encryptedUserId) {
        LogUtil2.debug(TAG, "getUserInfoByEncryptedId");
        // Mirrors loadUserInfo, but with -1L in the uid slot and the encrypted id filled in.
        QueryUserRequest request = new QueryUserRequest(-1L, encryptedUserId);
        request.setListener(new TimeoutListener<QueryUserResponse>(TAG) {
            @Override
            public void onTimeout() {

            }

            @Override
            public void onResponse(QueryUserResponse queryUserResponse) {
                if (queryUserResponse.getErrCode() == 0) {
                    // targetUserId must be set before loadAllData, because every follow-up request
                    // and the timeline presenter take it. The profile is then requested a second
                    // time, by uid.
                    targetUserId = queryUserResponse.getUserInfo().userid;
                    loadAllData();
                }
            }
        });

        unregisterEvent(request);
    }

    /**
     * 请求运动统计信息.
     */
    private void loadActivitySummary() {
        LogUtil2.debug(TAG, "getActivitySummaryInfo: ");
        ActivitySummeryRequest request = new ActivitySummeryRequest(targetUserId);
        request.setListener(new TimeoutListener<ActivitySummeryResponse>(TAG) {
            @Override
            public void onTimeout() {

            }

            @Override
            public void onResponse(ActivitySummeryResponse activitySummeryResponse) {
                if (activitySummeryResponse.getErrCode() == 0) {
                    LogUtil2.debug(TAG, "handleMessage: " + activitySummeryResponse.toJson());
                    ActivitySummery activitySummery = activitySummeryResponse.getSummery();
                    if (activitySummery != null && activitySummery.metrics != null) {
                        DecimalFormat df = new DecimalFormat("0.0");
                        // Multiplying by 1.0f keeps the fraction, so a totalDuration of 5400
                        // becomes 1.5 before formatSpeed. Likewise a totalDistance of 12500
                        // becomes 12.5 for formatDistance, while formatPace gets both raw values.
                        String totalTime = FormatUtils.formatSpeed(activitySummery.metrics.totalDuration * 1.0f/3600);
                        String total = FormatUtils.formatDistance(activitySummery.metrics.totalDistance/1000f);
                        final String avgInfo = FormatUtils.formatPace(activitySummery.metrics.totalDuration, activitySummery.metrics.totalDistance);
                        // The view receives distance, pace and time in that order, and activityNum
                        // goes to showFriendCount.
                        view.showOperationResult(total, avgInfo, totalTime);
                        view.showFriendCount(activitySummery.activityNum);
                    }
                }
            }
        });

        unregisterEvent(request);
    }

    /**
     * 请求用户信息.
     */
    private void loadUserInfo() {
        LogUtil2.debug(TAG, "getUserInfo: ");
        QueryUserRequest profileRequest = new QueryUserRequest(targetUserId, null);
        profileRequest.setListener(new QueryUserCallback(TAG));
        unregisterEvent(profileRequest);
    }

    /**
     * 获取勋章个数.
     */
    private void loadMedalCount() {
        LogUtil2.debug(TAG, "getMedalCount: ");
        MedalApi.getMedalsOfOthers2(targetUserId, new TimeoutListener<MedalStatisticResponse>(TAG) {
            @Override
            public void onTimeout() {
            }
            @Override
            public void onResponse(MedalStatisticResponse response) {
                // Logged before the errCode check, so failed replies also reach the debug log.
                LogUtil2.debug(TAG, "handleMessage: " + response.toJson());
                if (response.getErrCode() == 0) {
                    MedalStatisticInfo info = response.getStatisticInfo();
                    // Without statistic info the count shows 0 and medals keeps its previous
                    // value.
                    if (info != null) {
                        view.showLikeCount(info.total);
                        medals = info.medalList;
                    }else {
                        view.showLikeCount(0);
                    }
                }
            }
        });
    }

    /**
     * 获取联系人信息.
     */
    private void loadFriendRelation() {
        LogUtil2.debug(TAG, "getFriendRelation: ");
        // Looks the relation up by uid, with an empty first argument; the reply goes through
        // FriendRelationCallback to handleFriendInfo.
        FriendSearchRequest request = new FriendSearchRequest("", targetUserId, null);
        request.setListener(new ContactListListener(TAG, new FriendRelationCallback()));
        unregisterEvent(request);
    }

    private void markAsFriend() {
        // isFriend is set before the timeline load. The shown user's friend list is fetched so
        // common friends can be computed.
        isFriend = true;
        view.hideLoading();
        view.showEmptyState();
        getFriendsOfUser(targetUserId);
        loadNewListData2();
    }

    private void markAsNotFriend() {
        isFriend = false;
        view.showRetry();
        // Each non-friend state gets its own label and view method: 2 offers to accept, 0 and 5
        // offer to add, and 3 shows the request as sent with false rather than true. Other states
        // leave the button alone.
        switch (friendInfo.contactState) {
            case 2:
                view.setFollowStatus("同意好友申请", true);
                break;
            case 0:
            case 5:
                view.setLikeStatus("添加好友", true);
                break;
            case 3:
                view.setFavoriteStatus("已发出申请", false);
                break;
            default:
                break;
        }
        // Common friends are fetched for non-friends too.
        getFriendsOfUser(targetUserId);
    }

    @Override
    public String getClassName() {
        return TAG;
    }

    @Override
    public void loadNewListData2() {
        LogUtil2.debug(TAG, "loadNewListData: ");
        timelinePresenter.loadNewListData2();
    }

    @Override
    public void loadMoreListData2() {
        LogUtil2.debug(TAG, "loadMoreListData: ");
        timelinePresenter.loadMoreListData2();
    }

    /**
     * greenrobot EventBus calls onEvent methods by reflection, hence the unused suppression.
     */
    @SuppressWarnings("unused")
    public void onEvent(ContactResult result) {
        Log.d(TAG, "onEvent: applyFriendStatusEvent");
        // 申请好友并且成功
        if (result.userId == targetUserId && result.success) {
            switch (friendInfo.contactState) {
                case 0:
                case 5:
                    friendInfo.contactState = 3;
                    view.setFavoriteStatus("已发出申请", false);
                    break;
                case 2:
                    friendInfo.contactState = 1;
                    isFriend = true;
                    view.hideLoading();
                    view.showEmptyState();
                    loadNewListData2();
                    break;
            }
        }
    }

    /**
     * 删除好友.
     */
    @Override
    public void hideLoading() {
        Log.d(TAG, "deleteFriend: ");
        // Runs only once the profile is known and the users are friends; (byte) 2 is passed as the
        // request type.
        if (userProfile != null && isFriend) {
            AddFriendRequest request = new AddFriendRequest(userProfile.userid, (byte) 2, null);
            TimeoutListener<AddFriendResponse> deleteFriendListener = new TimeoutListener<AddFriendResponse>(TAG) {
                @Override
                public void onTimeout() {
                    showToast(R.string.toast_operation_fail_try_again);
                }
                @Override
                public void onResponse(AddFriendResponse addFriendResponse) {
                    // A non-zero errCode gives no feedback; only a timeout shows the failure
                    // toast.
                    if (addFriendResponse.getErrCode() == 0) {
                        showToastMessage("好友删除成功");
                        view.showProgress();
                        // On success, the version and the contact list version are stored in
                        // MyApplication and also passed in a FriendInfoUpdatedEvent to EventBus.getDefault().post.
                        MyApplication.setRelationFriendServerVersion(addFriendResponse.getVersion());
                        MyApplication.setPotentialFriendServerVersion(addFriendResponse.getContactListVersion());
                        EventBus.getDefault().post(new FriendInfoUpdatedEvent(addFriendResponse.getVersion(),
                                addFriendResponse.getContactListVersion()));
                    }
                }
            };
            request.setListener(deleteFriendListener);
            unregisterEvent(request);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(ContactDataWrapper wrapper) {
        LogUtil2.debug(TAG, "onEvent FriendMemoChangeEvent");
        SimpleUserInfoBean userInfoBean = wrapper.getData();
        // Only a memo set on the user this page shows redraws its header.
        if (userProfile == null || userInfoBean == null || userInfoBean.userId != userProfile.userid) {
            return;
        }

        // Stores the new memo name under the user's id before the header is redrawn.
        PreferenceUtil.putUserString(userInfoBean.userId,userInfoBean.memoName);
        String subtitle = "";
        final EnterpriseUserBean eub = userProfile.enterpriseUserBean;
        if (eub != null) {
            subtitle = eub.name + "•" + eub.department;
        }
        // The title becomes the new memo name, and icon, background and gender come from the
        // event's record. The enterprise subtitle still comes from userProfile, which is not
        // replaced here.
        view.showMoment(userInfoBean.userId,
                        userInfoBean.memoName,
                        subtitle,
                        userInfoBean.iconUrl,
                        userInfoBean.backPicUrl,
                        userInfoBean.gender);
    }

    @SuppressWarnings("unused")
    public void onEvent(UserBaseInfoBean profile) {
        LogUtil2.debug(TAG, "onEvent UserBaseInfoBean");
        // A null profile, or the profile of anyone but the user this page shows, is ignored.
        if (null != profile && userProfile != null && profile.userid == userProfile.userid) {
            // Replaces userProfile, so later actions use the updated record.
            showUserProfile(profile);
        }
    }

}
