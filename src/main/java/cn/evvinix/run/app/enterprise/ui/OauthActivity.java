/*
 * Runs a campus login in a WebView: initData loads oauthUrl, and the WebViewClient watches each
 * navigation for a URL starting with callbackUrl. That URL is not shown but fetched with Volley,
 * and its JSON reply supplies loginID, accessToken and platform. doLogin builds a UserInfo from
 * them, stores it on MyApplication, posts it on the default EventBus and closes the screen. The
 * chrome client toggles a progress bar, and onDestroy clears the WebView cache and all cookies.
 */
package cn.evvinix.run.app.enterprise.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.thirdsocial.UserInfo;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class OauthActivity extends BaseActivity  {

    private static final String TAG = "OauthActivity";

    public static void start(Context context, String oauthUrl, String callbackUrl) {
        Intent intent = new Intent(context, OauthActivity.class);
        intent.putExtra("oauth_url", oauthUrl);
        intent.putExtra("callback_url", callbackUrl);
        context.startActivity(intent);
    }

    private WebView webView;
    private ProgressBar progressBar;
    private String oauthUrl; // oauth url
    private String callbackUrl; // 回调url

    /**
     * 请求授权信息
     */
    private void loadOauthInfo(String callbackUrl) {
        // The intercepted redirect URL is fetched as-is with a GET; the progress dialog opened
        // below is dismissed in both the success and the error listener.
        StringRequest request = new StringRequest(Request.Method.GET, callbackUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DialogUtil.dismissProgress();
                        try {
                            LogUtil2.debug(TAG, "[getOauthInfo] = " + response);
                            JSONObject object = new JSONObject(response);
                            // optInt yields 0 when errCode is absent, so such a reply is handled
                            // as success; the other opt getters give an empty string or 0 for
                            // missing fields.
                            int errCode = object.optInt("errCode");
                            if (errCode == 0) {
                                loginId = object.optString("loginID");
                                accessToken = object.optString("accessToken");
                                platform = object.optInt("platform");
                                doLogin();
                            } else {
                                showToastMessage("授权失败，请重试");
                            }
                        } catch (JSONException e) {
                            showToastMessage("授权失败，请重试");
                            LogUtil2.error(TAG, "json error", e);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogUtil.dismissProgress();
                showToastMessage("授权失败，请重试");
                LogUtil2.error(TAG, "getOauthInfo " + error.getMessage(), error);
            }
        });
        // The cancelable progress dialog is shown before the request is added to the application's
        // Volley queue from getAnalyticsClient.
        DialogUtil.showCancelableProgress(this, true);
        MyApplication.getInstance().getAnalyticsClient().add(request);
    }

    /**
     * 执行登录
     */
    private void doLogin() {
        LogUtil2.debug(TAG, "doLogin");
        // accessToken fills both the access token and the union id, and socialUserName both the
        // session token and the server key; createdAt is the current time.
        UserInfo userInfo = new UserInfo();
        userInfo.setOpenId(loginId);
        userInfo.setAccessToken(accessToken);
        userInfo.setSessionToken(socialUserName);
        userInfo.setPlatform(platform);
        userInfo.setExpiresAt(expireTime);
        userInfo.setCreatedAt(System.currentTimeMillis());
        userInfo.setUnionId(accessToken);
        userInfo.setServerKey(socialUserName);
        // The UserInfo is stored on MyApplication before it is posted, and finish then closes the
        // login page.
        MyApplication.setThirdSocial(userInfo);
        EventBus.getDefault().post(userInfo);
        finish();
    }

    private String loginId;
    private String accessToken;
    private String socialUserName;
    private long expireTime;
    private int platform;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tsinghua_oauth;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        // JavaScript and DOM storage are enabled for the login page; LOAD_NO_CACHE always fetches
        // from the network, and initial scale 1 with a wide viewport shows the page zoomed out.
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setInitialScale(1);
        webView.setWebViewClient(new OauthWebViewClient());
        webView.setWebChromeClient(new OauthWebChromeClient());
    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitle("校园认证");
    }

    @Override
    protected void initData() {
        oauthUrl = getIntent().getStringExtra("oauth_url");
        callbackUrl = getIntent().getStringExtra("callback_url");
        // Only oauthUrl is loaded; callbackUrl serves purely as the prefix that marks the redirect
        // to intercept.
        webView.loadUrl(oauthUrl);
    }

    public void clearCookies() {
        // createInstance is called before CookieManager because older Android versions need a
        // CookieSyncManager to exist first.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public void onClick(View v) {

    }

    private class OauthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil2.debug(TAG, "[url] = " + url);
            // Returning true keeps the WebView from loading the callback, since the app fetches it
            // itself; any other URL returns false and loads normally.
            if (url.startsWith(callbackUrl)) {
                loadOauthInfo(url);
                return true;
            }
            return false;
        }
    }

    private class OauthWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The bar hides once progress passes 90 and reappears for lower values, such as when a
            // new page starts loading.
            if (newProgress > 90) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the cache and all cookies on exit means the next visit starts without the
        // previous login session in the WebView.
        webView.clearCache(true);
        clearCookies();
    }
}
