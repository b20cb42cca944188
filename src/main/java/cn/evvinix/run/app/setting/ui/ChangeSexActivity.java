package cn.evvinix.run.app.setting.ui;

import android.os.Bundle;
import android.view.View;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.message.UpdateUserBaseInfoMessage;
import cn.evvinix.run.message.UpdateUserBaseInfoResponseMessage;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.DialogUtil;

import de.greenrobot.event.EventBus;

/**
 * Gender picker. A tap on either image saves at once, with no confirm step.
 */
public class ChangeSexActivity extends BaseActivity {
	
	private RoundedImageView manButton;
	private RoundedImageView womanButton;
	private byte selectedSex;
	private byte originalSex;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_change_sex;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		manButton = (RoundedImageView) findViewById(R.id.iv_sex_man);
		womanButton = (RoundedImageView) findViewById(R.id.iv_sex_woman);
		
		manButton.setOnClickListener(this);
		womanButton.setOnClickListener(this);
	}

	@Override
	protected void initTitleBar() {
		titleBar.setLeftViewAsBack(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.setTitle(getString(R.string.set_gender));
	}

	@Override
	protected void initData() {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_sex_man) {
			// The man image maps to 1. Any other click maps to 0.
			selectedSex = 1;
		}else {
			selectedSex = 0;
		}
		
		// Picking the current gender closes the screen without sending a request.
		if (selectedSex == MyApplication.getUserProfile().gender) {
			ChangeSexActivity.this.finish();
		}else {
			saveSex();
		}
		
		
	}
	
	private void saveSex() {
		final UserBaseInfoBean userProfile = MyApplication.getUserProfile();
		// Kept so that onTimeout can restore the old value on the same profile object, which is
		// changed before sending.
		originalSex = userProfile.gender;
		userProfile.gender = selectedSex;
		UpdateUserBaseInfoMessage message = new UpdateUserBaseInfoMessage(userProfile);
		message.setListener(new TimeoutListener<UpdateUserBaseInfoResponseMessage>("ChangeSexActivity") {
			
			@Override
			public void onTimeout() {
				DialogUtil.dismissProgress();
				userProfile.gender = originalSex;
				showToast(R.string.toast_operation_fail_try_again);
			}

			@Override
			public void onResponse(UpdateUserBaseInfoResponseMessage response) {
				DialogUtil.dismissProgress();
				if (response.getErrCode() == 0) {
					MyApplication.setUserProfile(response.getUserInfo());
					EventBus.getDefault().post(response.getUserInfo());
					
					ChangeSexActivity.this.finish();
				} else {
					// The error code indexes R.array.error_update_user_info, so that array needs
					// an entry for every nonzero code the server can return.
					showToastMessage(getResources().getStringArray(R.array.error_update_user_info)[response.getErrCode()]);
				}
			}
		});
		
		// Shown after the listener is set and before sending. Both onTimeout and onResponse
		// dismiss it.
		DialogUtil.showProgress(this);
		unregisterEvent(message);
	}

}
