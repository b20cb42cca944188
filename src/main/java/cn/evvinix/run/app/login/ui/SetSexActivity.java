/*
 * Lets a new user pick a gender and then saves the profile. A tap stores 1 for man or 0 for woman
 * and shows a progress dialog. If avatarPath is non-empty, the avatar is uploaded first, and
 * UploadHandler fills avatarUrl before calling updateUserInfo; otherwise updateUserInfo runs
 * straight away. updateUserInfo writes the gender, plus any non-empty nickname and avatar URL,
 * onto the profile from MyApplication, and attaches UpdateUserInfoCallback to the message. On
 * errCode 0 that callback clears the waiting flag, stores the returned profile and starts
 * MainActivity in a fresh task.
 */
package cn.evvinix.run.app.login.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.message.UpdateUserBaseInfoMessage;
import cn.evvinix.run.message.UpdateUserBaseInfoResponseMessage;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FileUploadUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;

import java.lang.ref.WeakReference;

public class SetSexActivity extends BaseActivity {

    private RoundedImageView manView;
    private RoundedImageView womanView;
    private String nickName;
    /**
     * 1 for man and 0 for woman, later narrowed to a byte for the profile.
     */
    private int gender;
    private String avatarPath;
    private String avatarUrl;
    /**
     * Created on the first upload and reused after that.
     */
    private UploadHandler uploadHandler;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_sex;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        manView = (RoundedImageView) findViewById(R.id.iv_sex_man);
        womanView = (RoundedImageView) findViewById(R.id.iv_sex_woman);

        manView.setOnClickListener(this);
        womanView.setOnClickListener(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitle(R.string.set_gender);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {

        }
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("SetSexActivity", "[nick name] = " + nickName);
            LogUtil2.debug("SetSexActivity", "[avatar path] = " + avatarPath);
        }
    }

    @Override
    public void onClick(View v) {
        // The progress dialog shown here is dismissed later, by UploadHandler, by
        // UpdateUserInfoCallback or by the upload failure branch.
        switch (v.getId()) {
            case R.id.iv_sex_man: {
                DialogUtil.showProgress(this);
                gender = 1;
                onGenderPicked();
            }
            break;
            case R.id.iv_sex_woman: {
                DialogUtil.showProgress(this);
                gender = 0;
                onGenderPicked();
            }
            break;
        }
    }

    private void onUserInfoSaved(UserBaseInfoBean userInfoBean) {
        PreferenceUtil.putBoolean(PreferenceUtil.waitingForSetNewUserInfoKey, false);
        MyApplication.setUserProfile(userInfoBean);

        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from MainActivity
        // cannot return to this setup screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void onGenderPicked() {
        LogUtil2.debug("SetSexActivity", "donePickGender ");
        if (!TextUtils.isEmpty(avatarPath)) {
            uploadAvatar(avatarPath);
        } else {
            updateUserInfo();
        }
    }


    private void uploadAvatar(String avatarPath) {
        try {
            LogUtil2.debug("SetSexActivity", "uploadAvatar ");
            if (uploadHandler == null) {
                uploadHandler = new UploadHandler(this);
            }
            FileUploadUtil.uploadFile(this, FileUploadUtil.imageType, avatarPath, null, uploadHandler);
        } catch (Exception e) {
            if (LogUtil2.isErrorEnabled()) {
                LogUtil2.error("SetSexActivity", "[upload file exception]", e);
            }
            DialogUtil.dismissProgress();
            updateUserInfo();
        }
    }

    private void updateUserInfo() {
        LogUtil2.debug("SetSexActivity", "updateUserInfo");
        UserBaseInfoBean userBaseInfoBean = MyApplication.getUserProfile();

        // Empty values keep whatever the profile already holds; only the gender is always
        // overwritten.
        if (!TextUtils.isEmpty(nickName)) {
            userBaseInfoBean.nickname = nickName;
        }

        if (!TextUtils.isEmpty(avatarUrl)) {
            userBaseInfoBean.iconUrl = avatarUrl;
        }

        userBaseInfoBean.gender = (byte) gender;

        UpdateUserBaseInfoMessage userBaseInfoMessage = new UpdateUserBaseInfoMessage(userBaseInfoBean);
        userBaseInfoMessage.setListener(new UpdateUserInfoCallback("SetSexActivity"));
        unregisterEvent(userBaseInfoMessage);
    }

    /**
     * Holds the activity weakly. If the activity is gone, the upload result is ignored once the
     * dialog has been dismissed.
     */
    private static class UploadHandler extends Handler {

        private WeakReference<SetSexActivity> activityRef;

        public UploadHandler(SetSexActivity activity) {
            activityRef = new WeakReference<SetSexActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DialogUtil.dismissProgress();
            LogUtil2.debug("SetSexActivity", "ImageUploadHandler");
            if (activityRef.get() != null) {
                // A null or empty body shows an upload-failure toast, but the profile update still
                // runs, so a failed avatar never blocks saving the gender.
                if (msg.obj != null) {
                    String avatarBody = (String) msg.obj;
                    if (LogUtil2.isDebugEnabled()) {
                        LogUtil2.debug("SetSexActivity", "[upload avatar response] = " + avatarBody);
                    }
                    if (!TextUtils.isEmpty(avatarBody)) {
                        activityRef.get().avatarUrl = avatarBody;
                        activityRef.get().updateUserInfo();
                    } else {
                        activityRef.get().showToast(R.string.toast_file_upload_fail);
                        activityRef.get().updateUserInfo();
                    }
                } else {
                    activityRef.get().showToast(R.string.toast_file_upload_fail);
                    activityRef.get().updateUserInfo();
                }
            }
        }
    }

    private final class UpdateUserInfoCallback extends TimeoutListener<UpdateUserBaseInfoResponseMessage> {

        private UpdateUserInfoCallback(Object owner) {
            super(owner);
        }

        /**
         * On timeout the user stays on this screen and can tap a gender again to retry.
         */
        @Override
        public void onTimeout() {
            DialogUtil.dismissProgress();
            showToast(R.string.toast_user_info_update_fail);
        }

        @Override
        public void onResponse(UpdateUserBaseInfoResponseMessage updateUserBaseInfoResponseMessage) {
            DialogUtil.dismissProgress();
            // A null response and a nonzero errCode are both treated as a failed update.
            if (updateUserBaseInfoResponseMessage != null && updateUserBaseInfoResponseMessage.getErrCode() == 0) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("SetSexActivity", "[UpdateUserBaseInfoResponseMessage code] = " + updateUserBaseInfoResponseMessage.getErrCode());
                    LogUtil2.debug("SetSexActivity", "[UpdateUserBaseInfoResponseMessage userinfo] = " + updateUserBaseInfoResponseMessage.getUserInfo());
                }
                onUserInfoSaved(updateUserBaseInfoResponseMessage.getUserInfo());
            } else {
                showToast(R.string.toast_user_info_update_fail);
            }
        }
    }
}
