/*
 * Opens a single FAQ answer URL passed in the "intent_qa_url" extra, reusing the help-and-feedback
 * layout with its feedback button. initData closes the activity unless the URL has an http or
 * https scheme, and only then configures and loads the WebView.
 */
package cn.evvinix.run.app.help.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.setting.ui.FeedbackActivity;

public class HelpDetailActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_help_and_feedback;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        findViewById(R.id.btn_feedback).setOnClickListener(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle(R.string.faq);
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        String qaUrlStr = getIntent().getStringExtra("intent_qa_url");
        // A missing or non-web URL finishes at once; the return keeps the WebView from being set
        // up for an activity that is closing.
        if (!isWebUrl(qaUrlStr)) {
            finish();
            return;
        }

        WebView webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // With file access off, this WebView cannot read local files.
        webSettings.setAllowFileAccess(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptEnabled(true);// enable js
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);// remove zoom control
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(false);
        webView.loadUrl(qaUrlStr);
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_feedback) {
            startActivity(new Intent(HelpDetailActivity.this, FeedbackActivity.class));
        }
    }
}
