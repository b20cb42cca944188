/*
 * Shows the About screen: a version label and four clickable items. initViews makes the activity
 * the click listener for those items. onClick then dispatches on the view id to open the first-use
 * tips screen, open the about page in WebViewActivity, or copy an official account string to the
 * clipboard with a toast. Long-pressing the version label shows the channel from ChannelUtil. The
 * title bar's back button finishes the activity.
 */
package cn.evvinix.run.app.setting.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.utils.ChannelUtil;

/**
 * 关于页面
 **/

public class AboutActivity extends BaseActivity {

    /**
     * Copies the text of the string resource, not the label. The label only names the clip, and a
     * toast confirms the copy.
     */
    private void copyToClipboard(String label, int messageRes) {
        String message = getString(messageRes);
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(label, message);
        clipboardManager.setPrimaryClip(clipData);
        showToast(R.string.copied);
    }

    private void openAboutWebPage() {
        Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
        // The page title and address go to WebViewActivity as the extras "title" and "url".
        intent.putExtra("title", "关于我们");
        intent.putExtra("url", "http://stridely.example/h5/site/about.html");
        startActivity(intent);
    }

    private void openFirstUsingTips() {
        Intent intent = new Intent(AboutActivity.this, FirstUsingPopTipsActivity.class);
        startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Each of these views reports to this activity's onClick, which tells them apart by id.
        findViewById(R.id.tv_newcome_welcome).setOnClickListener(this);
        findViewById(R.id.tv_about_runagain).setOnClickListener(this);
        findViewById(R.id.btn_official_weibo).setOnClickListener(this);
        findViewById(R.id.btn_official_weixin).setOnClickListener(this);

        TextView tvVersion = (TextView) findViewById(R.id.tv_app_version);
        tvVersion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showToastMessage(ChannelUtil.getChannel(AboutActivity.this));
                // Returning true consumes the long press, so no ordinary click is handled as well.
                return true;
            }
        });
        // Builds the label from the app name, the word Stridely and a fixed version string, not
        // from package metadata.
        tvVersion.setText(String.format("%s Stridely %s", getString(R.string.app_name), "3.0.6"));
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle(R.string.about_runagain);
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_newcome_welcome:
                openFirstUsingTips();
                break;
            case R.id.tv_about_runagain:
                openAboutWebPage();
                break;
            case R.id.btn_official_weibo:
                copyToClipboard("Stridely官方微博", R.string.runagain_weibo);
                break;
            case R.id.btn_official_weixin:
                copyToClipboard("Stridely官方微信", R.string.runagain_weixin);
                break;

            // Clicks from any other view are ignored.
            default:
                break;
        }
    }
}
