/*
 * Hosts a WebViewFragment for a URL passed in the Intent and adds a title bar, a share menu and
 * back navigation around it. initViews hands the url and cookie extras to the fragment.
 * setShareInfo adds the share menu item, stores the share texts and starts a thumbnail download
 * when the image URL changes. The share dialog passes its numeric target to one of four share
 * methods, each of which also reports the share to AnalyticsReporter. Back first walks the WebView
 * history, and closing a task-root instance while MainActivity.instance is null opens MainActivity
 * first.
 */
package cn.evvinix.run.app.common.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.thirdsocial.QqHelper;
import cn.evvinix.run.thirdsocial.WeiboHelper;
import cn.evvinix.run.thirdsocial.WeixinHelper;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.ViewUtil;
import cn.evvinix.run.utils.callback.AuthListener;
import cn.evvinix.run.utils.callback.DownloadTask;

public class WebViewActivity extends BaseActivity {

    private static String TAG = "WebViewActivity";

    private WebViewFragment fragment;
    private String title;
    private String imageUrl;
    private String pageUrl;

    private String shareContent;
    private String shareSubtitle;
    private Bitmap shareThumb;

    /**
     * Only the url extra is set here, so title and cookie arrive null: no title is set and the
     * fragment gets a null cookie.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    /**
     * A null Intent leaves title and cookie empty and pageUrl null. The local title hides the
     * field of the same name, which only setShareInfo assigns.
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
        String cookie = "";
        String title = "";
        Bundle arguments = new Bundle();
        Intent intent = getIntent();
        if (intent != null) {
            pageUrl = intent.getStringExtra("url");
            title = intent.getStringExtra("title");
            cookie = intent.getStringExtra("cookie");
        }
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug(TAG, "[url----->]" + pageUrl);
        }
        if (!TextUtils.isEmpty(title)) {
            titleBar.setTitle(title);
        }
        arguments.putString("url", pageUrl);
        arguments.putString("cookie", cookie);
        fragment = (WebViewFragment) WebViewFragment.newInstance(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    protected void initTitleBar() {
        // When this is the only Activity in its task and MainActivity.instance is null,
        // MainActivity is started before finishing. In every case the arrow finishes the page
        // without walking the WebView history.
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!WebViewActivity.this.isTaskRoot() || MainActivity.instance != null) {
                } else {
                    Intent intent = new Intent(WebViewActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });
        ViewUtil.elevateView(titleBar);
    }

    @Override
    protected void initData() {

    }

    public void updateTitle(String title) {
        titleBar.setTitle(title);
    }

    /**
     * Each call reinstalls the share menu action and overwrites the texts. The thumbnail is
     * downloaded only when imageUrl is non-null and differs from the previous one, so repeated
     * calls with the same image keep the current shareThumb.
     */
    public void setShareInfo(String title, String imageUrl, String shareContent, String shareSubtitle) {
        titleBar.setMenuAction(R.menu.menu_share, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                showShareMenu();
                return true;
            }
        });
        this.title = title;
        this.shareContent = shareContent;
        this.shareSubtitle =  shareSubtitle;
        if (!TextUtils.equals(this.imageUrl, imageUrl)) {
            this.imageUrl = imageUrl;
            if (this.imageUrl != null) {
                downloadThumb();
            }
        }
        LogUtil2.debug(TAG, "[title] = " + title);
    }

    /**
     * Each share method passes the page URL, texts and thumbnail to a helper, then reports the
     * share to AnalyticsReporter with a label and a numeric code.
     */
    private void shareToWeibo() {
        WeiboHelper.shareWebpage(this,pageUrl, shareContent, shareSubtitle, shareThumb);
        AnalyticsReporter.reportShare(this, "Weibo", pageUrl);
        AnalyticsReporter.reportOp401(3, pageUrl);
    }

    private void shareToWechatSession() {
        WeixinHelper.shareWebpageTimeline(pageUrl, shareContent, shareSubtitle, shareThumb);
        AnalyticsReporter.reportShare(this, "Wechat_session", pageUrl);
        AnalyticsReporter.reportOp401(1, pageUrl);
    }

    private void shareToWechatTimeline() {
        WeixinHelper.shareWebpageSession(pageUrl, shareContent, shareSubtitle, shareThumb);
        AnalyticsReporter.reportShare(this, "Wechat_timeline", pageUrl);
        AnalyticsReporter.reportOp401(2, pageUrl);
    }

    private void shareToQQ() {
        QqHelper.shareWebPageWithImageToQq(this, pageUrl, shareContent, shareSubtitle, imageUrl);
        AnalyticsReporter.reportShare(this, "QQ", pageUrl);
        AnalyticsReporter.reportOp401(4, pageUrl);
    }

    /**
     * Downloads the image to temp.jpg in the save directory. The onUpdate callback decodes that
     * file into shareThumb, onSuccess only logs the progress, and errors are ignored. An exception
     * while creating or starting the task is logged and leaves shareThumb unchanged.
     */
    private void downloadThumb() {
        try {
            DownloadTask downloadTask = new DownloadTask(this, imageUrl,
                    LocalFileUtil.getSaveDirPath() + "/temp.jpg", new AuthListener() {

                @Override
                public void onStart() {

                }

                @Override
                public void onError(int error) {

                }

                @Override
                public void onSuccess(DownloadTask downloadTask) {
                    if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug(TAG, "[download progress] = " + downloadTask.getProgress());
                }
                }

                @Override
                public void onUpdate(DownloadTask downloadTask) {
                    LogUtil2.debug(TAG, "download finished");
                    shareThumb = BitmapFactory.decodeFile(LocalFileUtil.getSaveDirPath() + "/" + "temp.jpg");
                }
            });
            downloadTask.execute();
        } catch (Exception e) {
            if (LogUtil2.isErrorEnabled()) {
                LogUtil2.error(TAG, "download file error");
            }
        }
    }

    /**
     * Before dispatch, every target other than 5 gets the bundled share icon if no downloaded
     * thumbnail exists yet. Targets 2, 0, 1 and 3 go to the four share methods, and any other
     * value shares nothing. The QQ share receives imageUrl rather than the bitmap.
     */
    private void showShareMenu() {
        ShareDialog shareDialog = new ShareDialog(this, false);
        shareDialog.setTitleRes(R.string.share);
        shareDialog.setListener(new ShareDialog.ShareListener() {
            @Override
            public void onTargetSelected(int target) {
                if (target != 5 && shareThumb == null) {
                    shareThumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share);
                }
                if (target == 2) {
                    shareToWeibo();
                } else if (target == 0) {
                    shareToWechatSession();
                } else if (target == 1) {
                    shareToWechatTimeline();
                } else if (target == 3) {
                    shareToQQ();
                }
            }
        });
        shareDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Goes back within the WebView while it has history. Only after that does the Activity close,
     * first starting MainActivity under the same task-root rule as the title bar's back arrow.
     */
    @Override
    public void onBackPressed() {
        WebView webView = fragment.getWebView();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            if (this.isTaskRoot() && MainActivity.instance == null) {
                startActivity(new Intent(this, MainActivity.class));
            }
            super.onBackPressed();
        }
    }

}
