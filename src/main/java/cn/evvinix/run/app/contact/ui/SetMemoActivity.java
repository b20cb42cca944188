/*
 * Lets the user edit one friend's memo name and save it to the server. The friend comes from the
 * "simpleuserinfobean" intent extra; an existing memo is prefilled with the cursor at its end, and
 * input is capped at the configured user name limit. Tapping Done sends the trimmed text through
 * updateMemo, which shows a progress dialog until the reply or a timeout. On success the bean and
 * the stored preference are updated and two EventBus events are posted before the screen closes;
 * otherwise it stays open for another try.
 */
package cn.evvinix.run.app.contact.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.contact.e.ContactDataWrapper;
import cn.evvinix.run.app.contact.e.FriendInfoUpdatedEvent;
import cn.evvinix.run.message.SetFriendMemoRequest;
import cn.evvinix.run.message.SetFriendMemoResponse;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;

import de.greenrobot.event.EventBus;

public class SetMemoActivity extends BaseActivity {

	private EditText memoEditText;
	private Button doneButton;
	/**
	 * Bean from the intent; its memo is overwritten in place on success, and its userId and
	 * timeline flags feed the request.
	 */
	private SimpleUserInfoBean userInfo;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_set_friend_memo;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		userInfo = (SimpleUserInfoBean) getIntent().getSerializableExtra("simpleuserinfobean");

		memoEditText = (EditText) findViewById(R.id.et_memo);
		doneButton = (Button) findViewById(R.id.btn_done);


		// A missing bean or an empty memo leaves the field blank.
		if (userInfo != null && !TextUtils.isEmpty(userInfo.memoName)) {
			memoEditText.setText(userInfo.memoName);
			memoEditText.setSelection(userInfo.memoName.length());
		}

		doneButton.setOnClickListener(this);

		// falls back to 16 characters when no settings are loaded
		short memoLimitLength = MyApplication.getSettings() != null ?MyApplication.getSettings().getUserNameLimit():16;
		memoEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(memoLimitLength)});
	}

	@Override
	protected void initTitleBar() {
		titleBar.setTitle("备注信息");
		titleBar.setLeftViewAsBack(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void initData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_done:
				// The text is trimmed, so input of only spaces is sent as an empty memo.
				updateMemo(memoEditText.getText().toString().trim());
				break;
		}
	}

	private void updateMemo(final String memo) {
		DialogUtil.showProgress(this);
		// The two timeline flags are copied from the bean, so saving a memo resends them as they
		// were.
		SetFriendMemoRequest request = new SetFriendMemoRequest(userInfo.userId, memo, userInfo.ignoreHisTimeLine, userInfo.blockHimFromTimeLine);
		request.setListener(new TimeoutListener<SetFriendMemoResponse>("SetMemoActivity") {
			@Override
			public void onTimeout() {
				// Timeouts and error replies both dismiss the dialog and keep the screen open for
				// a retry.
				DialogUtil.dismissProgress();
				showToast(R.string.toast_operation_fail_try_again);
			}

			@Override
			public void onResponse(SetFriendMemoResponse response) {
				DialogUtil.dismissProgress();
				if (response.getErrCode() == 0) {
					if(LogUtil2.isDebugEnabled()){
						LogUtil2.debug("SetMemoActivity", "change friend memo success");
						LogUtil2.debug("SetMemoActivity", "[SetFriendMemoResponse] = " + response.toString());
					}
					showToastMessage("设置成功");

					userInfo.memoName = memo;
					// The memo is also stored locally under the friend's user id.
					PreferenceUtil.putUserString(userInfo.userId, memo);
					// This event carries the uid and the new memo, while the next one carries the
					// local bean.
					EventBus.getDefault().post(new FriendInfoUpdatedEvent(userInfo.userId, memo));
					EventBus.getDefault().post(new ContactDataWrapper(userInfo));
					finish();

				} else {
					showToast(R.string.toast_operation_fail_try_again);
				}
			}
		});

		unregisterEvent(request);
	}
}
