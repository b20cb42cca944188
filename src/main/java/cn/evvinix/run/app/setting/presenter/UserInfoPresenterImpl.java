/*
 * Presenter that shows the cached user profile and submits edits to it. submitUserInfo writes the
 * new values into the bean from MyApplication and wraps it in an update message. It gives the
 * message a callback that holds the presenter only weakly, then passes the message to
 * unregisterEvent and calls onRetry on the view. On a zero error code the callback stores the
 * returned profile, posts it on EventBus and confirms the save. On any other result or on timeout
 * it refreshes the view and shows a message. The lifecycle hooks do nothing.
 */
package cn.evvinix.run.app.setting.presenter;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.setting.view.UserInfoView;
import cn.evvinix.run.message.UpdateUserBaseInfoMessage;
import cn.evvinix.run.message.UpdateUserBaseInfoResponseMessage;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;

import java.lang.ref.WeakReference;

public class UserInfoPresenterImpl extends BasePresenter<UserInfoView> implements UserInfoPresenter {

    private final static String TAG = UserInfoPresenterImpl.class.getSimpleName();

    private String userId;

    public UserInfoPresenterImpl(UserInfoView userInfoView, String userId) {
        super(userInfoView);
        this.userId = userId;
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
        // Returns the user id, which is also the tag given to each update callback.
        return userId;
    }

    @Override
    public void saveUserInfo() {
        // Despite its name, this only reads the cached profile and passes its fields to the view.
        // It sends nothing.
        UserBaseInfoBean userInfo = MyApplication.getUserProfile();
        view.showUserInfo(userInfo.gender, userInfo.stature, userInfo.weight, userInfo.birthYear, userInfo.birthMonth, userInfo.birthDay);
    }

    private static class UpdateUserInfoCallback extends TimeoutListener<UpdateUserBaseInfoResponseMessage> {

        /**
         * The weak reference lets the presenter and its view be collected while a request is
         * pending, so every use checks for null first.
         */
        private WeakReference<UserInfoPresenterImpl> presenterRef;

        private UpdateUserInfoCallback(Object tag, UserInfoPresenterImpl presenter) {
            super(tag);
            this.presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onTimeout() {
            final UserInfoPresenterImpl presenter = presenterRef.get();
            if (presenter != null) {
                UserInfoView view = presenter.getModel();
                view.refreshData();
                view.showMessage(MyApplication.getInstance().getString(R.string.toast_operation_fail_try_again));
            }
        }

        @Override
        public void onResponse(UpdateUserBaseInfoResponseMessage msg) {
            // The progress dialog is closed before the result is checked, so it goes away on
            // success and on failure alike.
            DialogUtil.dismissProgress();
            // A null message is treated the same as a non-zero error code.
            if (msg != null && msg.getErrCode() == 0) {
                final UserBaseInfoBean userInfo = msg.getUserInfo();
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "[UpdateUserBaseInfoResponseMessage userinfo] = " + userInfo);
                }
                // The returned profile replaces the cached one and is then posted, so EventBus
                // subscribers receive the server's copy.
                MyApplication.setUserProfile(userInfo);
                EventBus.getDefault().post(userInfo);
                if (presenterRef.get() != null) {
                    UserInfoView userInfoView = presenterRef.get().getModel();
                    userInfoView.refreshData();
                    userInfoView.showSaveSuccess();
                }
            } else if (presenterRef.get() != null) {
                UserInfoView userInfoView = presenterRef.get().getModel();
                userInfoView.refreshData();
                String errorMsg;
                // -1 stands for "no response" and falls through to the generic failure text.
                short requestError = -1;

                if (msg != null) {
                    requestError = msg.getErrCode();
                }

                // Code 1 shows a not-logged-in text and code 3 an invalid-nickname-characters
                // text. Any other code, including -1, shows the generic try-again string.
                if (requestError == 1) {
                    errorMsg = "用户未登录";
                } else if (requestError == 3) {
                    errorMsg = "昵称有非法字符";
                } else {
                    errorMsg = MyApplication.getInstance().getString(R.string.toast_operation_fail_try_again);
                }
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "[UpdateUserBaseInfoResponseMessage code] = " + requestError);
                }
                userInfoView.showMessage(errorMsg);
            }
        }
    }

    @Override
    public void submitUserInfo(float height, float weight, int year, int month, int day) {
        LogUtil2.debug(TAG, "submitAddedUserInfo");
        UserBaseInfoBean userBaseInfoBean = MyApplication.getUserProfile();
        userBaseInfoBean.stature = height;
        userBaseInfoBean.weight = weight;
        // The casts narrow the values, so out-of-range input wraps: a month of 200 cast to byte
        // becomes -56.
        userBaseInfoBean.birthYear = (short) year;
        userBaseInfoBean.birthMonth = (byte) month;
        userBaseInfoBean.birthDay = (byte) day;

        UpdateUserBaseInfoMessage updateReq = new UpdateUserBaseInfoMessage(userBaseInfoBean);
        // The callback is tagged with userId and keeps only a weak link back to this presenter.
        updateReq.setListener(new UpdateUserInfoCallback(userId, this));
        unregisterEvent(updateReq);
        getModel().onRetry();
    }
}
