/*
 * Runs one authorization per launch: a static launch method starts the activity with a platform
 * extra, and onCreate starts either the Weibo SsoHandler flow or the QQ login. onActivityResult
 * forwards the returned intent to the SDK for that platform. A successful login saves the token,
 * shows a progress dialog and requests user info. Failures, cancels and user-info results each
 * post an AuthResult and finish the activity, unless a user-info listener finds the activity
 * already gone or finishing.
 */
package cn.evvinix.run.thirdsocial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.DialogUtil;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Launches the Weibo or QQ authorization flow, fetches the user info afterwards
 * and posts the outcome as an AuthResult event.
 */
public class ThirdAuthorizeActivity extends AppCompatActivity {

    /**
     * Platform code from the launch intent (2 QQ, 3 Weibo), read by onActivityResult to choose the
     * SDK.
     */
    private int platform;

    /**
     * Created only for Weibo launches; onActivityResult touches it only when platform is 3, so it
     * stays null for QQ.
     */
    private SsoHandler ssoHandler;

    /**
     * The outcome reaches callers through EventBus, not through a result intent.
     */
    static void launchWeibo(Activity activity) {
        Intent intent = new Intent(activity, ThirdAuthorizeActivity.class);
        // 3 = Weibo
        intent.putExtra("platform", 3);
        activity.startActivity(intent);
    }

    /**
     * Reached from QqHelper.startQqAuth.
     */
    static void launchQq(Activity activity) {
        Intent intent = new Intent(activity, ThirdAuthorizeActivity.class);
        // 2 = QQ
        intent.putExtra("platform", 2);
        activity.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the SDK matching the platform set in onCreate; any other code is
        // ignored.
        if (platform == 3) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        } else if (platform == 2) {
            QqHelper.getTencent().a(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks a launch without the extra; such launches, and unknown codes below, finish at
        // once with no event posted.
        int extraPlatform = getIntent().getIntExtra("platform", -1);
        if (extraPlatform == -1) {
            finish();
            return;
        }

        platform = extraPlatform;
        if (extraPlatform == 3) {
            AuthInfo authInfo = new AuthInfo(this,
                    "YOUR_WEIBO_APP_KEY",
                    "http://www.sportsapp.example",
                    "");

            ssoHandler = new SsoHandler(this, authInfo);
            // The authorization outcome arrives in WeiboAuthCallback.
            ssoHandler.authorize(new WeiboAuthCallback());
        } else if (extraPlatform == 2) {
            QqHelper.loginQq(this, new QqAuthListener());
        } else {
            finish();
        }
    }

    /**
     * Inner class, so it can call finish on this activity directly.
     */
    private class WeiboAuthCallback implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle bundle) {
            LogUtil2.error("ThirdAuthEntryActivity", "授权完成！！！！！！！！！！");
            Oauth2AccessToken oauth2AccessToken = Oauth2AccessToken.parseAccessToken(bundle);
            LogUtil2.error("ThirdAuthEntryActivity", "[Oauth2AccessToken] sessionValid=" + oauth2AccessToken.isSessionValid());
            // For an invalid session, the bundle's "code" value, or "" when absent, becomes the
            // error message.
            if (oauth2AccessToken.isSessionValid()) {
                WeiboHelper.saveToken(oauth2AccessToken);
                // The dialog stays up until WeiboUserInfoListener dismisses it.
                DialogUtil.showProgress(ThirdAuthorizeActivity.this);
                WeiboHelper.fetchUserInfo(new WeiboUserInfoListener(ThirdAuthorizeActivity.this));
            } else {
                DialogUtil.dismissProgress();
                String code = bundle.getString("code", "");
                LogUtil2.error("ThirdAuthEntryActivity", "weibo oauth fail------->" + code);
                EventBus.getDefault().post(AuthResult.createError(code));
                finish();
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            LogUtil2.error("ThirdAuthEntryActivity", e.getMessage());
            EventBus.getDefault().post(AuthResult.createError(e.getMessage()));
            finish();
        }

        @Override
        public void onCancel() {
            EventBus.getDefault().post(AuthResult.createCancel());
            finish();
        }
    }

    /**
     * Static with a WeakReference so the pending request does not keep the activity alive. A
     * result that arrives after the activity is gone or finishing is dropped, and no event is
     * posted.
     */
    private static class WeiboUserInfoListener implements RequestListener {
        private WeakReference<ThirdAuthorizeActivity> activityRef;

        private WeiboUserInfoListener(ThirdAuthorizeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onComplete(String response) {
            ThirdAuthorizeActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            DialogUtil.dismissProgress();
            LogUtil2.error("ThirdAuthEntryActivity", "weibo user info-------->" + response);
            // The success event carries the user parsed from the raw response.
            UserInfo userInfo = WeiboHelper.parseUserInfo(response);
            EventBus.getDefault().post(AuthResult.createSuccess(userInfo));
            activity.finish();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            ThirdAuthorizeActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            DialogUtil.dismissProgress();
            LogUtil2.error("ThirdAuthEntryActivity", "获取用户信息失败" + e.getMessage());
            EventBus.getDefault().post(AuthResult.createError(e.getMessage()));
            activity.finish();
        }
    }

    /**
     * On success the token is parsed, persisted and cached before the user-info request, because
     * parseQqUserInfo later reads the cached token.
     */
    private class QqAuthListener implements IUiListener {

        @Override
        public void onComplete(Object object) {
            LogUtil2.error("ThirdAuthEntryActivity", "认证完成！！！！！！！！");
            // Assumes the SDK delivers a JSONObject; any other type throws ClassCastException.
            QqHelper.saveQqToken(QqHelper.parseQqToken((JSONObject) object));
            DialogUtil.showProgress(ThirdAuthorizeActivity.this);
            QqHelper.getQqUserInfo(new QqUserInfoListener(ThirdAuthorizeActivity.this));

        }

        @Override
        public void onError(UiError uiError) {
            LogUtil2.error("ThirdAuthEntryActivity", "[QQ auth failed detail[" + uiError.c + "]]");
            // No progress dialog is showing yet on this path, so none is dismissed.
            EventBus.getDefault().post(AuthResult.createError(uiError.b));
            finish();
        }

        @Override
        public void onCancel() {
            LogUtil2.error("ThirdAuthEntryActivity", "[QQ auth cancelled]");
            EventBus.getDefault().post(AuthResult.createCancel());
            finish();
        }
    }

    /**
     * Same weak-reference pattern as WeiboUserInfoListener, applied to the QQ user-info request.
     */
    private static class QqUserInfoListener implements IUiListener {

        private WeakReference<ThirdAuthorizeActivity> activityRef;

        private QqUserInfoListener(ThirdAuthorizeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onComplete(Object object) {
            ThirdAuthorizeActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            DialogUtil.dismissProgress();
            LogUtil2.warn("ThirdAuthEntryActivity", "QQ user info------->" + object.toString());
            // Combines this JSON with the token cached by QqAuthListener.onComplete.
            UserInfo userInfo = QqHelper.parseQqUserInfo((JSONObject) object);
            EventBus.getDefault().post(AuthResult.createSuccess(userInfo));
            activity.finish();
        }

        @Override
        public void onError(UiError uiError) {
            ThirdAuthorizeActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            LogUtil2.warn("ThirdAuthEntryActivity", "[get QQ user info failed ]->" + uiError.b);
            DialogUtil.dismissProgress();
            EventBus.getDefault().post(AuthResult.createError(uiError.b));
            activity.finish();
        }

        @Override
        public void onCancel() {
            ThirdAuthorizeActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            LogUtil2.warn("ThirdAuthEntryActivity", "[get QQ user info cancelled]");
            DialogUtil.dismissProgress();
            // A cancelled lookup is reported as a cancel even though the login itself succeeded.
            EventBus.getDefault().post(AuthResult.createCancel());
            activity.finish();
        }
    }
}
