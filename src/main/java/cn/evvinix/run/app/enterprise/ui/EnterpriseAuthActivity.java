package cn.evvinix.run.app.enterprise.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.b.w;
import android.support.v4.view.ah;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.enterprise.model.Outcome;
import cn.evvinix.run.app.enterprise.presenter.AuthContract;
import cn.evvinix.run.app.enterprise.presenter.LogoutPresenterImpl;
import cn.evvinix.run.app.enterprise.view.AuthFinishCallback;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.ViewUtil;

/**
 * Hosts the auth steps as fragments in one container. inFragment is true on any step after the
 * start fragment, and back then asks before returning to it.
 */
public class EnterpriseAuthActivity extends BaseActivity
		implements AuthFinishCallback {
	private AuthStartFragment infoFragment;
	private PhoneAuthFragment stepFragment;
	private IdAuthFragment verifyFragment;
	private EmailAuthFragment bindFragment;
	private AuthContract authModel;
	private boolean inFragment;

	/**
	 * The dialog is not cancelable, so the enter button is the only way out of it.
	 */
	private void showUserDialog(final AuthContract.AuthResultCallback result) {
		final Dialog dialog = new Dialog(this, R.style.theme_EnterpriseAuthUserInfoDialog);
		dialog.setContentView(R.layout.dialog_enterprise_auth_user);
		final ImageView enterpriseIcon = (ImageView) dialog.findViewById(R.id.iv_enterprise_icon);
		final TextView nameView = (TextView) dialog.findViewById(R.id.tv_name);
		final TextView genderView = (TextView) dialog.findViewById(R.id.tv_gender);
		final TextView departmentView = (TextView) dialog.findViewById(R.id.tv_department);
		final TextView titleView = (TextView) dialog.findViewById(R.id.tv_title);
		final TextView enterpriseButton = (TextView) dialog.findViewById(R.id.btn_enterprise);

		final ImageView avatarView = (ImageView) dialog.findViewById(R.id.iv_avatar);
		final TextView welcomeView = (TextView) dialog.findViewById(R.id.tv_welcom);

		MyApplication.displayWithDefaults(result.iconUrl, enterpriseIcon);
		MyApplication.displayDefault(result.avatarUrl, avatarView);

		nameView.setText(result.name);
		genderView.setText(result.gender);
		departmentView.setText(result.department);
		titleView.setText(result.title);
		welcomeView.setText(result.welcome);
		// Only the exact type 校园 gets the campus label. Any other value, null included, gets the
		// enterprise label.
		if (TextUtils.equals("校园", result.type)) {
			enterpriseButton.setText("进入校园版");
		} else {
			enterpriseButton.setText("进入企业版");
		}

		enterpriseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is dismissed before handing off to the auth model.
				dialog.dismiss();
				authModel.enterEnterprise(EnterpriseAuthActivity.this);
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Fragments are created lazily and kept, so going back to a step reuses the same instance.
	 */
	private void showInfoFragment() {
		if (infoFragment == null) {
			infoFragment = new AuthStartFragment();
		}

		w transaction = getSupportFragmentManager().a();
		transaction.a(android.R.anim.fade_in, android.R.anim.fade_out);
		transaction.b(R.id.fragment_container, infoFragment).a();
		// The start fragment clears inFragment, so back then leaves the activity directly.
		inFragment = false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_enterprise_auth;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {

	}

	public void onAuthSuccess(AuthContract.AuthResultCallback result) {
		showToastMessage("企业认证完成，赶紧去体验一下吧");
		showUserDialog(result);

	}

	@Override
	public void onAuthFinished(boolean success) {
		// The result is handed on as an Outcome before the activity closes.
		b.a.a.c_2.a().e(new Outcome(success));
		finish();
	}

	@Override
	protected void initTitleBar() {
		titleBar.setTitle(R.string.enterprise_auth);
		titleBar.setLeftViewAsBack(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		ah.f(titleBar, ViewUtil.dipToPx(this, 10.0F));
	}

	@Override
	protected void initData() {
		authModel = new LogoutPresenterImpl(this, "EnterpriseAuthActivity");
		showInfoFragment();

		// Paired with the matching call in onDestroy. onEvent receives the auth results.
		b.a.a.c_2.a().a(this);
	}

	public AuthContract getAuthModel() {
		return authModel;
	}

	@Override
	public void onRetry() {
		DialogUtil.showProgress(this);
	}

	@Override
	public LifecycleListener getPresenter() {
		// The same auth model serves as the presenter for lifecycle callbacks.
		return getAuthModel();
	}

	public void showStepFragment() {
		if (stepFragment == null) {
			stepFragment = new PhoneAuthFragment();
		}

		w transaction = getSupportFragmentManager().a();
		transaction.a(android.R.anim.fade_in, android.R.anim.fade_out);
		transaction.b(R.id.fragment_container, stepFragment).a();
		inFragment = true;
	}

	public void showVerifyFragment() {
		if (verifyFragment == null) {
			verifyFragment = new IdAuthFragment();
		}

		w transaction = getSupportFragmentManager().a();
		transaction.a(android.R.anim.fade_in, android.R.anim.fade_out);
		transaction.b(R.id.fragment_container, verifyFragment).a();
		inFragment = true;
	}

	@Override
	public void refreshData() {
		DialogUtil.dismissProgress();
	}

	public void showBindFragment() {

		// A profile with authType 4 gets a toast and never reaches the bind step.
		if(MyApplication.getUserProfile().authType == 4) {
			showToastMessage("已经认证过清华账号");
			return;
		}

		if (bindFragment == null) {
			bindFragment = new EmailAuthFragment();
		}

		w transaction = getSupportFragmentManager().a();
		transaction.a(android.R.anim.fade_in, android.R.anim.fade_out);
		transaction.b(R.id.fragment_container, bindFragment).a();
		inFragment = true;
	}

	@Override
	public void onBackPressed() {
		// Confirming returns to the start fragment instead of closing the activity.
		if (inFragment) {
			android.support.v7.a.c_2.a_2 dialog = new android.support.v7.a.c_2.a_2(this);
			dialog.a(R.string.tip).b("确认退出认证流程？");
			dialog.a("确认退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showInfoFragment();
				}
			}).b("继续编辑", null).b().show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		b.a.a.c_2.a().d(this);
	}

	/**
	 * Every result received shows the success toast and the user dialog.
	 */
	public void onEvent(AuthContract.AuthResultCallback result) {
		onAuthSuccess(result);
	}
}
