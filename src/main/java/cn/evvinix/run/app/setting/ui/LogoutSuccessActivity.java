/*
 * Shows the avatar and name of the account that was just logged out, taken from the launching
 * intent, and lets the user switch account, register, or log in again through the channel given by
 * the "paltform" extra. The QQ and Weibo flows, and UserInfo objects delivered through EventBus,
 * each store a UserInfo with MyApplication.setThirdSocial and then call snsLogin, which builds an
 * SNSLoginMessage from that stored object and sends it with a login listener. The first click also
 * starts and binds SocketStatusService, whose socket is connected once the binding completes.
 * onActivityResult forwards results to the Weibo SSO handler and the QQ helper, and onDestroy
 * undoes the EventBus registration and the binding.
 */
package cn.evvinix.run.app.setting.ui;

import de.greenrobot.event.EventBus;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.app.login.listener.LoginResponseListener;
import cn.evvinix.run.app.login.ui.PhoneNumInputActivity;
import cn.evvinix.run.app.login.ui.RegisterAndLoginActivity;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.message.SNSLoginMessage;
import cn.evvinix.run.message.SNSUserIdentity;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.service.SocketStatusService;
import cn.evvinix.run.thirdsocial.QqHelper;
import cn.evvinix.run.thirdsocial.UserInfo;
import cn.evvinix.run.thirdsocial.WeiboHelper;
import cn.evvinix.run.thirdsocial.WeixinHelper;
import cn.evvinix.run.app.enterprise.ui.OauthActivity;
import cn.evvinix.run.utils.DeviceInfoUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.NetworkUtils;
import cn.evvinix.run.utils.PreferenceUtil;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * 退出登录成功页.
 */
public class LogoutSuccessActivity extends BaseActivity {

    private static final String TAG = "LogoutSuccessActivity";

    private TextView tvSwitchAccount;
    private Button btnLogin;
    private Button btnRegister;
    private RoundedImageView avatarImage;
    private TextView nameText;

    /**
     * Created on the first Weibo login and then reused, so onActivityResult can pass the SSO
     * result back to the same handler.
     */
    private SsoHandler ssoHandler;
    /**
     * Stays null until the connection callback runs; onClick uses this null check to decide
     * whether to bind.
     */
    private SocketStatusService socketService;
    /**
     * Set only by the connection callbacks; onDestroy unbinds only when it is true.
     */
    private boolean serviceBound;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_logout_success;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        tvSwitchAccount = (TextView) findViewById(R.id.tv_switch_account);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnRegister = (Button) findViewById(R.id.btn_register);
        avatarImage = (RoundedImageView) findViewById(R.id.iv_avatar);
        nameText = (TextView) findViewById(R.id.tv_name);

        tvSwitchAccount.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        // Must happen before any UserInfo event is posted, or onEvent is not called; onDestroy
        // removes the registration.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    protected void initData() {
        // A missing extra yields null for the avatar URL or name, and both are passed on as they
        // are.
        String avatarUrl = getIntent().getStringExtra("avatar");
        String name = getIntent().getStringExtra("name");
        MyApplication.displayAvatar(avatarUrl, avatarImage);
        nameText.setText(name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ssoHandler is still null unless Weibo login was started, so the Weibo callback is
        // skipped for other flows.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        // QQ results are forwarded on every activity result, whatever the request code.
        QqHelper.getTencent().a(requestCode, resultCode, data);
    }

    /**
     * 处理点击事件.
     *
     * @param v 被点击控件
     */
    @Override
    public void onClick(View v) {
        // The socket service is bound on the first click while no service is connected; with no
        // network a toast is shown, but the click is still handled below.
        if (socketService == null) bindSocketService();
        switch (v.getId()) {
            case R.id.tv_switch_account:
                switchAccount();
                break;
            case R.id.btn_login:
                handleLoginPlatform();
                break;
            case R.id.btn_register:
                goToRegisterAndFinish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Unbinding a connection that never completed would throw, so the flag set in
        // onServiceConnected guards the call.
        if (serviceBound) unbindService(serviceConnection);
    }

    /**
     * 第三方账号登陆.
     *
     * @param userInfo 第三方用户信息实体类
     */
    public void onEvent(UserInfo userInfo) {
        MyApplication.setThirdSocial(userInfo);
        snsLogin();
    }

    /**
     * Receives the service from its LocalBinder, records that the binding is live and asks the
     * service to connect its socket.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtil2.debug(TAG, "SocketStatusService Connected");
            serviceBound = true;
            socketService = ((SocketStatusService.LocalBinder) iBinder).getService();
            if (socketService != null) {
                socketService.connectSocket();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil2.debug(TAG, "SocketstatusService disconnected");
            serviceBound = false;
        }
    };

    private void bindSocketService() {
        if (NetworkUtils.isNetworkAvailable()) {
            // Starting the service before binding keeps it running after this activity unbinds in
            // onDestroy.
            startService(new Intent(LogoutSuccessActivity.this, SocketStatusService.class));
            bindService(new Intent(LogoutSuccessActivity.this,
                    SocketStatusService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            showToast(R.string.toast_no_network);
        }
    }

    private void goToRegisterAndFinish() {
        startActivity(new Intent(this, RegisterAndLoginActivity.class));
        finish();
    }

    private void handleLoginPlatform() {
        // A missing extra gives 0 and so selects phone login; 1 to 3 start WeChat, QQ and Weibo
        // authorisation, 4 opens the OAuth page, and any other value uses the organization
        // entrance.
        int socialBy = getIntent().getIntExtra("paltform", 0);
        AnalyticsReporter.reportLogin(this, socialBy);
        if (socialBy == 0) {
            loginWithPhone();
        } else if (socialBy == 1) {
            loginWithWechat();
        } else if (socialBy == 2) {
            loginWithQq();
        } else if (socialBy == 3) {
            loginWithWeibo();
        } else if (socialBy == 4) {
            // Both organization pages are read from preferences and handed to OauthActivity.
            OauthActivity.start(this, PreferenceUtil.getString("KEY_ORGANIZATION_LOGIN_PAGE"),
                    PreferenceUtil.getString("KEY_ORGANIZATION_LOGIN_SUCC_PAGE"));
        } else {
            String orgLoginUrl = getOrganizationLoginUrl();
            if (orgLoginUrl != null) {
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", "http://" + orgLoginUrl);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, RegisterAndLoginActivity.class));
                finish();
            }
        }
    }

    /**
     * 获取机构登陆的页面链接.
     *
     * @return 登陆页面链接
     */
    private String getOrganizationLoginUrl() {
        // Returns null when no entrance is stored, even if a login page is, so callers fall back
        // to the register/login screen.
        String entrance = PreferenceUtil.getString("KEY_ORGANIZATION_ENTRANCE");
        String url = null;
        if (entrance != null) {
            url = PreferenceUtil.getString("KEY_ORGANIZATION_LOGIN_PAGE", null);
        }
        return url;
    }

    private void switchAccount() {
        startActivity(new Intent(this, RegisterAndLoginActivity.class));
        finish();
    }

    private void loginWithPhone() {
        Intent intent = new Intent(this, PhoneNumInputActivity.class);
        // These extras are the values PhoneNumInputActivity receives for a login, as opposed to a
        // registration.
        intent.putExtra("str", getString(R.string.login));
        intent.putExtra("int", 0);
        startActivity(intent);
    }

    private void loginWithWechat() {
        WeixinHelper.requestAuth();
    }

    private void loginWithQq() {
        QqHelper.loginQq(this, new QqLoginListener());
    }

    private void loginWithWeibo() {
        // The handler is built lazily and kept, so a second attempt reuses the same AuthInfo.
        if (ssoHandler == null) {
            AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY",
                    "http://www.sportsapp.example", "");
            ssoHandler = new SsoHandler(this, authInfo);
        }
        ssoHandler.authorize(new WeiboLoginCallback());
    }

    private class QqLoginListener implements IUiListener {

        @Override
        public void onCancel() {
            LogUtil2.showToast("取消授权!!!!!!!!!!!!!!!");
        }

        @Override
        public void onComplete(Object o) {
            LogUtil2.error(TAG, "认证完成！！！！！！！！");
            LogUtil2.error(TAG, "qq token received");
            // The token is parsed and saved before the user-info request is made, and only on
            // successful authorisation.
            QqHelper.saveQqToken(QqHelper.parseQqToken((JSONObject) o));
            fetchQqUserInfo();
        }

        @Override
        public void onError(UiError uiError) {
            LogUtil2.showToast("授权异常------>" + uiError.b);
        }
    }

    private void fetchQqUserInfo() {
        QqHelper.getQqUserInfo(new IUiListener() {
            @Override
            public void onCancel() {
                LogUtil2.error(TAG, "取消授权！！！！！！！！！！！！");
            }

            @Override
            public void onComplete(Object o) {
                LogUtil2.error(TAG, "QQ user info------->" + o.toString());
                // Completes the QQ chain: the parsed profile becomes the stored third-party user
                // that snsLogin reads.
                MyApplication.setThirdSocial(QqHelper.parseQqUserInfo((JSONObject) o));
                snsLogin();
            }

            @Override
            public void onError(UiError uiError) {
                LogUtil2.error(TAG, "授权出错------->" + uiError.b);
            }
        });
    }

    private class WeiboLoginCallback implements WeiboAuthListener {

        @Override
        public void onCancel() {
            LogUtil2.showToast("取消授权!!!!!!!!!!!!!!!");
        }

        @Override
        public void onComplete(Bundle bundle) {
            LogUtil2.error(TAG, "授权完成！！！！！！！！！！");
            Oauth2AccessToken oauth2AccessToken =
                    Oauth2AccessToken.parseAccessToken(bundle);
            LogUtil2.error(TAG, "[oauth2AccessToken] received");
            // Only a valid session saves the token and fetches the profile; otherwise the "code"
            // value from the bundle is logged and the flow stops.
            if (oauth2AccessToken.isSessionValid()) {
                WeiboHelper.saveToken(oauth2AccessToken);
                fetchWeiboUserInfo();
            } else {
                LogUtil2.error(TAG, "oauth fail------->" + bundle.getString("code", ""));
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            LogUtil2.error(TAG, e.getMessage());
        }
    }

    private void fetchWeiboUserInfo() {
        WeiboHelper.fetchUserInfo(new RequestListener() {
            @Override
            public void onComplete(String response) {
                LogUtil2.error(TAG, "weibo user info-------->" + response);
                // Same ending as the QQ and EventBus paths: store the profile, then send the SNS
                // login.
                MyApplication.setThirdSocial(WeiboHelper.parseUserInfo(response));
                LogoutSuccessActivity.this.snsLogin();
            }

            @Override
            public void onWeiboException(WeiboException e) {
                LogUtil2.error(TAG, "获取用户信息失败" + e.getMessage());
            }
        });
    }

    public void snsLogin() {
        if (LogUtil2.isDebugEnabled()) LogUtil2.debug(TAG, "snsLogin!!!!!!!!!!!!!");
        // The progress dialog is shown before the message is built and sent.
        DialogUtil.showProgress(this);
        SNSLoginMessage loginMsg = buildSnsLoginMessage();
        loginMsg.setListener(new LoginResponseListener(TAG,
                new LoginResponseListener.LoginRouteCallback(this, true, loginMsg)));
        // The response listener is attached before the message is passed to registerEvent, so the
        // response goes through LoginRouteCallback.
        registerEvent(loginMsg);
    }

    private SNSLoginMessage buildSnsLoginMessage() {
        // Requires a prior setThirdSocial; if the stored UserInfo is null, u.getOpenId() throws a
        // NullPointerException.
        UserInfo u = MyApplication.getThirdSocial();
        SNSUserIdentity userIdentity = new SNSUserIdentity(u.getOpenId(), u.getPlatform());
        // The identity pairs the open id with its platform, and the three zero values are fixed
        // arguments that do not depend on the user.
        SNSLoginMessage loginMsg = new SNSLoginMessage(userIdentity,
                u.getAccessToken(),
                u.getSessionToken(),
                u.getAvatarUrl(),
                u.getNickname(),
                u.getGender(),
                (short) 0,
                (byte) 0,
                (byte) 0,
                DeviceInfoUtil.buildDeviceInfo());
        if (LogUtil2.isDebugEnabled()) LogUtil2.debug(TAG, "[SNSLoginMessage]="
                + loginMsg.toString());
        return loginMsg;
    }
}
