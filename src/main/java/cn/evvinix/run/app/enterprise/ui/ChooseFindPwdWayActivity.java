/*
 * Lets the user pick phone or email for password recovery when both ways are available. The
 * launching intent's extras are carried into FindPwdCaptchaActivity unchanged, except that the
 * phone way is dropped when the email icon is tapped.
 */
package cn.evvinix.run.app.enterprise.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.utils.ViewUtil;

public class ChooseFindPwdWayActivity extends BaseActivity {
	ImageView phoneIcon;
	ImageView emailIcon;

	/**
	 * These extra keys must match the ones goToCaptcha reads back.
	 */
	public static void start(Context context, String mobileWay, String emailWay, String cardNo, int cardType) {
		Intent intent = new Intent(context, ChooseFindPwdWayActivity.class);
		intent.putExtra("phone", mobileWay);
		intent.putExtra("email", emailWay);
		intent.putExtra("card_no", cardNo);
		intent.putExtra("card_type", cardType);
		context.startActivity(intent);
	}

	/**
	 * card_type falls back to 1 here when the extra is absent. The captcha screen prefers the phone,
	 * so the email way passes none.
	 */
	private void goToCaptcha(boolean byEmail) {
		Intent intent = getIntent();
		FindPwdCaptchaActivity.start(
				this, byEmail ? null : intent.getStringExtra("phone"),
				intent.getStringExtra("email"),
				intent.getStringExtra("card_no"),
				intent.getIntExtra("card_type", 1));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_choose_find_pwd_way;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		phoneIcon = (ImageView) findViewById(R.id.iv_phone);
		emailIcon = (ImageView) findViewById(R.id.iv_email);
		ViewUtil.setClickListener(phoneIcon, this);
		ViewUtil.setClickListener(emailIcon, this);
	}

	@Override
	protected void initTitleBar() {
		titleBar.setTitle("找回方式");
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
		// Both icons share this handler; any click that is not on the email icon, including the
		// phone icon, keeps the phone way.
		goToCaptcha(view.getId() == R.id.iv_email);
	}
}
