/*
 * Collects a new password and its confirmation and hands both, trimmed, to a ChangePwdPresenter
 * together with the card type and number from the launching intent. The presenter is built with
 * this activity as its ChangePwdCallback, so its outcome arrives in onResult. The firstChange flag
 * decides what success does: on a first change the user bean is posted on the default EventBus and
 * the screen closes; otherwise a success dialog opens, and dismissing it returns to
 * EnterpriseAuthActivity. Failures show the message in an error label that fades out.
 */
package cn.evvinix.run.app.enterprise.ui;

import de.greenrobot.event.EventBus;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.enterprise.presenter.AuthContract;
import cn.evvinix.run.app.enterprise.presenter.ChangePwdPresenter;
import cn.evvinix.run.app.enterprise.presenter.ChangePwdPresenterImpl;
import cn.evvinix.run.app.enterprise.view.ChangePwdCallback;
import cn.evvinix.run.utils.ViewUtil;

public class ChangePwdActivity extends BaseActivity implements ChangePwdCallback {
	EditText pwdInput;
	EditText confirmInput;
	TextView submitButton;
	TextView errorView;
	TextView tipsView;
	ChangePwdPresenter presenter;
	private int cardType;
	private String cardNo;
	/**
	 * Arrives through the intent as a Serializable and is posted unchanged on the EventBus after a
	 * successful first change; EnterpriseAuthActivity.onEvent handles this type.
	 */
	private AuthContract.AuthResultCallback userBean;
	private boolean firstChange;

	/**
	 * The extra keys must match the ones initData reads, where card_type defaults to 0 and
	 * first_change to false when absent.
	 */
	public static void start(Context context, int cardType, String cardNo, AuthContract.AuthResultCallback result, boolean firstChange) {
		Intent intent = new Intent(context, ChangePwdActivity.class);
		intent.putExtra("card_type", cardType);
		intent.putExtra("card_no", cardNo);
		intent.putExtra("bean", result);
		intent.putExtra("first_change", firstChange);
		context.startActivity(intent);
	}

	private void showSuccessDialog(String msg) {
		View view = LayoutInflater.from(this).inflate(R.layout.succeed, null);
		TextView tvMsg = (TextView) view.findViewById(R.id.tv_msg);
		tvMsg.setText(msg);

		DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!firstChange) {
					Intent intent = new Intent(ChangePwdActivity.this, EnterpriseAuthActivity.class);
					// If an EnterpriseAuthActivity is already in the task, CLEAR_TOP closes the
					// activities above it, this one included.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					finish();
				}
			}
		};

		new android.support.v7.app.AlertDialog.Builder(this)
				.setView(view)
				.setOnDismissListener(listener)
				.create()
				.show();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_change_pwd;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		pwdInput = (EditText) findViewById(R.id.et_pwd);
		confirmInput = (EditText) findViewById(R.id.et_confirm_pwd);
		submitButton = (TextView) findViewById(R.id.btn_ok);
		errorView = (TextView) findViewById(R.id.tv_error);
		tipsView = (TextView) findViewById(R.id.tv_tips);

		ViewUtil.setClickListener(submitButton, this);
	}

	@Override
	public void onResult(boolean success, String message) {
		if (success) {
			if (firstChange) {
				EventBus.getDefault().post(userBean);
				finish();
			} else {
				showSuccessDialog("重置成功");
			}
		} else {
			errorView.setVisibility(View.VISIBLE);
			errorView.setText(message);
			// Alpha is reset to 1 because an earlier fade left the label at 0; it then stays fully
			// visible for 2000 ms, fades over 1000 ms and is set GONE.
			errorView.setAlpha(1);
			errorView.animate().alpha(0).setStartDelay(2000).setDuration(1000).withEndAction(new Runnable() {
				@Override
				public void run() {
					errorView.setVisibility(View.GONE);
				}
			}).start();
		}
	}

	@Override
	protected void initTitleBar() {
		titleBar.setTitle("修改密码");
		titleBar.setLeftViewAsBack(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	protected void initData() {
		presenter = new ChangePwdPresenterImpl(this, this);
		cardType = getIntent().getIntExtra("card_type", 0);
		cardNo = getIntent().getStringExtra("card_no");
		userBean = (AuthContract.AuthResultCallback) getIntent().getSerializableExtra("bean");
		firstChange = getIntent().getBooleanExtra("first_change", false);

		// Needs tipsView to be bound by initViews. INVISIBLE hides the tips but keeps their layout
		// space, and the title switches to the reset wording.
		if (!firstChange) {
			tipsView.setVisibility(View.INVISIBLE);
			titleBar.setTitle("重置密码");
		}
	}

	@Override
	public void onRetry() {

	}

	@Override
	public void refreshData() {

	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_ok) {
			presenter.changePwd2(cardType, cardNo,
					pwdInput.getText().toString().trim(),
					confirmInput.getText().toString().trim()
			);
		}
	}
}
