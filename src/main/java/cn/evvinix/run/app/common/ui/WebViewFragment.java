/*
 * Hosts a pull-to-refresh WebView that loads the URL given in the fragment arguments, optionally
 * seeding a cookie for the app's server first. It intercepts navigations to certain H5 pages and
 * handles them natively. WebViewClientImpl routes profile, payment, third-party login and
 * health-book URLs to app screens, payment SDKs or an EventBus post, and records a userID-tagged
 * URL for other links on the configured server. JsBridge, exposed to scripts as "Android", passes
 * share metadata to a hosting WebViewActivity once, and WebChromeClientImpl drives the progress
 * bar and sends the first title to that activity. The url field is shared by resume, refresh and
 * the navigation handler, which keeps it at the latest allowed page.
 */
package cn.evvinix.run.app.common.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.AppConfig;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.common.listener.ContactListListener;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.vip.ui.VIPApplyACKActivity;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.payment.AliPayManager;
import cn.evvinix.run.payment.PaymentHelper;
import cn.evvinix.run.thirdsocial.UserInfo;
import cn.evvinix.run.thirdsocial.UserInfoFactory;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.FeatureFlags;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;
import de.greenrobot.event.EventBus;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends BaseFragment {


    /**
     * Starts as the "url" argument and is overwritten by every navigation the WebView is allowed
     * to load, so refresh and resume reload the latest page rather than the first.
     */
    private String url;
    private String cookie;
    private PullToRefreshWebView refreshLayout;
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Set once the first non-empty title has been forwarded, so titles of later pages do not
     * change the activity title.
     */
    private boolean titleReceived;
    /**
     * Set by JsBridge after share info is posted; JavascriptInterface calls arrive off the UI
     * thread, and the flag is never reset for this fragment.
     */
    private boolean pageLoaded;

    public static BaseFragment newInstance(Bundle args) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onStart2() {

    }

    /**
     * Reads type and orderInfo from the query. For type "0" the already-decoded orderInfo goes to
     * AliPayManager; for type "1" it is URL-decoded once more before PaymentHelper.pay. Any other
     * or missing type does nothing. A failure such as a null orderInfo with type "1", which makes
     * the decode throw, is logged and shown as a toast.
     */
    private void handlePayment2(String rawUrl) {
        LogUtil2.debug("WebViewFragment", "handlePayment() called with: url = [" + rawUrl + "]");
        try {
            LogUtil2.debug("WebViewFragment", "handlePayment() called with:decode url = [" + rawUrl + "]");
            Uri uri = Uri.parse(rawUrl);
            final String type = uri.getQueryParameter("type");
            String orderInfo = uri.getQueryParameter("orderInfo");
            LogUtil2.debug("WebViewFragment", "orderInfo = " + orderInfo);
            if ("0".equals(type)) {
                AliPayManager aliPayManager = new AliPayManager(getActivity());
                aliPayManager.pay(orderInfo);
            } else if ("1".equals(type)) {
                orderInfo = URLDecoder.decode(orderInfo, "utf-8");
                LogUtil2.debug("WebViewFragment", "decode orderInfo = " + orderInfo);
                PaymentHelper.pay(orderInfo);
            }
        } catch (Exception e) {
            LogUtil2.debug("WebViewFragment", "handlePayment: " + e.getMessage());
            showToastMessage("支付失败，请重试");
        }
    }

    /**
     * Reloads the url on every resume, not only the first. When a cookie argument exists, it is
     * set together with platform=android for the base URL that FeatureFlags selects, and synced
     * before loading so the request carries it.
     */
    @Override
    protected void onResume2() {
        if (!TextUtils.isEmpty(url)) {
            if (!TextUtils.isEmpty(cookie)) {
                LogUtil2.debug("WebViewFragment", "[cookie] set");
                CookieSyncManager.createInstance(getActivity());
                CookieManager cookieManager = CookieManager.getInstance();
                String baseUrl = FeatureFlags.enabled ? AppConfig.serverUrl : AppConfig.downloadUrl;
                cookieManager.setCookie(baseUrl, cookie);
                cookieManager.setCookie(baseUrl, "platform=android");
                CookieSyncManager.getInstance().sync();
                webView.loadUrl(url);
            } else {
                webView.loadUrl(url);
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * JavaScript must stay enabled for pages to reach the "Android" bridge. Initial scale 1
     * combined with a wide viewport makes the page fit the screen width. Pull-to-refresh reloads
     * the url field, not whatever the WebView currently shows.
     */
    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        refreshLayout = (PullToRefreshWebView) view.findViewById(R.id.webview);
        webView = refreshLayout.getRefreshableView();
        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Caps the HTML5 application cache at 8 MB (8 × 1024 × 1024 bytes) inside the app's cache
        // directory.
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        String appCachePath = MyApplication.getInstance().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);


        webView.setInitialScale(1);
        webView.setWebViewClient(new WebViewClientImpl());
        webView.setWebChromeClient(new WebChromeClientImpl());
        webView.addJavascriptInterface(new JsBridge(this), "Android");

        refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

            @Override
            public void onRefresh(PullToRefreshBase<WebView> refreshView) {
                webView.loadUrl(url);
            }

        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_web_view;
    }

    /**
     * Arguments are read here, before initViews and onResume2 use url; with no arguments url stays
     * null and onResume2 loads nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            url = args.getString("url");
            cookie = args.getString("cookie");
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    /**
     * Holds the fragment weakly, so the object registered with the page does not keep a destroyed
     * fragment reachable.
     */
    public static class JsBridge {
        WeakReference<WebViewFragment> fragmentRef;

        JsBridge(WebViewFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Parses the JSON string off the UI thread and posts setShareInfo to the WebView's thread
         * with title, shareAva, shareTitle and shareDesc; keys that are absent become empty
         * strings through optString. Only the first call per fragment takes effect, and only when
         * the host is a WebViewActivity. Malformed JSON is ignored.
         */
        @JavascriptInterface
        public void viewLoaded(final String json) {
            LogUtil2.debug("WebViewFragment", "viewLoad");
            LogUtil2.debug("WebViewFragment", "[json] = " + json);
            try {
                final JSONObject json1 = new JSONObject(json);
                WebViewFragment fragment = fragmentRef.get();
                if (fragment != null && fragment.getActivity() instanceof WebViewActivity) {
                    final WebViewActivity activity = (WebViewActivity) fragment.getActivity();
                    if (!fragment.pageLoaded) {
                        fragment.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (activity != null) {
                                    activity.setShareInfo(json1.optString("title"), json1.optString("shareAva"), json1.optString("shareTitle"), json1.optString("shareDesc"));
                                }
                            }
                        });
                        fragment.pageLoaded = true;
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    private class WebViewClientImpl extends WebViewClient {

        /**
         * Matches the path as a substring anywhere in the URL, unlike the host-and-path check in
         * isPage.
         */
        private boolean isHealthbookUrl(String url) {
            if (FeatureFlags.enabled) {
                return url.contains("h5/wqt/vipTest/html/healthbook.html");
            } else {
                return url.contains("h5/at/vipMng/html/healthbook.html");
            }
        }

        private boolean isPage(String url, String host, String path) {
            Uri uri = Uri.parse(url);
            String urlHost = uri.getHost();
            if (urlHost == null) return false;
            urlHost = urlHost.toLowerCase();
            return (urlHost.equals(host) || urlHost.endsWith("." + host)) && path.equals(uri.getPath());
        }

        /**
         * The raw query must begin with userID, so ?a=1&userID=5 is not treated as a profile link.
         */
        private boolean isUserInfoUrl(String url) {
            if (TextUtils.isEmpty(url)) return false;
            String query = Uri.parse(url).getEncodedQuery();
            if (query == null || !query.startsWith("userID")) return false;
            if (FeatureFlags.enabled) {
                return isPage(url, "www.app.example", "/h5/src/user-info.html");
            } else {
                return isPage(url, "dist.app.example", "/h5/src/user-info.html");
            }
        }

        private boolean isThirdSuccessUrl(String url) {
            if (TextUtils.isEmpty(url)) return false;
            if (FeatureFlags.enabled) {
                return isPage(url, "www.app.example", "/h5/third/suc.html");
            } else {
                return isPage(url, "dist.app.example", "/h5/third/suc.html");
            }
        }

        private boolean isToPayUrl(String url) {
            if (TextUtils.isEmpty(url)) return false;
            if (FeatureFlags.enabled) {
                return isPage(url, "app.example", "/h5/wqt/vipTest/html/toPay.html");
            } else {
                return isPage(url, "dist.app.example", "/h5/at/vipMng/html/toPay.html");
            }
        }

        /**
         * Checks run in a fixed order and the first match wins; matched pages return true, so the
         * WebView does not load them. For other URLs on the configured server, a userID parameter
         * is appended, using the encrypted id or, when that is empty, getSyncedAtUnused. The
         * result is stored in url, which refresh and resume use.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            LogUtil2.debug("WebViewFragment", "url = " + url);
            if (isUserInfoUrl(url)) {
                try {
                    handleProfileUrl(url);
                    return true;
                } catch (Exception e) {
                    // If profile handling throws, the same URL is opened in a new WebViewActivity.
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            } else if (isToPayUrl(url)) {
                handlePayment2(url);
                return true;
            } else if (isThirdSuccessUrl(url)) {
                handleThirdLogin(url);
                return true;
            } else if (isHealthbookUrl(url)) {
                openVipApply();
                return true;
            } else if ((FeatureFlags.enabled ? url.startsWith(AppConfig.serverUrl) : url.startsWith(AppConfig.downloadUrl))) {
                url = FormatUtils.appendQuery(url, "userID=" + (TextUtils.isEmpty(MyApplication.getEncryptedUserId2()) ? MyApplication.getSyncedAtUnused
                        () : MyApplication.getEncryptedUserId2()));
            }
            WebViewFragment.this.url = url;
            return false;
        }

        private void openVipApply() {
            startActivity(new Intent(getContext(), VIPApplyACKActivity.class));
        }

        /**
         * A numeric userID opens that profile directly, e.g. userID=123 gives 123, and a literal
         * -1 is treated as non-numeric. A non-numeric id equal to the current user's encrypted id
         * opens the user's own profile via getSyncedAtUnused. Any other string is resolved
         * asynchronously by ContactUtil.sendMessageByName, which opens the profile or shows a
         * failure toast.
         */
        private void handleProfileUrl(String url) {
            Uri uri = Uri.parse(url);
            String uidStr = uri.getQueryParameter("userID");
            long userId = -1;
            try {
                userId = Long.parseLong(uidStr);
            } catch (NumberFormatException e) {
            }
            if (userId != -1) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra("intent_uid", userId);
                getActivity().startActivity(intent);
            } else {
                if (MyApplication.getEncryptedUserId2().equals(uidStr)) {
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra("intent_uid", MyApplication.getSyncedAtUnused());
                    getActivity().startActivity(intent);
                }else {
                    ContactUtil.sendMessageByName((BaseActivity) getActivity(), uidStr, new ContactListListener.Callback2() {
                        @Override
                        public void onResult(SimpleUserInfoBean userInfoBean) {
                            if (userInfoBean != null) {
                                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                                intent.putExtra("intent_uid", userInfoBean.userId);
                                getActivity().startActivity(intent);
                            }else {
                                ((BaseActivity) getActivity()).showToast(R.string.toast_operation_fail_try_again);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Builds a UserInfo from userID, name, token and type, where type must be an integer
         * string for Integer.parseInt. It posts the result on the default EventBus to subscribers
         * and then finishes the hosting activity.
         */
        private void handleThirdLogin(String url) {
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug("WebViewFragment", "doThirdOrganizationLogin.url = " + url);
            }
            Uri uri = Uri.parse(url);
            String userID = uri.getQueryParameter("userID");
            String name = uri.getQueryParameter("name");
            String token = uri.getQueryParameter("token");
            String type = uri.getQueryParameter("type");
            final UserInfo userInfo = UserInfoFactory.buildUserInfo(userID, name, token, Integer.parseInt(type));
            EventBus.getDefault().post(userInfo);
            getActivity().finish();
        }
    }

    private class WebChromeClientImpl extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            LogUtil2.debug("WebViewFragment", "consoleMessage = " + consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }

        /**
         * Progress above 90 counts as done: the refresh indicator is stopped and the bar is
         * hidden. For example, 95 hides the bar, while 90 still shows it at 90.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress > 90) {
                refreshLayout.onRefreshComplete();
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }

        /**
         * Forwards only the first non-empty title, and only when the host is a WebViewActivity.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (!TextUtils.isEmpty(title)) {
                if (!titleReceived && (getActivity() instanceof WebViewActivity)) {
                    ((WebViewActivity) WebViewFragment.this.getActivity()).updateTitle(title);
                    titleReceived = true;
                }
            }
        }
    }
}
