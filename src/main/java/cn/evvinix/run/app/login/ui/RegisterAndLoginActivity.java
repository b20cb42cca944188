/*
 * Runs the entry screen that offers phone login, registration, QQ, WeChat and Weibo sign-in, plus
 * an organization button whose look and target depend on an organization entrance value. While the
 * screen is resumed, location fixes are each sent as a LoginEntranceRequest. A successful reply is
 * stored in preferences and applied to the button, and a timeout falls back to the stored values.
 * The QQ and Weibo sign-ins pass from the SDK auth callback to token saving and a user-info fetch,
 * then to MyApplication.setThirdSocial, and finally to snsLogin, which builds an SNSLoginMessage
 * from that stored user. onEvent(UserInfo) enters the same path through EventBus, so the register
 * call in initViews and the unregister call in onDestroy must stay paired.
 */
package cn.evvinix.run.app.login.ui;

import de.greenrobot.event.EventBus;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.app.enterprise.ui.OauthActivity;
import cn.evvinix.run.app.login.event.ResultEvent;
import cn.evvinix.run.app.login.listener.LoginResponseListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import cn.evvinix.run.message.LoginEntranceRequest;
import cn.evvinix.run.message.LoginEntranceResponse;
import cn.evvinix.run.message.SNSLoginMessage;
import cn.evvinix.run.message.SNSUserIdentity;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.thirdsocial.PlatformChecker;
import cn.evvinix.run.thirdsocial.QqHelper;
import cn.evvinix.run.thirdsocial.UserInfo;
import cn.evvinix.run.thirdsocial.WeiboHelper;
import cn.evvinix.run.thirdsocial.WeixinHelper;
import cn.evvinix.run.utils.DeviceInfoUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.UpdateUtil;
import cn.evvinix.run.utils.ViewUtil;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class RegisterAndLoginActivity extends BaseActivity {

    private static String TAG = "RegisterAndLoginActivity";
    private Button loginButton;
    private Button registerButton;
    private ImageView weiboIcon;
    private ImageView wechatIcon;
    private ImageView qinghuaIcon;
    private ImageView qqIcon;

    private TextView otherPlatformInfo;
    private LinearLayout thirdSocialLayout;
    /**
     * Created lazily on the first Weibo login and reused after that; until then, onActivityResult
     * has nothing to forward to it.
     */
    private SsoHandler ssoHandler;
    /**
     * The entrance value decides what the organization button shows and opens. The four
     * organization fields are filled either from preferences by restoreOrganizationInfo or from a
     * successful LoginEntranceResponse.
     */
    private String organizationEntrance;
    private String organizationLoginPage;
    private String organizationLoginSuccPage;
    private String organizationPicUrl;

    /**
     * Assigned when location updates start and set back to null in stopLocationUpdates, so
     * removeUpdates runs at most once per start.
     */
    private LocationManager locationManager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register_and_login;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        loginButton = (Button) findViewById(R.id.btn_login);
        registerButton = (Button) findViewById(R.id.btn_register);
        wechatIcon = (ImageView) findViewById(R.id.iv_weixin);
        qqIcon = (ImageView) findViewById(R.id.iv_qq);
        weiboIcon = (ImageView) findViewById(R.id.iv_weibo);
        qinghuaIcon = (ImageView) findViewById(R.id.btn_qinghua);
        otherPlatformInfo = (TextView) findViewById(R.id.tv_other_platform_info);
        thirdSocialLayout = (LinearLayout) findViewById(R.id.ll_third_social);

        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        qqIcon.setOnClickListener(this);
        wechatIcon.setOnClickListener(this);
        qinghuaIcon.setOnClickListener(this);
        otherPlatformInfo.setOnClickListener(this);
        weiboIcon.setOnClickListener(this);

        // On the other platform the entrance is forced to "qinghua" without reading preferences,
        // so both login pages stay null until a location response fills them.
        if (PlatformChecker.isOtherPlatform()) {
            organizationEntrance = "qinghua";
            applyOrganization("qinghua", null);
        } else {
            // Restoring saved values lets the button appear before any location reply arrives; an
            // empty entrance leaves the layout's default visibility untouched.
            restoreOrganizationInfo();
            if (!TextUtils.isEmpty(organizationEntrance)) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "use local organization info = " + organizationEntrance);
                }
                applyOrganization(organizationEntrance, organizationPicUrl);
            }
        }
        UpdateUtil.checkUpdate(this);
        // Needed for the onEvent methods below to receive anything; it is undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    protected void initData() {
    }

    /**
     * Precondition: MyApplication.getThirdSocial() must already hold the user, because
     * buildSnsLoginMessage dereferences it. Every caller in this class sets it right before
     * calling. The listener receives this activity and the message itself, and handles the reply.
     */
    public void snsLogin() {

        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "snsLogin!!!!!!!!!!!!!");
        }
        DialogUtil.showProgress(this);
        SNSLoginMessage snsLoginMessage = buildSnsLoginMessage();
        snsLoginMessage.setListener(new LoginResponseListener(TAG, new LoginResponseListener.LoginRouteCallback(this, true, snsLoginMessage)));
        registerEvent(snsLoginMessage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Weibo SSO returns through this activity's result, so the result is forwarded only once
        // loginWithWeibo has created the handler.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        // Every result, whatever its request code, is also handed to the object returned by
        // QqHelper.getTencent().
        QqHelper.getTencent().a(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location listening only runs while the screen is in the foreground; resuming registers
        // the listener again.
        stopLocationUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view, including tv_other_platform_info, fall through this switch
        // with no action.
        switch (v.getId()) {
            case R.id.btn_login:
                startPhoneLogin();
                break;

            case R.id.btn_register:
                startRegister();
                break;

            case R.id.iv_weixin:
                loginWithWeixin();
                break;

            case R.id.iv_qq:
                loginWithQq();
                break;

            case R.id.iv_weibo:
                loginWithWeibo();
                break;
            case R.id.btn_qinghua:
                openOrganizationEntrance();
                break;

        }
    }

    /**
     * A null location does nothing. Each call sends its own request, and fixes can arrive about
     * every 1000 ms from up to two providers, so several replies may come in; each successful one
     * overwrites the fields.
     */
    private void checkPositionArea2(Location location) {
        if (location != null) {
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug(TAG, "checkPositionArea() called with: location = [" + location.getLatitude() + "," + location.getLongitude() + "]");
            }
            // Latitude and longitude are narrowed from double to float for the request.
            LoginEntranceRequest loginEntranceRequest = new LoginEntranceRequest((float) location.getLatitude(), (float) location.getLongitude());
            loginEntranceRequest.setListener(new TimeoutListener<LoginEntranceResponse>(TAG) {
                @Override
                public void onTimeout() {
                    // On timeout the last saved response is reloaded and applied again, so the
                    // button reflects the most recent successful lookup.
                    restoreOrganizationInfo();
                    applyOrganization(organizationEntrance, organizationPicUrl);
                }

                @Override
                public void onResponse(LoginEntranceResponse response) {
                    // A nonzero errCode leaves both the fields and the preferences unchanged.
                    if (response.getErrCode() == 0) {
                        organizationEntrance = response.getEntrance();
                        organizationLoginPage = response.getLoginPage();
                        organizationLoginSuccPage = response.getLoginSuccPage();
                        organizationPicUrl = response.getPicUrl();

                        // Persisting the reply lets initViews show the button on the next launch
                        // without waiting for a location.
                        saveOrganizationInfo(response);

                        applyOrganization(response.getEntrance(), organizationPicUrl);
                        if (LogUtil2.isDebugEnabled()) {
                            LogUtil2.debug(TAG, "organizationEntrance = " + organizationEntrance);
                            LogUtil2.debug(TAG, "organizationLoginPage = " + organizationLoginPage);
                            LogUtil2.debug(TAG, "organizationLoginSuccPage = " + organizationLoginSuccPage);
                            LogUtil2.debug(TAG, "organizationPicUrl = " + organizationPicUrl);
                        }
                    }
                }
            });
            registerEvent(loginEntranceRequest);
        }
    }

    private void saveOrganizationInfo(LoginEntranceResponse response) {
        PreferenceUtil.putString("KEY_ORGANIZATION_ENTRANCE", response.getEntrance());
        PreferenceUtil.putString("KEY_ORGANIZATION_LOGIN_PAGE", response.getLoginPage());
        PreferenceUtil.putString("KEY_ORGANIZATION_LOGIN_SUCC_PAGE", response.getLoginSuccPage());
        PreferenceUtil.putString("KEY_ORGANIZATION_PIC_URL", response.getPicUrl());
    }

    /**
     * A null entrance does nothing. "qinghua" shows the button with a local drawable. An
     * "organization:" prefix loads picUrl asynchronously and lets AvatarLoadListener show the
     * button. Any other value leaves visibility as it was.
     */
    private void applyOrganization(String entrance, String picUrl) {
        if (entrance != null) {
            if ("qinghua".equals(entrance)) {
                qinghuaIcon.setVisibility(View.VISIBLE);
                otherPlatformInfo.setVisibility(View.VISIBLE);
                qinghuaIcon.setImageResource(R.drawable.bg_btn_login_tsinghua_selector);
            } else if (entrance.startsWith("organization:")) {
                // No target size is passed. The listener holds the activity only weakly, so a
                // pending load does not keep a closed screen in memory.
                MyApplication.displayIntoHolder(picUrl, (ImageSize) null, (ImageLoadingListener) new AvatarLoadListener(this));
            }
        }
    }

    /**
     * If the activity has already been collected when the image arrives, the loaded bitmap is
     * simply dropped.
     */
    private static class AvatarLoadListener extends SimpleImageLoadingListener {
        private final WeakReference<RegisterAndLoginActivity> activityRef;

        public AvatarLoadListener(RegisterAndLoginActivity activity) {
            super();
            this.activityRef = new WeakReference<RegisterAndLoginActivity>(activity);

        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
            RegisterAndLoginActivity activity = activityRef.get();
            if (activity != null) {
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "onLoadingComplete");
                }
                // corner radius of 5dp in pixels
                int angel = (int) (activity.getResources().getDisplayMetrics().density * 5.0f);

                // Both views stay hidden until a bitmap actually loads, so a failed load never
                // shows an empty organization button.
                activity.qinghuaIcon.setVisibility(View.VISIBLE);
                activity.otherPlatformInfo.setVisibility(View.VISIBLE);
                // The bitmap is wrapped in a rounded drawable with radius angel and a margin of 0;
                // for example, a density of 2.0 gives 5 × 2.0 = 10 px corners.
                activity.qinghuaIcon.setImageDrawable(new RoundedBitmapDisplayer.RoundedDrawable(loadedImage, angel, 0));
                ViewUtil.enableTouchDim(activity.qinghuaIcon);
            }
        }
    }

    /**
     * The phone-number screen is shared with registration: "int" 0 means login, and "str" carries
     * the title text.
     */
    private void startPhoneLogin() {
        Intent intent = new Intent(this, PhoneNumInputActivity.class);
        intent.putExtra("str", getString(R.string.login));
        intent.putExtra("int", 0);
        startActivity(intent);
        // Login channel codes reported in this class are 0 phone, 1 WeChat, 2 QQ and 3 Weibo;
        // registration reports nothing.
        AnalyticsReporter.reportLogin(this, 0);
    }

    private void startRegister() {
        Intent intent = new Intent(this, PhoneNumInputActivity.class);
        intent.putExtra("str", getString(R.string.register));
        // 1 selects the registration mode of PhoneNumInputActivity.
        intent.putExtra("int", 1);
        startActivity(intent);
    }

    /**
     * The "organization:" prefix is checked before the exact "qinghua" match. Any other value,
     * including null, still opens OauthActivity with whatever login pages are set, which may be
     * null.
     */
    private void openOrganizationEntrance() {
        if (organizationEntrance != null && organizationEntrance.startsWith("organization:")) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", "http://" + organizationLoginPage);
            startActivity(intent);
        } else if ("qinghua".equals(organizationEntrance)) {
            // Stores 4 under KEY_OTHER_PLATFORM before the OAuth screen opens; this happens only
            // on the "qinghua" branch.
            PreferenceUtil.putInt("KEY_OTHER_PLATFORM", 4);
            OauthActivity.start(this, organizationLoginPage, organizationLoginSuccPage);
        } else {
            OauthActivity.start(this, organizationLoginPage, organizationLoginSuccPage);
        }
    }

    private void loginWithWeixin() {
        // requestAuth takes no listener, so nothing in this method dismisses the dialog;
        // onEvent(ResultEvent) and the login path do.
        DialogUtil.showCancelableProgress(this, true);
        WeixinHelper.requestAuth();
        AnalyticsReporter.reportLogin(this, 1);
    }

    private void loginWithQq() {
        DialogUtil.showCancelableProgress(this, true);
        // QqAuthListener saves the token first and then fetches the user info, which leads on to
        // snsLogin.
        QqHelper.loginQq(this, new QqAuthListener());
        AnalyticsReporter.reportLogin(this, 2);
    }

    private void loginWithWeibo() {
        // Built once and reused, since onActivityResult forwards to this same handler; the last
        // AuthInfo argument is an empty string.
        if (null == ssoHandler) {
            AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.app.example", "");
            ssoHandler = new SsoHandler(this, authInfo);
        }
        DialogUtil.showCancelableProgress(this, true);
        // The result comes back through onActivityResult and then into WeiboAuthCallback.
        ssoHandler.authorize(new WeiboAuthCallback());
        AnalyticsReporter.reportLogin(this, 3);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog still showing so it does not outlive the screen.
        DialogUtil.dismissProgress();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles the Weibo result. The progress dialog stays up on success, because the user-info
     * fetch and the login still follow, and it is dismissed on cancel, an invalid token or an
     * exception.
     */
    private class WeiboAuthCallback implements WeiboAuthListener {

        @Override
        public void onCancel() {
            DialogUtil.dismissProgress();
            showToastMessage("取消授权");
        }

        @Override
        public void onComplete(Bundle values) {
            LogUtil2.error(TAG, "授权完成！！！！！！！！！！");
            // The token is parsed from the result bundle and checked with isSessionValid before it
            // is stored.
            Oauth2AccessToken oauth2AccessToken = Oauth2AccessToken.parseAccessToken(values);
            LogUtil2.error(TAG, "[oauth2AccessToken] sessionValid=" + oauth2AccessToken.isSessionValid());
            if (oauth2AccessToken.isSessionValid()) {
                WeiboHelper.saveToken(oauth2AccessToken);
                fetchWeiboUserInfo();
            } else {
                DialogUtil.dismissProgress();
                // The "code" entry is read only for logging, and it defaults to "" when absent.
                String code = values.getString("code", "");
                LogUtil2.error(TAG, "oauth fail------->" + code);
                LogUtil2.showToast("授权失败,您可尝试其他登录方式");
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            LogUtil2.error(TAG, e.getMessage());
            DialogUtil.dismissProgress();
            LogUtil2.showToast("授权失败,您可尝试其他登录方式");
        }
    }

    /**
     * Parses the Weibo profile into a UserInfo, stores it as the third-party user and logs in with
     * it.
     */
    private void fetchWeiboUserInfo() {
        WeiboHelper.fetchUserInfo(new RequestListener() {
            @Override
            public void onComplete(String response) {
                LogUtil2.error(TAG, "weibo user info-------->" + response);
                UserInfo userInfo = WeiboHelper.parseUserInfo(response);
                MyApplication.setThirdSocial(userInfo);
                snsLogin();
            }

            @Override
            public void onWeiboException(WeiboException e) {
                LogUtil2.error(TAG, "获取用户信息失败" + e.getMessage());
            }
        });
    }

    /**
     * The QQ SDK hands back an Object, which is cast to JSONObject both here and in
     * fetchQqUserInfo.
     */
    private class QqAuthListener implements IUiListener {

        @Override
        public void onCancel() {
            DialogUtil.dismissProgress();
            showToastMessage("取消授权");
        }

        @Override
        public void onComplete(Object response) {
            LogUtil2.error(TAG, "认证完成！！！！！！！！");
            LogUtil2.error(TAG, "qq token received");
            // The token is saved before fetchQqUserInfo is called, so that order is kept.
            QqHelper.saveQqToken(QqHelper.parseQqToken((JSONObject) response));
            fetchQqUserInfo();
        }

        @Override
        public void onError(UiError errorMsg) {
            DialogUtil.dismissProgress();
            LogUtil2.showToast("授权失败,您可尝试其他登录方式");
        }

    }

    /**
     * Mirrors fetchWeiboUserInfo. Cancel and error both dismiss the progress dialog; completion
     * hands the parsed user to snsLogin.
     */
    private void fetchQqUserInfo() {
        QqHelper.getQqUserInfo(new IUiListener() {
            @Override
            public void onCancel() {
                LogUtil2.error(TAG, "取消授权！！！！！！！！！！！！");
                DialogUtil.dismissProgress();
                showToastMessage("取消授权");
            }

            @Override
            public void onComplete(Object response) {
                LogUtil2.error(TAG, "QQ user info------->" + response.toString());
                UserInfo userInfo = QqHelper.parseQqUserInfo((JSONObject) response);
                MyApplication.setThirdSocial(userInfo);
                snsLogin();
            }

            @Override
            public void onError(UiError uiError) {
                DialogUtil.dismissProgress();
                LogUtil2.error(TAG, "授权出错------->" + uiError.b);
            }
        });
    }

    /**
     * Received through EventBus. Code 0 is shown as a cancelled authorization, and any other code
     * as a failure.
     */
    public void onEvent(ResultEvent event) {
        DialogUtil.dismissProgress();
        if (event.code == 0) {
            showToastMessage("取消授权");
        } else {
            showToastMessage("授权失败");
        }
    }

    /**
     * Received through EventBus and takes the same final steps as the QQ and Weibo paths.
     */
    public void onEvent(UserInfo userInfo) {
        MyApplication.setThirdSocial(userInfo);
        snsLogin();
    }

    /**
     * Copies identity, tokens, avatar, nickname and gender from the stored third-party user; the
     * short and the two byte arguments are always zero here.
     */
    private SNSLoginMessage buildSnsLoginMessage() {
        UserInfo userInfo = MyApplication.getThirdSocial();
        SNSUserIdentity identity = new SNSUserIdentity(userInfo.getOpenId(), userInfo.getPlatform());
        SNSLoginMessage loginMessage = new SNSLoginMessage(identity,
                userInfo.getAccessToken(),
                userInfo.getSessionToken(),
                userInfo.getAvatarUrl(),
                userInfo.getNickname(),
                userInfo.getGender(),
                (short) 0,
                (byte) 0,
                (byte) 0,
                DeviceInfoUtil.buildDeviceInfo());

        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "[SNSLoginMessage]=" + loginMessage.toString());
        }
        return loginMessage;
    }

    private void restoreOrganizationInfo() {
        // All four keys are read together, so the fields always match one saved response.
        organizationEntrance = PreferenceUtil.getString("KEY_ORGANIZATION_ENTRANCE");
        organizationPicUrl = PreferenceUtil.getString("KEY_ORGANIZATION_PIC_URL");
        organizationLoginPage = PreferenceUtil.getString("KEY_ORGANIZATION_LOGIN_PAGE");
        organizationLoginSuccPage = PreferenceUtil.getString("KEY_ORGANIZATION_LOGIN_SUCC_PAGE");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Each fix goes to checkPositionArea2; the provider and status callbacks only log.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LogUtil2.debug(TAG, "onLocationChanged");
            LogUtil2.debug(TAG, "Longitude " + location.getLongitude() + " Longitude" + location.getLongitude());
            checkPositionArea2(location);
        }

        @Override
        public void onProviderDisabled(String arg0) {
            LogUtil2.debug(TAG, "onProviderDisabled");
        }

        @Override
        public void onProviderEnabled(String arg0) {
            LogUtil2.debug(TAG, "onProviderEnabled");
        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
            LogUtil2.debug(TAG, "onStatusChanged");
        }
    };

    private void startLocationUpdates() {
        LogUtil2.debug(TAG, "startLocation");
        // Any Throwable, for example a SecurityException when location permission is missing, ends
        // the method silently. Updates registered before the failure stay in place.
        try {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            Location lastKnownLocation = getBestLastKnownLocation();
            if (lastKnownLocation != null) {
                LogUtil2.debug(TAG, "lastKnownLocation Longitude " + lastKnownLocation.getLongitude() + " Longitude" + lastKnownLocation.getLongitude());
                // The cached fix gives an immediate lookup without waiting for the first update.
                checkPositionArea2(lastKnownLocation);
            }
            // GPS is always requested, with a minimum time of 1000 ms and a minimum distance of 0;
            // network updates are added only if that provider exists on the device.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Checks only enabled providers and keeps the fix with the smallest accuracy radius; GPS at 20
     * m beats network at 500 m. On a tie the earlier provider is kept, and the result is null if
     * no provider has a cached fix.
     */
    private Location getBestLastKnownLocation() {
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = null;
        List<String> matchingProviders = locationManager.getProviders(true);
        for (String provider : matchingProviders) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                if (bestLocation == null) {
                    bestLocation = location;
                } else {
                    if (location.getAccuracy() < bestLocation.getAccuracy()) {
                        bestLocation = location;
                    }
                }
            }
        }
        return bestLocation;
    }

    private void stopLocationUpdates() {
        LogUtil2.debug(TAG, "stopLocation");
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            // Setting the field to null makes a second call, or a call before any start, do
            // nothing.
            locationManager = null;
        }
    }
}
