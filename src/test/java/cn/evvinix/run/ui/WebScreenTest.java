package cn.evvinix.run.ui;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.app.common.ui.WebViewFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-app browser: WebViewActivity hosts WebViewFragment, whose resume hook (onResume2, run by
 * BaseFragment) loads the page given in the "url" extra.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    @Test
    public void webScreenLoadsItsPageWhenShown() throws Exception {
        String url = "http://127.0.0.1/activity/page.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", url).putExtra("title", "Page");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        StandIn.settle(100);

        WebViewFragment fragment = (WebViewFragment) activity.getSupportFragmentManager()
                .findFragmentById(cn.evvinix.run.R.id.container);
        WebView webView = fragment.getWebView();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }
}
