/*
 * Lets the user view and edit their profile: avatar, nickname, gender, motto text, birthday,
 * height and weight. The rows are filled from MyApplication's stored profile in initData. They are
 * redrawn whenever a UserBaseInfoBean arrives over EventBus, which both update callbacks post
 * after a successful reply. Birthday, height and weight are chosen in bottom dialogs, written into
 * the profile bean and handed to unregisterEvent as an UpdateUserBaseInfoMessage whose
 * WeakUpdateCallback handles the progress dialog, errors and storing the returned profile. The
 * avatar goes from camera or gallery to cropping, then to FileUploadUtil, whose result reaches
 * UploadHandler and is stored in iconUrl through updateName.
 */
package cn.evvinix.run.app.setting.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.contact.ui.MyCodeActivity;
import cn.evvinix.run.customviews.ActionSheetDialog;
import cn.evvinix.run.customviews.NumberPickerView;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.customviews.datepicker.GregorianLunarCalendarView;
import cn.evvinix.run.message.UpdateUserBaseInfoMessage;
import cn.evvinix.run.message.UpdateUserBaseInfoResponseMessage;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.CameraPictureUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FileUploadUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;
import cn.evvinix.run.utils.ViewUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

public class ProfileSettingActivity extends BaseActivity {

    private static final String LOG_TAG = "ProfileSettingActivity";

    /**
     * Request codes compared against requestCode in onActivityResult to route the camera, gallery
     * and crop steps of the avatar flow.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 101;
    private static final int REQUEST_CODE_PICK_IMAGE = 100;
    private static final int REQUEST_CODE_CUT_PHOTO = 103;

    private RoundedImageView avatarView;
    private TextView nameView;
    private TextView genderView;
    private TextView myWorldView;
    private TextView ageView;
    private TextView heightView;
    private TextView bodyWeightView;

    /**
     * Created on the first avatar upload and reused afterwards; onDestroy drops its pending
     * messages and clears it.
     */
    private UploadHandler uploadHandler;
    /**
     * Set when the camera option is chosen and read when the REQUEST_CODE_TAKE_PHOTO result
     * returns, so that file can be cropped.
     */
    private String cameraPhotoPath;
    /**
     * Cropped image kept from the crop result so it can be put into avatarView once the server
     * accepts the new iconUrl.
     */
    private Bitmap avatarBitmap;

    /**
     * Shows the progress dialog, writes the kilograms into the profile bean and hands an update
     * message to unregisterEvent. WeakUpdateCallback later dismisses the dialog and, on error code
     * 0, stores the returned profile and posts it so onEvent redraws the rows.
     */
    private void updateWeight(float newWeight) {
        DialogUtil.showProgress(this);
        UserBaseInfoBean userInfo = MyApplication.getUserProfile();
        userInfo.weight = newWeight;
        UpdateUserBaseInfoMessage updateUserBaseInfoMessage = new UpdateUserBaseInfoMessage(
                userInfo);
        updateUserBaseInfoMessage.setListener(new WeakUpdateCallback("ProfileSettingActivity", this));
        unregisterEvent(updateUserBaseInfoMessage);
    }

    /**
     * Writes year-month-day without zero padding, so 1990, 3, 7 shows as 1990-3-7. If any part is
     * out of range, such as a year below 1900 or month 0, the text is left unchanged.
     */
    private void showBirthday(int year, int month, int day) {
        if (year >= 1900 && month >= 1 && month <= 12 && day >= 1 && day <= 31) {
            ageView.setText(String.format(Locale.getDefault(), "%d-%d-%d", year, month, day));
        }
    }

    private void showProfile(UserBaseInfoBean userBaseInfo) {
        MyApplication.displayAvatar(userBaseInfo.iconUrl, avatarView);
        nameView.setText(userBaseInfo.nickname);
        // A gender of 1 shows male, and any other value shows female.
        genderView.setText(userBaseInfo.gender == 1 ? getString(R.string.gender_male)
                : getString(R.string.gender_female));
        myWorldView.setText(userBaseInfo.manifesto);
        showBirthday(userBaseInfo.birthYear, userBaseInfo.birthMonth,
                userBaseInfo.birthDay);
        // A zero height or weight counts as unset and keeps the layout's text. Height is rounded
        // to whole centimetres, so 172.6 shows as 173, while weight keeps one decimal.
        if (userBaseInfo.stature != 0) {
            heightView.setText(String.format(Locale.getDefault(), "%.0f%s",
                    userBaseInfo.stature, getString(R.string.centimetre)));
        }

        if (userBaseInfo.weight != 0) {
            bodyWeightView.setText(String.format(Locale.getDefault(), "%.1f%s",
                    userBaseInfo.weight, getString(R.string.kilogram)));
        }
    }

    /**
     * If uploadFile throws, the progress dialog shown just before is dismissed and a failure toast
     * appears; otherwise UploadHandler dismisses the dialog when the result arrives.
     */
    private void uploadAvatar(String path) {
        if (uploadHandler == null) {
            uploadHandler = new UploadHandler(this);
        }
        try {
            DialogUtil.showProgress(this);
            FileUploadUtil.uploadFile(this, FileUploadUtil.imageType, path, null, uploadHandler);
        } catch (Exception e) {
            DialogUtil.dismissProgress();
            showToast(R.string.toast_file_upload_fail);
        }
    }

    /**
     * Same flow as updateWeight, using whole centimetres from the height picker.
     */
    private void updateHeight(int newHeight) {
        DialogUtil.showProgress(this);
        UserBaseInfoBean userInfo = MyApplication.getUserProfile();
        userInfo.stature = newHeight;
        UpdateUserBaseInfoMessage updateUserBaseInfoMessage = new UpdateUserBaseInfoMessage(
                userInfo);
        updateUserBaseInfoMessage.setListener(new WeakUpdateCallback("ProfileSettingActivity", this));
        unregisterEvent(updateUserBaseInfoMessage);
    }

    /**
     * Same flow as updateWeight. The month is stored 1-based as the picker returns it, which
     * matches showBirthday and the minus one in showBirthdayPicker.
     */
    private void updateBirthday(int year, int month, int day) {
        DialogUtil.showProgress(this);
        UserBaseInfoBean userInfo = MyApplication.getUserProfile();
        userInfo.birthYear = (short) year;
        userInfo.birthMonth = (byte) month;
        userInfo.birthDay = (byte) day;
        UpdateUserBaseInfoMessage updateUserBaseInfoMessage = new UpdateUserBaseInfoMessage(
                userInfo);
        updateUserBaseInfoMessage.setListener(new WeakUpdateCallback("ProfileSettingActivity", this));
        unregisterEvent(updateUserBaseInfoMessage);
    }

    /**
     * Called by UploadHandler with the upload's result string, which is stored in iconUrl. No
     * progress dialog is shown, because UploadHandler has already dismissed it. On error code 0
     * the returned profile is stored, the cropped bitmap is shown at once and the profile is
     * posted for onEvent. A nonzero code picks its message from error_update_user_info, using the
     * code as the index.
     */
    private void updateName(String newName) {
        UserBaseInfoBean userInfo = MyApplication.getUserProfile();
        userInfo.iconUrl = newName;
        UpdateUserBaseInfoMessage updateUserBaseInfoMessage = new UpdateUserBaseInfoMessage(
                userInfo);
        updateUserBaseInfoMessage
                .setListener(new TimeoutListener<UpdateUserBaseInfoResponseMessage>("ProfileSettingActivity") {
                    @Override
                    public void onTimeout() {
                        showToast(R.string.toast_operation_fail_try_again);
                    }

                    @Override
                    public void onResponse(UpdateUserBaseInfoResponseMessage msg62) {
                        LogUtil2.debug(LOG_TAG, "[UpdateUserBaseInfoResponseMessage] = " + msg62.toString());
                        if (msg62.getErrCode() == 0) {
                            MyApplication.setUserProfile(msg62.getUserInfo());
                            avatarView.setImageBitmap(avatarBitmap);
                            EventBus.getDefault().post(msg62.getUserInfo());
                        } else {
                            showToastMessage(getResources().getStringArray(R.array.error_update_user_info)[msg62
                                    .getErrCode()]);
                        }
                    }
                });
        unregisterEvent(updateUserBaseInfoMessage);
    }

    private void openGenderEditor() {
        Intent intent = new Intent(this, ChangeSexActivity.class);
        startActivity(intent);
    }

    /**
     * 显示选择头像对话框
     */
    private void chooseAvatar() {
        // Item 0 of choose_pic opens the camera and remembers the photo path, and item 1 opens the
        // gallery; any other index does nothing. Both results come back through onActivityResult.
        DialogUtil.showAlertDialog(this, R.array.choose_pic, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        cameraPhotoPath = CameraPictureUtil.takePhoto(ProfileSettingActivity.this);
                        break;
                    case 1:
                        CameraPictureUtil.pickImage(ProfileSettingActivity.this);
                        break;
                }
            }
        });
    }

    private void openNameEditor() {
        Intent intent = new Intent(this, ChangeNickNameActivity.class);
        startActivity(intent);
    }

    private void openMyCode() {
        // Reports the operation to analytics before opening the code screen.
        AnalyticsReporter.reportOp309();
        Intent intent = new Intent(this, MyCodeActivity.class);
        startActivity(intent);
    }

    private void onMyWorldClick() {
    }

    /**
     * Seeds the date wheels from the stored birthday and falls back to 1 January 1990 when any
     * part is out of range. The stored month is 1-based and Calendar's is 0-based, hence the minus
     * one.
     */
    private void showBirthdayPicker() {
        UserBaseInfoBean userInfo = MyApplication.getUserProfile();
        short year = userInfo.birthYear;
        int month = userInfo.birthMonth - 1;
        byte date = userInfo.birthDay;
        if (year < 1900 || month < 0 || month > 11 || date < 1 || date > 31) {
            year = 1990;
            month = 0;
            date = 1;
        }

        ActionSheetDialog dialog = new ActionSheetDialog(this);
        dialog.setContentView(R.layout.dialog_date_picker);

        final GregorianLunarCalendarView calendarView = (GregorianLunarCalendarView) dialog
                .findViewById(R.id.date_picker);
        assert calendarView != null;
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, date);
        calendarView.setDate(calendar);
        // Doubles the default scroll friction so the date wheels slow down sooner.
        ViewUtil.setPickerFriction(calendarView, ViewConfiguration.getScrollFriction() * 2f);
        // from here on the calendar holds today's date, the upper limit for the birthday
        calendar.setTimeInMillis(System.currentTimeMillis());

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker month is 1-based, so today's Calendar month gets plus one before
                // comparing. A date after today, such as day 16 when today is the 15th of the same
                // month and year, shows the out-of-range toast instead of updating. Both buttons
                // and both outcomes then dismiss the dialog.
                if (v.getId() == R.id.btn_confirm) {
                    NumberPickerView pickerYear = (NumberPickerView) calendarView
                            .getNumberPickerYear();
                    NumberPickerView pickerMonth = (NumberPickerView) calendarView
                            .getNumberPickerMonth();
                    NumberPickerView pickerDate = (NumberPickerView) calendarView
                            .getNumberPickerDay();
                    int year = pickerYear.getValue();
                    int month = pickerMonth.getValue();
                    int date = pickerDate.getValue();
                    int nowYear = calendar.get(Calendar.YEAR);
                    int nowMonth = calendar.get(Calendar.MONTH) + 1;
                    int nowDate = calendar.get(Calendar.DAY_OF_MONTH);

                    if (year > nowYear || (year == nowYear && month > nowMonth)
                            || (year == nowYear && month == nowMonth
                            && date > nowDate)) {
                        showToastMessage("生日超出范围");
                    } else {
                        updateBirthday(year, month, date);
                    }
                }
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(listener);

        TextView titleView = (TextView) dialog.findViewById(R.id.tv_title);
        titleView.setText(R.string.select_birthdate);
        dialog.show();
    }

    /**
     * Works in tenths of a kilogram, so a single whole-number picker gives 0.1 kg steps.
     */
    private void showWeightPicker() {
        UserBaseInfoBean userInfo = MyApplication.getUserProfile();
        // picker values are tenths of a kilogram
        int selected = (int) (userInfo.weight * 10);

        // A stored weight below 0.1 kg truncates to 0 here and counts as unset; for example, 0.05
        // times 10 is 0.5, which becomes 0.
        if (selected <= 0) {
            // With no saved weight, the picker starts at 70.0 kg when gender is 1 and 60.0 kg
            // otherwise.
            selected = userInfo.gender == 1 ? 700 : 600;
        }

        ActionSheetDialog dialog = new ActionSheetDialog(this);
        dialog.setContentView(R.layout.dialog_number_picker);

        final NumberPickerView numberPicker = (NumberPickerView) dialog
                .findViewById(R.id.number_picker);
        assert numberPicker != null;

        // Index i shows (i + 100) / 10 with one decimal, so index 0 is 10.0 and index 2400 is
        // 250.0. The 2401 labels line up with values 100 to 2500; for example, a stored 72.5 kg
        // selects value 725, labelled 72.5.
        String[] array = new String[2401];
        for (int i = 0; i < array.length; i++) {
            array[i] = String.format(Locale.getDefault(), "%.1f", (i + 100) / 10f);
        }
        numberPicker.setDisplayedValues(array);
        numberPicker.setMinValue(100);
        numberPicker.setMaxValue(2500);
        numberPicker.setValue(selected);
        numberPicker.setHintText(getString(R.string.kilogram));
        numberPicker.setFriction(ViewConfiguration.getScrollFriction() / 1.0f);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_confirm) {
                    // Converts tenths back to kilograms, so 725 becomes 72.5.
                    updateWeight(numberPicker.getValue() / 10f);
                }
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(listener);

        TextView titleView = (TextView) dialog.findViewById(R.id.tv_title);
        titleView.setText(R.string.body_weight);
        dialog.show();
    }

    /**
     * The picker holds whole centimetres, so the stored height is truncated; for example, 172.8
     * selects 172.
     */
    private void showHeightPicker() {
        UserBaseInfoBean userInfo = MyApplication.getUserProfile();
        int selected = (int) userInfo.stature;

        if (selected <= 0) {
            // With no saved height, the picker starts at 170 cm when gender is 1 and 160 cm
            // otherwise.
            selected = userInfo.gender == 1 ? 170 : 160;
        }

        ActionSheetDialog dialog = new ActionSheetDialog(this);
        dialog.setContentView(R.layout.dialog_number_picker);

        final NumberPickerView numberPicker = (NumberPickerView) dialog
                .findViewById(R.id.number_picker);
        assert numberPicker != null;

        // Index i shows i + 50, which gives 201 labels for values 50 to 250 cm.
        String[] array = new String[201];
        for (int i = 0; i < array.length; i++) {
            array[i] = (i + 50) + "";
        }
        numberPicker.setDisplayedValues(array);
        numberPicker.setMinValue(50);
        numberPicker.setMaxValue(250);
        numberPicker.setValue(selected);
        numberPicker.setHintText(getString(R.string.centimetre));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_confirm) {
                    updateHeight(numberPicker.getValue());
                }
                dialog.dismiss();
            }
        };
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
        dialog.findViewById(R.id.btn_confirm).setOnClickListener(listener);

        TextView titleView = (TextView) dialog.findViewById(R.id.tv_title);
        titleView.setText(R.string.height);
        dialog.show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_profile_setting;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        avatarView = (RoundedImageView) findViewById(R.id.iv_avatar);

        nameView = (TextView) findViewById(R.id.tv_name);
        genderView = (TextView) findViewById(R.id.tv_gender);
        myWorldView = (TextView) findViewById(R.id.tv_my_wold);
        ageView = (TextView) findViewById(R.id.tv_age);
        heightView = (TextView) findViewById(R.id.tv_height);
        bodyWeightView = (TextView) findViewById(R.id.tv_body_weight);
        for (int id : new int[]{R.id.rl_avatar, R.id.rl_gender, R.id.rl_name, R.id.rl_my_wold,
                R.id.rl_age, R.id.rl_height, R.id.rl_body_weight, R.id.rl_code}) {
            findViewById(id).setOnClickListener(this);
        }

        EventBus.getDefault().register(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("个人资料");
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        UserBaseInfoBean userBaseInfo = MyApplication.getUserProfile();
        if (userBaseInfo != null) {
            showProfile(userBaseInfo);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil2.debug(LOG_TAG, "[resultCode] = " + resultCode);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CUT_PHOTO: {
                    if (data != null) {
                        avatarBitmap = CameraPictureUtil.getBitmapFromIntent(data);
                        uploadAvatar(CameraPictureUtil.getLastImagePath());
                    }
                    break;
                }
                case REQUEST_CODE_PICK_IMAGE: {
                    // 在系统图库中选择了图片
                    if (data.getData() != null) {
                        String tempName = String.format("%s.jpg", TimeHelper.formatWithPattern(System.currentTimeMillis(), "yyyyMMdd_HHmmss"));
                        CameraPictureUtil.cropImageSafely(this, data.getData(), tempName);
                    }
                    break;
                }
                case REQUEST_CODE_TAKE_PHOTO: {
                    LogUtil2.debug(LOG_TAG, "[mCameraPicPath] = " + cameraPhotoPath);
                    // An empty path means the camera option stored no path, so nothing is cropped.
                    if (!TextUtils.isEmpty(cameraPhotoPath)) {
                        String tempName = String.format("%s.jpg", TimeHelper.formatWithPattern(System.currentTimeMillis(), "yyyyMMdd_HHmmss"));
                        CameraPictureUtil.cropImageSafely(this, Uri.fromFile(new File(cameraPhotoPath)),
                                tempName);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_avatar:
                chooseAvatar();
                break;
            case R.id.rl_gender:
                openGenderEditor();
                break;
            case R.id.rl_name:
                openNameEditor();
                break;
            case R.id.rl_my_wold:
                onMyWorldClick();
                break;
            case R.id.rl_age:
                showBirthdayPicker();
                break;
            case R.id.rl_height:
                showHeightPicker();
                break;
            case R.id.rl_body_weight:
                showWeightPicker();
                break;
            case R.id.rl_code:
                openMyCode();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (uploadHandler != null) {
            uploadHandler.removeCallbacksAndMessages(null);
            uploadHandler = null;
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers each posted UserBaseInfoBean here, including those posted by both update
     * callbacks, and the whole profile is redrawn from it.
     */
    public void onEvent(UserBaseInfoBean userBaseInfoBean) {
        LogUtil2.debug(LOG_TAG, "用户信息更新");
        showProfile(userBaseInfoBean);
    }

    /**
     * Holds the activity through a WeakReference so a slow reply does not keep a closed screen in
     * memory. On error code 0 the profile is stored and posted even if the activity is gone. The
     * progress dialog and toasts are handled only while the activity still exists.
     */
    private static final class WeakUpdateCallback extends TimeoutListener<UpdateUserBaseInfoResponseMessage> {

        private WeakReference<ProfileSettingActivity> activityRef;

        public WeakUpdateCallback(Object responseTag, ProfileSettingActivity activity) {
            super(responseTag);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onTimeout() {
            ProfileSettingActivity activity = activityRef.get();
            if (activity != null) {
                DialogUtil.dismissProgress();
                activity.showToast(R.string.toast_operation_fail_try_again);
            }
        }

        @Override
        public void onResponse(UpdateUserBaseInfoResponseMessage response) {
            ProfileSettingActivity activity = activityRef.get();
            if (activity != null) {
                DialogUtil.dismissProgress();
            }
            if (response.getErrCode() == 0) {
                MyApplication.setUserProfile(response.getUserInfo());
                EventBus.getDefault().post(response.getUserInfo());
            } else if (activity != null) {
                activity.showToastMessage(activity.getResources().getStringArray(
                        R.array.error_update_user_info)[response.getErrCode()]);
            }
        }
    }

    /**
     * Receives FileUploadUtil's result for an avatar upload. A non-null obj is the upload's result
     * string and is passed to updateName, while a null obj counts as failure and shows a toast.
     * Once the activity has been collected, messages are ignored.
     */
    private static class UploadHandler extends Handler {
        WeakReference<ProfileSettingActivity> activityRef;

        public UploadHandler(ProfileSettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ProfileSettingActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            DialogUtil.dismissProgress();
            if (msg.obj != null) {
                activity.updateName((String) msg.obj);
                return;
            }
            activity.showToast(R.string.toast_file_upload_fail);
        }
    }
}
