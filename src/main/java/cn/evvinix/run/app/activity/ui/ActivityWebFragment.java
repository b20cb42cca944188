/*
 * Shows a remote activity-list page in a pull-to-refresh WebView. The URL carries the user id as a
 * query parameter and is rebuilt and loaded whenever onResume2 runs and on each pull.
 * ProgressChromeClient moves the progress bar and ends the pull spinner once loading passes 90.
 * UrlWebViewClient sends each navigation the page starts to WebViewActivity. The title bar button
 * opens the host's drawer, and onPause2 and onStop2 swap its icon.
 */
package cn.evvinix.run.app.activity.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.utils.LogUtil2;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.util.Locale;

public class ActivityWebFragment extends BaseFragment {

    private WebView webView;
    private ProgressBar progressBar;

    public static BaseFragment newInstance() {
        return new ActivityWebFragment();
    }

    private PullToRefreshWebView refreshView;

    @Override
    protected void initViews(View mRoot, Bundle savedInstanceState) {
        refreshView = (PullToRefreshWebView) mRoot.findViewById(R.id.webview);

        webView = refreshView.getRefreshableView();
        progressBar = (ProgressBar) mRoot.findViewById(R.id.progress);

        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        // With the wide viewport on, a 1 percent initial scale opens the page zoomed out as far as
        // the WebView allows.
        webView.setInitialScale(1);
        webView.setWebViewClient(new UrlWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient());

        refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

            @Override
            public void onRefresh(PullToRefreshBase<WebView> refreshView) {
                // The URL is built the same way as in onResume2, so change both together. The
                // encrypted id wins when it is non-empty, else the uid is used, so an empty
                // encrypted id and uid 42 end in "?userId=42".
                String url = String.format(Locale.getDefault(), "%s?userId=%s", MyApplication.getSettings().getActivityListURL(), TextUtils.isEmpty(MyApplication.getEncryptedUserId2()) ? MyApplication.getUid() : MyApplication.getEncryptedUserId2());
                LogUtil2.debug("ActivityFragment", "[activity url] = " + url);
                webView.loadUrl(url);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_activity;
    }

    @Override
    protected void onStart2() {
        titleBar.setTitle("活动");
        // The click casts the host to MainActivity, so any other host throws ClassCastException.
        titleBar.setNavigationView(R.drawable.img_menu_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).getDrawerLayout().openDrawer(Gravity.LEFT);
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onResume2() {
        String url = String.format(Locale.getDefault(), "%s?userId=%s", MyApplication.getSettings().getActivityListURL(), TextUtils.isEmpty(MyApplication.getEncryptedUserId2()) ? MyApplication.getUid() : MyApplication.getEncryptedUserId2());
        LogUtil2.debug("ActivityFragment", "[activity url] = " + url);
        // loadUrl does not pass through shouldOverrideUrlLoading, so this page stays in the
        // fragment while links it opens leave it.
        webView.loadUrl(url);
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // Progress from 91 to 100 counts as done. onRefreshComplete also runs after loads
            // started by onResume2, not only after a pull.
            if (newProgress > 90) {  //hide

                progressBar.setVisibility(View.GONE);
                refreshView.onRefreshComplete();
            } else {    //show
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }

    private class UrlWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the URL itself; the URL opens in
            // WebViewActivity under the "url" extra instead.
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
            return true;
        }
    }

    @Override
    public void onPause2() {
        // Both icon hooks do nothing while titleBar is null.
        if (null != titleBar) titleBar.setNavigationIcon(R.drawable.img_menu_white_with_dot);
    }

    @Override
    public void onStop2() {
        if (null != titleBar) titleBar.setNavigationIcon(R.drawable.img_menu_white);
    }
}
