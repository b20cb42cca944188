/*
 * Runs a confirmation screen: the user taps an acceptance image to tick it, and only then does the
 * enable button lead to VIPApplicationActivity, while the disable button opens a dialog built from
 * the uninsurable layout. The tick state lives in `accepted`, which initData resets and onClick
 * flips, and onClick keeps the image level and the enable button in step with it. The title bar's
 * share menu builds a ShareDialog whose link embeds the current profile's encryptedUserid.
 */
package cn.evvinix.run.app.vip.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.common.ui.ShareDialog;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.utils.BackNavigationListener;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.FeatureFlags;
import cn.evvinix.run.utils.ViewUtil;

public class VIPApplyACKActivity extends BaseActivity {

    private ImageView acceptationView;
    private TextView disableButton;
    private TextView enableButton;

    /**
     * Mirrors the tick, and onClick always writes it to the image level (1 ticked, 0 not) and to
     * enableButton's enabled state.
     */
    private boolean accepted;

    /**
     * Returns true so the toolbar treats the share menu click as handled.
     */
    private boolean share() {
        Bitmap shareThumb = BitmapUtil.decodeSampledResource(getResources(), R.drawable.img_vip_share, 1);
        ShareDialog dialog = new ShareDialog(this, false);
        dialog.setTitleRes(R.string.share);
        String shareUrl = getShareUrl();
        dialog.setListener(new ShareDialog.ShareAction(this, shareUrl, "成为示例运动会员 尊享【重疾保险保障+赛事免费名额】多重福利", "我们准备了96场马拉松，3150个免费参赛名额，任你挑选", shareThumb, null));
        dialog.show();
        return true;
    }

    /**
     * FeatureFlags.enabled picks one of two fixed share pages, and both append the profile's
     * encryptedUserid, so a profile must be present when this runs.
     */
    private String getShareUrl() {
        UserBaseInfoBean profile = MyApplication.getUserProfile();
        if (FeatureFlags.enabled) {
            return "http://www.sportsapp.example/h5/wqt/vipTest/index.html?aid=YOUR_TEST_AID&userID=" + profile.encryptedUserid;
        } else {
            return "http://dist.sportsapp.example/h5/at/vipMng/index.html?aid=YOUR_AID&userID=" + profile.encryptedUserid;
        }
    }

    private void showUninsurableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.theme_EnterpriseAuthUserInfoDialog);
        // Only a custom view is set, with no buttons or listeners, so any further action comes
        // from views inside that layout.
        AlertDialog dialog = builder.setView(R.layout.dialog_uninsurable).create();
        dialog.show();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_vip_apply_ack;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        acceptationView = (ImageView) findViewById(R.id.iv_acceptation);
        disableButton = (TextView) findViewById(R.id.btn_disable);
        enableButton = (TextView) findViewById(R.id.btn_enable);

        // The activity is the single listener for all three views, and onClick tells them apart by
        // object identity.
        acceptationView.setOnClickListener(this);
        disableButton.setOnClickListener(this);
        enableButton.setOnClickListener(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new BackNavigationListener(this));
        titleBar.setTitle("会员权益");
        titleBar.setMenuAction(R.menu.menu_share, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return share();
            }
        });
        ViewUtil.elevateView(titleBar);
    }

    @Override
    protected void initData() {
        // Only the field is reset here; enableButton keeps whatever enabled state the layout gives
        // it until the first tap on the image.
        accepted = false;
    }

    @Override
    public void onClick(View v) {
        // Example: the first tap turns accepted from false to true, sets level 1 and enables the
        // button, and a second tap goes back to level 0 and disables it.
        if (v == acceptationView) {
            accepted = !accepted;
            acceptationView.setImageLevel(accepted ? 1 : 0);
            enableButton.setEnabled(accepted);
        } else if (v == enableButton) {
            startActivity(new Intent(this, VIPApplicationActivity.class));
        } else if (v == disableButton) {
            showUninsurableDialog();
        }
    }
}
