/*
 * Collects the user's avatar, nickname and gender on a profile-completion screen and hands them to
 * a ProfileEditContract presenter. initViews binds the widgets and wires listeners, and initData
 * later fills them from MyApplication.getUserProfile(), so the views must be bound first. Every
 * edit, gender change or new avatar calls updateSubmitButton to enable or disable submission. An
 * avatar is chosen from a dialog, comes back through onActivityResult to be cropped and shown, and
 * on submit the presenter's onProfileUpdated opens SetUserAddedInfoActivity.
 */
package cn.evvinix.run.app.login.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.login.presenter.ProfileEditContract;
import cn.evvinix.run.app.login.presenter.ProfileEditPresenter;
import cn.evvinix.run.app.login.view.ProfileEditView;
import cn.evvinix.run.app.setting.ui.SetUserAddedInfoActivity;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.utils.CameraPictureUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.ViewUtil;

import java.io.File;

/**
 * 完善用户信息页面
 */
public class SetUserInfoActivity extends BaseActivity implements ProfileEditView {

  private ProfileEditContract presenter;

  /**
   * -1 means no gender chosen yet; the listeners and prefill map 1 to the male button and 0 to the
   * female one.
   */
  private byte gender = -1;
  /**
   * Holds the cropped image only after a result with request code 103; it stays null while the
   * avatar comes from the stored profile URL.
   */
  private Bitmap avatarBitmap;
  private String photoPath;//拍摄的照片路径

  private RoundedImageView avatar;
  private EditText nickName;
  private RadioGroup genderGroup;
  private Button beginButton;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_set_user_info;
  }

  @Override
  protected void initViews(Bundle savedInstanceState) {
    avatar = (RoundedImageView) findViewById(R.id.iv_avatar);
    nickName = (EditText) findViewById(R.id.et_nick_name);
    genderGroup = (RadioGroup) findViewById(R.id.rg_gender_selector);
    beginButton = (Button) findViewById(R.id.btn_begin_to_use);

    // When no settings are loaded the nickname falls back to a 16-character limit, enforced by the
    // LengthFilter below.
    short nameLimit = MyApplication.getSettings() != null?
            MyApplication.getSettings().getUserNameLimit() : 16;

    ViewUtil.enableTouchDim(avatar);
    nickName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(nameLimit)});
    nickName.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        updateSubmitButton();
      }
    });

    genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any checked id other than the male button is stored as 0.
        SetUserInfoActivity.this.gender = (checkedId == R.id.rb_gender_male) ? (byte) 1 : (byte) 0;
        updateSubmitButton();
      }
    });

    avatar.setOnClickListener(this);
    beginButton.setOnClickListener(this);
  }

  @Override
  public void showToast(String toast) {
    showToastMessage(toast);
  }

  @Override
  protected void initTitleBar() {
    titleBar.setTitle(R.string.set_user_info);
  }

  @Override
  protected void initData() {
    presenter = new ProfileEditPresenter(this, "SetUserInfoActivity");

    UserBaseInfoBean info = MyApplication.getUserProfile();
    if (info != null) {
      // A stored nickname equal to this fixed literal is not copied into the field, so the user
      // has to type their own.
      if (!"\u963f\u7518\u8dd1\u8005".equals(info.nickname)) {
        nickName.setText(info.nickname);
      }
      if (MyApplication.isImageUrlValid(info.iconUrl)) {
        MyApplication.displayWithDefaults(info.iconUrl, avatar);
      }

      if (info.gender != -1) {
        int id = info.gender == 1 ? R.id.rb_gender_male : R.id.rb_gender_female;
        genderGroup.check(id);
      } else {
        genderGroup.clearCheck();
      }
      // Called explicitly because the prefill steps may not fire any listener, for example when
      // the nickname is skipped.
      updateSubmitButton();
    }

    // The flag is written as true each time initData runs.
    PreferenceUtil.putBoolean(PreferenceUtil.waitingForSetNewUserInfoKey, true);
  }

  @Override
  public void onProfileUpdated() {
    startActivity(new Intent(this, SetUserAddedInfoActivity.class));
  }

  /**
   * Paired with refreshData, which dismisses the progress dialog shown here.
   */
  @Override
  public void onRetry() {
    DialogUtil.showProgress(this);
  }

  @Override
  protected LifecycleListener getPresenter() {
    return presenter;
  }

  @Override
  public void refreshData() {
    DialogUtil.dismissProgress();
  }

  //需要头像、昵称并选择性别才可点击提交
  private void updateSubmitButton() {
    //如果未设置头像且之前没有设置过头像
    boolean enable = !((avatarBitmap == null && MyApplication.getUserProfile() == null) ||
        nickName.getText().length() <= 0 ||
        gender == -1);
    // Example: with no cropped bitmap but a stored profile, nickname "a" and gender 1, enable is
    // true; any empty nickname or gender -1 disables it.
    beginButton.setEnabled(enable);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled or failed results are ignored, so the previous avatar and button state remain.
    if (resultCode != RESULT_OK) return;
    switch (requestCode) {
      // Request code 100 returns a content Uri in the intent; it is cropped into a file named by
      // the current time in milliseconds.
      case 100:
        if (data.getData() != null) {
          CameraPictureUtil.cropImageSafely(this, data.getData(), System.currentTimeMillis() + ".jpg");
        }
        break;
      case 101:
        // Request code 101 carries no usable data, so the file path saved by showPhotoDialog is
        // cropped instead.
        if (!TextUtils.isEmpty(photoPath)) {
          CameraPictureUtil.cropImageSafely(this, Uri.fromFile(new File(photoPath)), System.currentTimeMillis() + ".jpg");
        }
        break;
      case 103:
        // Request code 103 delivers the cropped bitmap, which is shown and then rechecked for
        // submission.
        avatarBitmap = CameraPictureUtil.getBitmapFromIntent(data);
        avatar.setImageBitmap(avatarBitmap);
        updateSubmitButton();
        break;
      default:
        break;
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_avatar:
        showPhotoDialog();
        break;
      case R.id.btn_begin_to_use:
        // The icon path comes from CameraPictureUtil's last image, not from avatarBitmap.
        String iconPath = CameraPictureUtil.getLastImagePath();
        String nick = nickName.getText().toString();
        byte g = gender;
        presenter.updateProfile(iconPath, nick, g);
        break;
    }
  }

  private void showPhotoDialog() {
    DialogUtil.showAlertDialog(this, R.array.choose_pic, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case 0:
            // The returned path is kept so the camera result, request code 101, can locate the
            // photo to crop.
            photoPath = CameraPictureUtil.takePhoto(SetUserInfoActivity.this);
            break;
          case 1:
            CameraPictureUtil.pickImage(SetUserInfoActivity.this);
            break;
        }
      }
    });
  }
}
