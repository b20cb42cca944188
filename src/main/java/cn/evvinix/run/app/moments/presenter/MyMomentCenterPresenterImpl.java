/*
 * Presenter for a user's moments page. It draws the header from the app-wide profile and fetches
 * an activity summary for userId. List work goes to a UserMomentPresenter built for the same view
 * and user. loadAll is the entry point: header first, then the summary request, then the list
 * load; the summary reply is drawn only when its error code is 0 and metrics are present. Pause
 * and destroy run the base class first and then the list presenter.
 */
package cn.evvinix.run.app.moments.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.common.ui.ImageViewerActivity;
import cn.evvinix.run.app.contact.ui.MyCodeActivity;
import cn.evvinix.run.app.moments.view.MomentPublishView;
import cn.evvinix.run.app.setting.ui.ProfileSettingActivity;
import cn.evvinix.run.message.ActivitySummery;
import cn.evvinix.run.message.ActivitySummeryRequest;
import cn.evvinix.run.message.ActivitySummeryResponse;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;

import java.util.List;

/**
 * 我的新鲜事界面的Presenter实现类
 * 页面的总逻辑
 */
public class MyMomentCenterPresenterImpl extends BasePresenter<MomentPublishView> implements MyMomentCenterPresenter {
    /**
     * Handles the moment list for the user; list loading and item actions are forwarded to it.
     */
    private UserMomentPresenter listPresenter;

    public MyMomentCenterPresenterImpl(MomentPublishView view, long userId) {
        super(view);

        listPresenter = new UserMomentPresenter(view, userId);
        this.userId = userId;

    }

    /**
     * User whose activity summary is requested; it is set after listPresenter is built, and
     * listPresenter receives the id directly.
     */
    private long userId;




/*================================================================*/
/*==============================Activity操作=======================*/
/*================================================================*/

    public void refreshView() {
        view.showPublishing();
    }

    /**
     * The summary reply is asynchronous and may arrive before or after the list.
     */
    public void loadAll() {
        loadUserInfo();

        loadActivitySummary();

        listPresenter.loadData();
    }


/*================================================================*/
/*=============================End================================*/
/*================================================================*/




/*================================================================*/
/*====================================Data========================*/
/*================================================================*/

    private void loadActivitySummary() {
        LogUtil2.debug("MyMomentCenterPresenter", "getActivitySummaryInfo: ");
        ActivitySummeryRequest request = new ActivitySummeryRequest(userId);
        request.setListener(new TimeoutListener<ActivitySummeryResponse>("MyMomentCenterPresenter") {
            @Override
            public void onResponse(ActivitySummeryResponse response) {
                if (response.getErrCode() == 0) {
                    LogUtil2.debug("MyMomentCenterPresenter", "handleMessage: " + response.toJson());
                    ActivitySummery summery = response.getSummery();
                    if (summery != null && summery.metrics != null) {
                        // Duration is divided by 3600 and distance by 1000 before formatting,
                        // while formatPace gets the raw totals. For example, 5400 and 10000 give
                        // 1.5 and 10.0; the float multiply keeps 5400 / 3600 from becoming 1.
                        String pace = FormatUtils.formatSpeed(summery.metrics.totalDuration * 1.0f / 3600.0f);
                        String distance = FormatUtils.formatDistance(summery.metrics.totalDistance / 1000f);
                        String speed = FormatUtils.formatPace(summery.metrics.totalDuration, summery.metrics.totalDistance);

                        // The view receives distance first, then the formatPace result, then the
                        // formatSpeed result.
                        view.showPublishError(distance, speed, pace);
                    }
                }
            }

            // A timeout leaves the summary unshown with no message, as does a non-zero error code
            // or missing metrics.
            @Override
            public void onTimeout() {
            }
        });

        unregisterEvent(request);
    }

    private void loadUserInfo() {
        LogUtil2.debug("MyMomentCenterPresenter", "getUserInfo: ");
        // The header uses MyApplication's profile, not the userId this presenter was built with.
        UserBaseInfoBean ubb = MyApplication.getUserProfile();
        view.showPublished(ubb.userid, ubb.nickname, ubb.iconUrl, ubb.timelineBackUrl, ubb.gender);

    }


/*================================================================*/
/*=============================End================================*/
/*================================================================*/





    public void showAvatar(Activity activity, final ImageView headIv) {
        // Does nothing when no app profile is set.
        UserBaseInfoBean user = MyApplication.getUserProfile();
        if (user != null) {
            ImageViewerActivity.open(activity, headIv, user.iconUrl);
        }
    }

    public void openMyCode(Context context) {
        Intent intent = new Intent(context, MyCodeActivity.class);
        // The whole profile object is passed as the "user" extra.
        intent.putExtra("user", MyApplication.getUserProfile());
        context.startActivity(intent);
    }

    public void openProfileSetting(Context context) {
        context.startActivity(new Intent(context, ProfileSettingActivity.class));
    }


    @Override
    public void onPause2() {
        super.onPause2();
        listPresenter.onPause2();
    }

    @Override
    public void onDestroy2() {
        super.onDestroy2();

        listPresenter.onDestroy2();
    }

    @Override
    public String getClassName() {
        return "MyMomentCenterPresenter";
    }

    @Override
    public void loadNewListData2() {
        LogUtil2.debug("MyMomentCenterPresenter", "loadNewListData: ");

        listPresenter.loadNewListData2();
    }

    @Override
    public void loadMoreListData2() {
        LogUtil2.debug("MyMomentCenterPresenter", "loadMoreListData: ");

        listPresenter.loadMoreListData2();
    }

    @Override
    public void postComment(Context context, TimelineItem moment, String hint) {
        LogUtil2.debug("MyMomentCenterPresenter", "postComment: ");
        listPresenter.postComment(context, moment, hint);
    }

    @Override
    public void showAllEmotions(Context context, List<LiveMessageBean> emotions) {
        LogUtil2.debug("MyMomentCenterPresenter", "showAllEmotions: ");
        listPresenter.showAllEmotions(context, emotions);
    }

    @Override
    public void like(TimelineItem moment) {
        LogUtil2.debug("MyMomentCenterPresenter", "like: ");
        listPresenter.like(moment);
    }

    @Override
    public void cancelLike(TimelineItem moment) {
        LogUtil2.debug("MyMomentCenterPresenter", "cancelLike: ");
        listPresenter.cancelLike(moment);
    }

    @Override
    public void deleteItem(TimelineItem moment) {
        LogUtil2.debug("MyMomentCenterPresenter", "deleteItem: ");
        listPresenter.deleteItem(moment);
    }
}
