/*
 * First step of password recovery: the user picks ID card or passport, enters the card number, and
 * both are sent in an EnterpriseGetRetrievePasswordWayRequest. The response lists which recovery
 * ways exist, and the screen routes on them: with both ways ChooseFindPwdWayActivity opens, and
 * with a single way FindPwdCaptchaActivity opens directly. Server errors, an empty number and
 * timeouts show in a label that fades out after a few seconds.
 */
package cn.evvinix.run.app.enterprise.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.message.EnterpriseGetRetrievePasswordWayRequest;
import cn.evvinix.run.message.EnterpriseGetRetrievePasswordWayResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LoadingProxy;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.ViewUtil;

public class FindPwdActivity extends BaseActivity {
	private EditText cardNoInput;
	private TextView cardTypeButton;
	private TextView nextButton;
	private TextView errorView;
	private String cardNumber;
	/**
	 * Starts at 1, the ID card choice. The card type dialog sets it to 1 for the first list item
	 * and 0 for any other.
	 */
	private int cardType = 1;

	public static void start(Context context) {
		Intent intent = new Intent(context, FindPwdActivity.class);
		context.startActivity(intent);
	}

	private void showCardTypeDialog() {
		DialogUtil.showListDialogFromResources(
				this, R.string.choose_card_type, R.array.card_types,
				new DialogUtil.OnActionClickListener() {
					@Override
					public void onActionClick(View view, int position) {
						// Position 0 is taken as ID card and any other position as passport, so
						// the hint and the button label switch along with the type code.
						if (position == 0) {
							cardType = 1;
							cardNoInput.setHint(R.string.hint_input_idno);
							cardTypeButton.setText(R.string.idcard);
						} else {
							cardType = 0;
							cardNoInput.setHint(R.string.hint_input_passport);
							cardTypeButton.setText(R.string.passport);
						}
					}
				});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_find_pwd;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		cardNoInput = (EditText) findViewById(R.id.et_card_number);
		cardTypeButton = (TextView) findViewById(R.id.btn_card_type);
		nextButton = (TextView) findViewById(R.id.btn_next);
		errorView = (TextView) findViewById(R.id.tv_error);

		ViewUtil.setClickListener(cardTypeButton, this);
		ViewUtil.setClickListener(nextButton, this);
	}

	public void showError(String msg) {
		errorView.setVisibility(View.VISIBLE);
		errorView.setText(msg);
		// Resetting alpha to 1 undoes an earlier fade; the label then stays for 2000 ms, fades
		// over 1000 ms and is set GONE.
		errorView.setAlpha(1);
		errorView.animate().alpha(0).setStartDelay(2000).setDuration(1000).withEndAction(new Runnable() {
			@Override
			public void run() {
				errorView.setVisibility(View.GONE);
			}
		}).start();
	}

	@Override
	protected void initTitleBar() {
		titleBar.setTitle("找回密码");
		titleBar.setLeftViewAsBack(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	protected void initData() {

	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_card_type) {
			showCardTypeDialog();
		} else if(view.getId() == R.id.btn_next) {
			cardNumber = cardNoInput.getText().toString().trim();
			// Only emptiness is checked, after trimming; for example, "   " becomes "" and no
			// request is sent.
			if (TextUtils.isEmpty(cardNumber)) {
				showError("证件号不能为空");
				return;
			}
			// cardType is narrowed to short for the request; the dialog only ever sets it to 0 or
			// 1.
			EnterpriseGetRetrievePasswordWayRequest request = new EnterpriseGetRetrievePasswordWayRequest(
					cardNumber,
					(short) cardType
			);
			LoadingProxy proxy = LoadingProxy.create(request, new TimeoutListener<EnterpriseGetRetrievePasswordWayResponse>("FindPwdActivity") {
				@Override
				public void onResponse(EnterpriseGetRetrievePasswordWayResponse response) {
					LogUtil2.debug("FindPwdActivity", "EnterpriseGetRetrievePasswordWayResponse: " + response.toJson());
					// An errCode of 0 is treated as success; any other code shows the server's
					// error message.
					if (response.getErrCode() == 0) {
						// With both ways the chooser opens; with one, the captcha screen opens
						// directly for it.
						if(!TextUtils.isEmpty(response.getEmailWay())) {
							if (!TextUtils.isEmpty(response.getMobileWay())) {
								ChooseFindPwdWayActivity.start(FindPwdActivity.this, response.getMobileWay(), response.getEmailWay(), cardNumber, cardType);
							} else {
								FindPwdCaptchaActivity.start(FindPwdActivity.this, null, response.getEmailWay(), cardNumber, cardType);
							}
						} else {
							// Only mobile
							if (!TextUtils.isEmpty(response.getMobileWay())) {
								// The email way is empty in this branch and is passed as is; if
								// the mobile way is also empty, no screen opens and no error is
								// shown.
								FindPwdCaptchaActivity.start(
										FindPwdActivity.this,
										response.getMobileWay(),
										response.getEmailWay(),
										cardNumber,
										cardType);
							}
						}
					} else {
						showError(response.getErrorMsg());
					}
				}

				@Override
				public void onTimeout() {
					LogUtil2.debug("FindPwdActivity", "EnterpriseGetRetrievePasswordWayResponse: error");
					showError("网络异常，请重试");
				}
			});

			// The proxy is set as the request's listener before show is called on currentActivity,
			// a field inherited from BaseActivity.
			request.setListener(proxy);
			proxy.show(currentActivity);
		}
	}
}
