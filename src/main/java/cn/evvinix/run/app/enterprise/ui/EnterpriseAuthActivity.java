/*
 * Hosts the enterprise authentication flow in one fragment container, swapping a start fragment
 * for phone, ID or email step fragments, each created once and then reused. A flag records whether
 * a step fragment is showing, so that back asks before returning to the start fragment instead of
 * leaving. While alive, the activity is registered on the default EventBus and receives
 * AuthResultCallback posts, such as the one ChangePwdActivity makes after a first password change.
 * Each post opens a non-cancelable user dialog whose button calls logout on the
 * LogoutPresenterImpl. onAuthFinished posts an Outcome and closes the screen.
 */
package cn.evvinix.run.app.enterprise.ui;

import de.greenrobot.event.EventBus;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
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

public class EnterpriseAuthActivity extends BaseActivity
		implements AuthFinishCallback {
	private AuthStartFragment infoFragment;
	private PhoneAuthFragment stepFragment;
	private IdAuthFragment verifyFragment;
	private EmailAuthFragment bindFragment;
	private AuthContract authModel;
	/**
	 * True while a step fragment is in the container and false while the start fragment is;
	 * onBackPressed reads it.
	 */
	private boolean inFragment;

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

		// The enterprise logo and the avatar are loaded from the result's URLs through two
		// different MyApplication display helpers.
		MyApplication.displayWithDefaults(result.logoUrl, enterpriseIcon);
		MyApplication.displayDefault(result.pictureUrl, avatarView);

		nameView.setText(result.name);
		genderView.setText(result.sex);
		departmentView.setText(result.department);
		titleView.setText(result.position);
		welcomeView.setText(result.welcomeContent);
		// TextUtils.equals accepts null, so a null typeName takes the else branch and its label.
		if (TextUtils.equals("校园", result.typeName)) {
			enterpriseButton.setText("进入校园版");
		} else {
			enterpriseButton.setText("进入企业版");
		}

		enterpriseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is not cancelable, so this button is its only way out; it dismisses
				// the dialog first and then starts logout with this activity.
				dialog.dismiss();
				authModel.logout(EnterpriseAuthActivity.this);
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	private void showInfoFragment() {
		if (infoFragment == null) {
			infoFragment = new AuthStartFragment();
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		// replace removes whatever fragment the container holds, and inFragment is cleared so that
		// back leaves the activity.
		transaction.replace(R.id.fragment_container, infoFragment).commit();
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
		// Outcome carries the success flag to any EventBus subscriber before this screen closes.
		EventBus.getDefault().post(new Outcome(success));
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
		ViewCompat.setElevation(titleBar, ViewUtil.dipToPx(this, 10.0F));
	}

	@Override
	protected void initData() {
		authModel = new LogoutPresenterImpl(this, "EnterpriseAuthActivity");
		showInfoFragment();

		// Paired with the unregister in onDestroy; onEvent below is the method EventBus finds for
		// AuthResultCallback posts.
		EventBus.getDefault().register(this);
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
		// Returns the same LogoutPresenterImpl as getAuthModel, typed as a LifecycleListener.
		return getAuthModel();
	}

	public void showStepFragment() {
		if (stepFragment == null) {
			stepFragment = new PhoneAuthFragment();
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		transaction.replace(R.id.fragment_container, stepFragment).commit();
		inFragment = true;
	}

	public void showVerifyFragment() {
		if (verifyFragment == null) {
			verifyFragment = new IdAuthFragment();
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		transaction.replace(R.id.fragment_container, verifyFragment).commit();
		inFragment = true;
	}

	@Override
	public void refreshData() {
		DialogUtil.dismissProgress();
	}

	public void showBindFragment() {

		// When the stored profile's platform equals 4, the user gets only a toast and the email
		// fragment is not shown.
		if(MyApplication.getUserProfile().platform == 4) {
			showToastMessage("已经认证过清华账号");
			return;
		}

		if (bindFragment == null) {
			bindFragment = new EmailAuthFragment();
		}

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		transaction.replace(R.id.fragment_container, bindFragment).commit();
		inFragment = true;
	}

	@Override
	public void onBackPressed() {
		// Confirming returns to the start fragment rather than finishing; from there, back leaves
		// normally.
		if (inFragment) {
			android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
			dialog.setTitle(R.string.tip).setMessage("确认退出认证流程？");
			dialog.setPositiveButton("确认退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showInfoFragment();
				}
			}).setNegativeButton("继续编辑", null).create().show();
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
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus delivers posts of this type here by method name; each one shows the success toast
	 * and the user dialog.
	 */
	public void onEvent(AuthContract.AuthResultCallback result) {
		onAuthSuccess(result);
	}
}
