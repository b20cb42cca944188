package cn.evvinix.run.app.setting.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.message.UpdateUserBaseInfoMessage;
import cn.evvinix.run.message.UpdateUserBaseInfoResponseMessage;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.DialogUtil;

import de.greenrobot.event.EventBus;

/**
 * Edits the nickname and sends the whole user profile in the update request.
 */
public class ChangeNickNameActivity extends BaseActivity {
	
	private EditText nickNameEditText;
	private String originalNickName;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_change_name;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		nickNameEditText = (EditText) findViewById(R.id.et_name);
		// Falls back to 16 characters when settings are unavailable. Otherwise the length limit
		// comes from the settings.
		short maxLength = 16;
		if (MyApplication.getSettings() != null){
			maxLength = MyApplication.getSettings().getUserNameLimit();
		}
		nickNameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
	}

	@Override
	protected void initTitleBar() {
		titleBar.setTitle("更改昵称");
		titleBar.setLeftViewAsBack(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_title_bar_option_text, null);
		textView.setText(R.string.operation_complete);
		titleBar.setRightCustomView(textView, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveNickName();
			}
		});
		
	}

	@Override
	protected void initData() {
		UserBaseInfoBean profile = MyApplication.getUserProfile();
		originalNickName = profile.nickname;
		nickNameEditText.setText(originalNickName);
		// A null nickname would throw from length(). The catch leaves the cursor at its default
		// position.
		try {
			nickNameEditText.setSelection(originalNickName.length());
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		
	}
	
	private void saveNickName() {
		// The input is trimmed, so a whitespace-only entry counts as empty.
		final String nickName = nickNameEditText.getText().toString().trim();
		if (!TextUtils.isEmpty(nickName)) {
			DialogUtil.showProgress(this);
			
			final UserBaseInfoBean userProfile = MyApplication.getUserProfile();
			// The profile object is changed before sending, so onTimeout must write the old name
			// back onto this same object.
			userProfile.nickname = nickName;
			UpdateUserBaseInfoMessage message = new UpdateUserBaseInfoMessage(userProfile);
			message.setListener(new TimeoutListener<UpdateUserBaseInfoResponseMessage>("ChangeNickNameActivity") {

				@Override
				public void onTimeout() {
					// Restore the nickname that was in use before the edit
					userProfile.nickname = originalNickName;
					showToast(R.string.toast_operation_fail_try_again);
				}

				@Override
				public void onResponse(UpdateUserBaseInfoResponseMessage response) {
					if (response.getErrCode() == 0) {
						MyApplication.setUserProfile(response.getUserInfo());
						
						EventBus.getDefault().post(response.getUserInfo());
						
						finish();
					} else {
						// The error code indexes R.array.error_update_user_info, so that array
						// needs an entry for every nonzero code the server can return.
						showToastMessage(getResources().getStringArray(R.array.error_update_user_info)[response.getErrCode()]);
					}
				}
			});
			unregisterEvent(message);
		}else {
			showToastMessage("昵称不能为空");
		}
		
	}

}
