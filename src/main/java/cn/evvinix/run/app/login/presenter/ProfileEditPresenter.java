/*
 * Applies a profile edit in two steps: it stores the nickname and gender, uploads a new avatar
 * image first when a path is given, then builds an UpdateUserBaseInfoMessage from the profile
 * returned by MyApplication.getUserProfile(). The upload result arrives on UploadHandler. Whether
 * the upload succeeds or fails, UploadHandler goes on to updateUserInfo, so nickname and gender
 * are submitted either way. UpdateInfoCallback handles the server reply. On error code 0 it stores
 * the returned profile app-wide and notifies the view; on a nonzero code, a null reply or a
 * timeout it refreshes the view and shows the upload-failure toast. Both inner classes hold the
 * presenter weakly and skip view work once it has been collected.
 */
package cn.evvinix.run.app.login.presenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.login.view.ProfileEditView;
import cn.evvinix.run.message.UpdateUserBaseInfoMessage;
import cn.evvinix.run.message.UpdateUserBaseInfoResponseMessage;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.FileUploadUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;

import java.lang.ref.WeakReference;

/**
 *	业务逻辑
 */
public class ProfileEditPresenter extends BasePresenter<ProfileEditView> implements ProfileEditContract {

    private static final String TAG = ProfileEditPresenter.class.getSimpleName();
    /**
     * Set once in the constructor; also used as the update callback's tag and returned by
     * getClassName.
     */
    private String userId;
    /**
     * Stays null until an upload returns a non-empty URL. Only then does it override iconUrl. It
     * is never reset, so a later update without an image sends the last uploaded URL again.
     */
    private String avatarUrl = null;
    /**
     * Created lazily on the first upload and reused for later ones.
     */
    private UploadHandler uploadHandler;
    /**
     * Saved by updateProfile and read by updateUserInfo, possibly later, after an asynchronous
     * upload finishes.
     */
    private byte gender;
    private String nickname;

    public ProfileEditPresenter(ProfileEditView view, String userId) {
        super(view);
        this.userId = userId;
    }

    /**
     * Static so the static inner callbacks can call it with a view taken from their weak
     * reference.
     */
    private static void showUploadError(ProfileEditView profileEditView) {
        profileEditView.showToast(MyApplication.getInstance().getString(R.string.toast_file_upload_fail));
    }

    private void uploadAvatar(String imagePath) {
        try {
            LogUtil2.debug(TAG, "uploadAvatar ");
            if (uploadHandler == null) {
                uploadHandler = new UploadHandler(this);
            }
            // The outcome comes back through UploadHandler.handleMessage, which expects msg.obj to
            // hold the uploaded URL as a String.
            FileUploadUtil.uploadFile(MyApplication.getInstance(), FileUploadUtil.imageType, imagePath, null, uploadHandler);
        } catch (Exception e) {
            if (LogUtil2.isErrorEnabled())
                LogUtil2.error(TAG, "[upload file exception]", e);
            // If the upload cannot even start, the view is refreshed and the profile is still
            // submitted, without a new avatar.
            getModel().refreshData();
            updateUserInfo();
        }
    }

    /**
     * Writes nickname, gender and, if an upload produced one, avatarUrl onto the bean from
     * MyApplication.getUserProfile(). It then wraps that bean in an update message whose reply
     * goes to UpdateInfoCallback.
     */
    private void updateUserInfo() {
        LogUtil2.debug(TAG, "updateUserInfo");
        UserBaseInfoBean userBaseInfoBean = MyApplication.getUserProfile();
        if (avatarUrl != null) {
            userBaseInfoBean.iconUrl = avatarUrl;
        }
        userBaseInfoBean.nickname = nickname;
        userBaseInfoBean.gender = gender;

        UpdateUserBaseInfoMessage updateMessage = new UpdateUserBaseInfoMessage(userBaseInfoBean);
        updateMessage.setListener(new UpdateInfoCallback(userId, this));
        unregisterEvent(updateMessage);
    }

    @Override
    public void onCreate2(Bundle arguments) {

    }

    @Override
    public void updateProfile(String imagePath, String nickName, byte gender) {
        this.nickname = nickName;
        this.gender = gender;
        if (!TextUtils.isEmpty(imagePath)) {
            uploadAvatar(imagePath);
        } else {
            updateUserInfo();
        }
        getModel().onRetry();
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
        // Returns the user id passed to the constructor, not a class name.
        return userId;
    }

    /**
     * Receives the file-upload result on the handler's thread and chains into the profile update.
     */
    private static class UploadHandler extends Handler {
        private WeakReference<ProfileEditPresenter> presenterRef;

        public UploadHandler(ProfileEditPresenter profileEditPresenter) {
            presenterRef = new WeakReference<ProfileEditPresenter>(profileEditPresenter);
        }

        @Override
        public void handleMessage(Message msg) {
            // Dismissed before the presenter check, so the progress dialog closes even if the
            // presenter is gone.
            DialogUtil.dismissProgress();
            LogUtil2.debug(TAG, "ImageUploadHandler");
            ProfileEditPresenter presenter=presenterRef.get();
            if(presenter!=null) {
                // Three outcomes. A non-empty URL is stored and then submitted. A null or empty
                // result shows the failure toast and still submits nickname and gender with the
                // previous avatar.
                if (msg.obj != null) {
                    String avatar = (String) msg.obj;
                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.debug(TAG, "[upload avatar response] = " + avatar);
                    }
                    if (!TextUtils.isEmpty(avatar)) {
                        presenter.avatarUrl = avatar;
                        presenter.updateUserInfo();
                    } else {
                        presenter.showToast(R.string.toast_file_upload_fail);
                        presenter.updateUserInfo();
                    }
                } else {
                    presenter.showToast(R.string.toast_file_upload_fail);
                    presenter.updateUserInfo();
                }
            }
        }
    }

    /**
     * Reply listener for the profile update, tagged with the user id.
     */
    private static class UpdateInfoCallback extends TimeoutListener<UpdateUserBaseInfoResponseMessage> {
        private WeakReference<ProfileEditPresenter> presenterRef;
        private UpdateInfoCallback(Object tag, ProfileEditPresenter profileEditPresenter) {
            super(tag);
            this.presenterRef = new WeakReference<ProfileEditPresenter>(profileEditPresenter);
        }

        @Override
        public void onTimeout() {
            ProfileEditPresenter presenter=presenterRef.get();
            if(presenter!=null) {
                // getModel() returns the view here, cast to ProfileEditView.
                ProfileEditView profileEditView = (ProfileEditView) presenter.getModel();
                profileEditView.refreshData();
                showUploadError(profileEditView);
            }
        }

        @Override
        public void onResponse(UpdateUserBaseInfoResponseMessage updateuserbaseinforesponsemessage) {
            DialogUtil.dismissProgress();
            // Success requires a non-null reply with error code 0. Anything else falls to the
            // else-branch.
            if (updateuserbaseinforesponsemessage != null && updateuserbaseinforesponsemessage.getErrCode() == 0) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "[UpdateUserBaseInfoResponseMessage code] = " + (int) updateuserbaseinforesponsemessage.getErrCode());
                    LogUtil2.debug(TAG, "[UpdateUserBaseInfoResponseMessage userinfo] = " + updateuserbaseinforesponsemessage.getUserInfo());
                }
                // Clears the pending new-user-info flag so it is no longer marked as waiting.
                PreferenceUtil.putBoolean(PreferenceUtil.waitingForSetNewUserInfoKey, false);
                // The returned profile is stored app-wide even when the presenter has already been
                // collected.
                MyApplication.setUserProfile(updateuserbaseinforesponsemessage.getUserInfo());
                if(presenterRef.get()!=null) {
                    ProfileEditView profileEditView = (ProfileEditView) presenterRef.get().getModel();
                    profileEditView.refreshData();
                    profileEditView.onProfileUpdated();
                }
            } else if(presenterRef.get()!=null) {
                ProfileEditView profileEditView = (ProfileEditView) presenterRef.get().getModel();
                profileEditView.refreshData();
                showUploadError(profileEditView);
            }
        }
    }
}
