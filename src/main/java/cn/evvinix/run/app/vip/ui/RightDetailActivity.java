/*
 * Shows one VIP right, with the layout chosen from the index passed in by start, plus a share
 * menu. On the disease insurance layout only, it also offers two buttons that open web pages.
 * start stores the index under the extra key that getLayoutId reads back, so both places must use
 * the same key. A single onClick serves both web buttons and tells them apart by view id.
 */
package cn.evvinix.run.app.vip.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.common.ui.ShareDialog;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.utils.BackNavigationListener;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.FeatureFlags;

/**
 * Introduces one VIP right. The clause and claims description buttons open the matching web page.
 */
public class RightDetailActivity extends BaseActivity {

    /**
     * @param context context used to start the page
     * @param type    right to show: 0 disease insurance, 1 competition, 2 benefits, 3 course,
     *                4 discount, any other value the VIP identity
     */
    public static void start(Context context, int type) {
        // The index goes into the "intent_right_index" extra, which getLayoutId reads back.
        Intent intent = new Intent(context, RightDetailActivity.class);
        intent.putExtra("intent_right_index", type);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        // A missing extra defaults to 0, the disease insurance layout. Indexes 0 to 4 each pick
        // their own layout; any other value, such as 5 from MyVIPActivity's sixth button or -1,
        // picks the VIP identity layout.
        int index = getIntent().getIntExtra("intent_right_index", 0);
        return index == 0 ? R.layout.activity_right_detail_for_disease :
                index == 1 ? R.layout.activity_right_detail_for_competition :
                        index == 2 ? R.layout.activity_right_detail_for_benefits :
                                index == 3 ? R.layout.activity_right_detail_for_course :
                                        index == 4 ? R.layout.activity_right_detail_for_discount :
                                                R.layout.activity_right_detail_for_vip_identity;
    }

    /**
     * Only the disease insurance's layout holds its clause and claims description buttons.
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
        View view = findViewById(R.id.btn_clause);
        if (view != null) {
            view.setOnClickListener(this);
            findViewById(R.id.btn_desc).setOnClickListener(this);
        }
    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new BackNavigationListener(this));
        titleBar.setTitle("权益介绍");
        titleBar.setBackgroundColor(Color.TRANSPARENT);
        // share returns true so the menu click counts as handled.
        titleBar.setMenuAction(R.menu.menu_share, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return share();
            }
        });
    }

    /**
     * Builds the same share dialog as MyVIPActivity: a user-specific link, a fixed title and
     * description, and the bundled share image.
     */
    private boolean share() {
        final Bitmap bm = BitmapUtil.decodeResource(getResources(), R.drawable.img_vip_share, 1);
        ShareDialog shareDialog = new ShareDialog(this, false);
        shareDialog.setTitleRes(R.string.share);
        String shareUrl = buildShareUrl();
        shareDialog.setListener(new ShareDialog.ShareAction(this,
                shareUrl,
                "成为星辰运动会员 尊享【重疾保险保障+赛事免费名额】多重福利",
                "我们准备了96场马拉松，3150个免费参赛名额，任你挑选",
                bm, null));
        shareDialog.show();
        return true;
    }

    /**
     * Chooses between two page addresses by FeatureFlags.enabled and appends the user's
     * encryptedUserid unencoded as the userID value.
     */
    private String buildShareUrl() {
        UserBaseInfoBean user = MyApplication.getUserProfile();
        return FeatureFlags.enabled ?
                "http://www.vipclub.example/h5/wqt/vipTest/index.html?aid=YOUR_TEST_AID&userID=" + user.encryptedUserid :
                "http://dist.vipclub.example/h5/at/vipMng/index.html?aid=YOUR_AID&userID=" + user.encryptedUserid;
    }

    @Override
    protected void initData() {
        buildShareUrl();
    }

    @Override
    public void onClick(View view) {
        // Only btn_clause and btn_desc get this listener, so any click other than btn_clause opens
        // the claims settlement page.
        Intent intent = new Intent(this, WebViewActivity.class);
        if (view.getId() == R.id.btn_clause) {
            intent.putExtra("url", "http://dist.vipclub.example/h5/at/vipMng/html/insurance_clause.html");
        } else {
            intent.putExtra("url", "http://dist.vipclub.example/h5/at/vipMng/html/settlement_of_claims.html");
        }
        startActivity(intent);
    }
}
