/*
 * Runs the enterprise application form: company, contact name, title, mobile number and an SMS
 * code. The resend button checks the phone and asks the SmsVerifyPresenter for a code; the submit
 * button sends all five trimmed fields to the presenter for verification. Results come back
 * through the ApplyCallback methods, which start a 60-second resend countdown or close the screen
 * after a successful submit. One text watcher on every input sets whether submit is enabled and
 * marks the form as edited, and after that back asks for confirmation.
 */
package cn.evvinix.run.app.enterprise.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.base.PhoneInputActivity;
import cn.evvinix.run.app.enterprise.presenter.SmsVerifyPresenter;
import cn.evvinix.run.app.enterprise.presenter.SmsVerifyPresenterImpl;
import cn.evvinix.run.app.enterprise.view.ApplyCallback;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.SimpleTextWatcher;

import java.util.Locale;

public class EnterpriseApplyActivity extends BaseActivity implements ApplyCallback {
	private EditText companyInput;
	private EditText nameInput;
	private EditText titleInput;
	private EditText phoneInput;
	private EditText codeInput;
	private TextView resendButton;
	private TextView submitButton;
	private SmsVerifyPresenter presenter;
	private boolean counting = false; // 是否正在倒计时
	/**
	 * Cleared by the first edit to any field and never set back, so from then on onBackPressed
	 * shows a confirmation dialog.
	 */
	private boolean canExit = true;

	private CountDownTimer countDownTimer;

	/**
	 * The timer is built once and reused on later calls; onDestroy cancels it and drops the
	 * reference.
	 */
	private void startCountdown() {
		if (countDownTimer == null) {
			countDownTimer = new CountDownTimer(60000, 1000) {
				public void onTick(long millisUntilFinished) {
					// Shows whole seconds left, rounded down; for example, 42500 ms left gives
					// 42500 / 1000 = 42, shown as "(42s)".
					resendButton.setText(String.format(Locale.getDefault(), "(%ds)", millisUntilFinished / 1000));
				}

				public void onFinish() {
					counting = false;
					resendButton.setEnabled(true);
					resendButton.setText(R.string.resent_auth_code);
				}
			};
		}

		if (!counting) {
			countDownTimer.start();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_enterprise_apply;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		companyInput = (EditText) findViewById(R.id.et_company);
		nameInput = (EditText) findViewById(R.id.et_name);
		titleInput = (EditText) findViewById(R.id.et_title);
		phoneInput = (EditText) findViewById(R.id.et_phone);
		codeInput = (EditText) findViewById(R.id.et_code);
		resendButton = (TextView) findViewById(R.id.btn_resent);
		submitButton = (TextView) findViewById(R.id.btn_submit);

		FormTextWatcher textWatcher = new FormTextWatcher();
		companyInput.addTextChangedListener(textWatcher);
		nameInput.addTextChangedListener(textWatcher);
		titleInput.addTextChangedListener(textWatcher);
		phoneInput.addTextChangedListener(textWatcher);
		codeInput.addTextChangedListener(textWatcher);

		resendButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);

	}

	@Override
	public void onSendCodeResult(boolean success, String message) {
		if (success) {
			showToastMessage("验证码已发送");
			// onClick already disabled the button before the request. Success keeps it disabled
			// for the countdown, and onFinish re-enables it; failure re-enables it at once so the
			// user can retry.
			resendButton.setEnabled(false);
			startCountdown();
		} else {
			resendButton.setEnabled(true);
			showToastMessage(message);
		}
	}

	@Override
	protected void initTitleBar() {
		titleBar.setTitle(R.string.enterprise_apply);
		titleBar.setLeftViewAsBack(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onSubmitResult(boolean success, String message) {
		if (success) {
			showToastMessage("提交成功, 我们会尽快与您联系");
			// Finishing is posted 200 ms later through companyInput's handler, not done at once.
			companyInput.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 200);
		} else {
			showToastMessage(message);
		}
	}

	@Override
	protected void initData() {
		presenter = new SmsVerifyPresenterImpl(this);
	}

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

	@Override
	public void onBackPressed() {
		if (canExit) {
			super.onBackPressed();
		} else {
			android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
			dialog.setTitle(R.string.tip).setMessage("确认退出申请流程？");
			dialog.setPositiveButton("确认退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Calls the superclass directly, so the canExit check is skipped and the
					// dialog does not open again.
					EnterpriseApplyActivity.super.onBackPressed();
				}
			}).setNegativeButton("继续编辑", null).create().show();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == resendButton) {
			String phone = phoneInput.getText().toString().trim();
			// The phone must be 11 characters and pass PhoneInputActivity.isValidPhone; a 10-digit
			// entry, for example, gets a toast and no request is sent.
			if (phone.length() == 11 && PhoneInputActivity.isValidPhone(phone)) {
				resendButton.setEnabled(false);
				presenter.sendSmsCode(phone);
			} else {
				showToastMessage("手机号不合法");
			}
		} else if (view == submitButton) {
			String company = companyInput.getText().toString().trim();
			String name = nameInput.getText().toString().trim();
			String title = titleInput.getText().toString().trim();
			String phone = phoneInput.getText().toString().trim();
			String code = codeInput.getText().toString().trim();

			// No checks are made here; FormTextWatcher sets whether this button is enabled.
			presenter.verifySmsCode(company, name, title, phone, code);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops ticks that would otherwise keep updating resendButton after the
		// activity is destroyed.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		super.onDestroy();
	}

	/**
	 * Checks the fields in order and disables submit at the first one that fails, so only a form
	 * that passes every check enables it.
	 */
	private class FormTextWatcher extends SimpleTextWatcher {
		@Override
		public void afterTextChanged(Editable editable) {

			canExit = false;

			String company = companyInput.getText().toString().trim(); // 公司名称 至少四个字
			String name = nameInput.getText().toString().trim(); // 姓名 最少两个字
			String title = titleInput.getText().toString().trim(); // 职务 最少两个字
			String phone = phoneInput.getText().toString().trim(); // 联系电话 手机号
			String code = codeInput.getText().toString().trim(); // 验证码

			// Thresholds: company needs at least 4 characters, name and title at least 2, the
			// phone exactly 11 and valid, the code at least 6. For example, company "ABCD" passes
			// and "ABC" fails.
			if (company.length() <= 3) {
				submitButton.setEnabled(false);
				return;
			}

			if (name.length() <= 1) {
				submitButton.setEnabled(false);
				return;
			}

			if (title.length() <= 1) {
				submitButton.setEnabled(false);
				return;
			}

			if (phone.length() != 11 || !PhoneInputActivity.isValidPhone(phone)) {
				submitButton.setEnabled(false);
				return;
			}

			if (code.length() < 6) {
				submitButton.setEnabled(false);
				return;
			}

			submitButton.setEnabled(true);
		}
	}
}
