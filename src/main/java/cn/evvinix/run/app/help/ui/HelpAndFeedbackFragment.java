/*
 * Shows a FAQ web page with a feedback button that opens FeedbackActivity. The WebView is set up
 * and loaded in onResume2, and each link tapped inside it is opened in HelpDetailActivity rather
 * than followed in place. The title bar's back action finishes the host activity.
 */
package cn.evvinix.run.app.help.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.setting.ui.FeedbackActivity;

public class HelpAndFeedbackFragment extends BaseFragment {
    @Override
    protected void initViews(View viewHierachy, Bundle savedInstanceState) {
        viewHierachy.findViewById(R.id.btn_feedback).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_help_and_feedback;
    }

    @Override
    protected void onStart2() {
        titleBar.setTitle(R.string.help_and_feedback);
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    @Override
    protected void onResume2() {
        // Runs on every resume, so the settings are reapplied and the page is loaded again each
        // time the fragment comes back to the foreground.
        WebView webView = (WebView) getView().findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(true);
        // Cached content is used whenever present, even if stale, and the network is used only on
        // a cache miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptEnabled(true);// enable js
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);// remove zoom control
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(false);
        webView.setWebViewClient(new HelpUrlClient());
        webView.loadUrl("http://www.helpsite.example/h5/site/faq.html");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_feedback) {
            startActivity(new Intent(getActivity(), FeedbackActivity.class));
        }
    }

    /**
     * Returning true for every URL stops the WebView from loading it itself; a non-empty URL is
     * passed to HelpDetailActivity under "intent_qa_url", and an empty one only shows a failure
     * toast.
     */
    private class HelpUrlClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (TextUtils.isEmpty(url)) {
                showToast(R.string.toast_operation_fail_try_again);
            }else{
                Intent intent = new Intent(getActivity(), HelpDetailActivity.class);
                intent.putExtra("intent_qa_url", url);
                startActivity(intent);
            }
            return true;
        }
    }
}
