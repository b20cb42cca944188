/*
 * Screen shown when a phone number is already registered. It displays that number in a tip, from
 * extra "phone", and the account's avatar, from extra "avatar", and offers two exits. Login
 * restarts the flow at PhoneNumInputActivity in login mode on a fresh task. Register goes back to
 * RegisterAndLoginActivity.
 */
package cn.evvinix.run.app.login.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.customviews.RoundedImageView;

/**
 * 用户已经注册页面
 */
public class ReRegisterUserActivity extends BaseActivity {

    private TextView tipsView;
    private RoundedImageView avatarView;
    private Button loginButton;
    private Button registerButton;
    private String phone;

    //注册
    private void openRegisterAndLogin()
    {
        // FLAG_ACTIVITY_CLEAR_TOP closes every activity above an existing RegisterAndLoginActivity
        // in the back stack, including this one and the code-entry screen.
        Intent intent = new Intent(this, RegisterAndLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    //登录
    private void openPhoneInput()
    {
        Intent intent = new Intent(this, PhoneNumInputActivity.class);
        // Mode 0 is forwarded by PhoneNumInputActivity to MsgValidateCodeInputActivity, which then
        // logs in instead of registering.
        intent.putExtra("int", 0);
        intent.putExtra("str", getString(R.string.login));
        // NEW_TASK with CLEAR_TASK drops the whole current task, so Back cannot return to the
        // registration screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_re_register_user_activity;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        loginButton = (Button) findViewById(R.id.btn_login);
        registerButton = (Button) findViewById(R.id.btn_register);
        tipsView = (TextView) findViewById(R.id.tv_tips);
        avatarView = (RoundedImageView) findViewById(R.id.iv_avatar);

        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        phone = getIntent().getStringExtra("phone");
        // A missing "phone" extra is formatted as the text "null" by String.format.
        tipsView.setText(String.format(getString(R.string.already_register), phone));
        // The avatar extra is absent when the registration reply had no user info, so a null URL
        // is passed on.
        MyApplication.displayAvatar(getIntent().getStringExtra("avatar"),avatarView);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.btn_login:
                openPhoneInput();
                break;
            case R.id.btn_register:
                openRegisterAndLogin();
                break;
        }
    }
}
