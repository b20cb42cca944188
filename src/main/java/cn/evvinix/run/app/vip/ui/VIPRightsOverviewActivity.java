/*
 * Shows six membership rights as cards in a ViewPager with a scale-fade page transformer and a
 * CircleIndicator that a page change listener keeps in step. The apply button opens
 * VIPApplyACKActivity, and tapping a card opens RightDetailActivity for that card's index and
 * scrolls the pager to it. RightsPagerAdapter binds each card from two parallel text arrays by
 * position and reuses views that destroyItem removed, through a queue. The title bar is
 * transparent and has the same share menu as the other screens.
 */
package cn.evvinix.run.app.vip.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.common.ui.ShareDialog;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.customviews.CircleIndicator;
import cn.evvinix.run.utils.BackNavigationListener;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.FeatureFlags;
import cn.evvinix.run.utils.ScaleFadeTransformer;
import cn.evvinix.run.utils.ViewUtil;

import java.util.LinkedList;
import java.util.Queue;

public class VIPRightsOverviewActivity extends BaseActivity {

    /**
     * Assigned at the end of initData from the local pager; the adapter's onClick uses it to
     * scroll to the tapped card.
     */
    private ViewPager viewPager;

    private boolean share() {
        Bitmap shareThumb = BitmapUtil.decodeSampledResource(getResources(), R.drawable.img_vip_share, 1);
        ShareDialog dialog = new ShareDialog(this, false);
        dialog.setTitleRes(R.string.share);
        String shareUrl = getShareUrl();
        dialog.setListener(new ShareDialog.ShareAction(this, shareUrl, "成为示例运动会员 尊享【重疾保险保障+赛事免费名额】多重福利", "我们准备了96场马拉松，3150个免费参赛名额，任你挑选", shareThumb, null));
        dialog.show();
        return true;
    }

    private String getShareUrl() {
        UserBaseInfoBean profile = MyApplication.getUserProfile();
        if (FeatureFlags.enabled) {
            return "http://www.sportsapp.example/h5/wqt/vipTest/index.html?aid=YOUR_TEST_AID&userID=" + profile.encryptedUserid;
        } else {
            return "http://dist.sportsapp.example/h5/at/vipMng/index.html?aid=YOUR_AID&userID=" + profile.encryptedUserid;
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_vip_rights_overview;
    }

    /**
     * Left empty; all view lookup and wiring for this screen happens in initData instead.
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new BackNavigationListener(this));
        titleBar.setMenuAction(R.menu.menu_share, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return share();
            }
        });
        titleBar.setTitle("超级会员");
        // Unlike the other screens, the bar is made transparent and not elevated.
        titleBar.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void initData() {
        // This is the only view that uses the activity as its listener, which is why onClick does
        // not check which view was clicked.
        findViewById(R.id.btn_apply).setOnClickListener(this);

        final CircleIndicator indicator = (CircleIndicator) findViewById(R.id.ci_indicator);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new RightsPagerAdapter());
        // Keeps up to three pages alive on each side of the current one, so with six pages
        // destroyItem runs only once the user moves far enough away.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageTransformer(false, new ScaleFadeTransformer(0.8F));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setItemIndex(position);
            }
        });
        // Opens on the second card without animation; the listener is already attached at this
        // point.
        viewPager.setCurrentItem(1, false);
        this.viewPager = viewPager;
        getShareUrl();
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, VIPApplyACKActivity.class));
    }

    private class RightsPagerAdapter extends PagerAdapter implements View.OnClickListener {

        /**
         * FIFO of card views that destroyItem removed from the pager; instantiateItem polls it
         * before it inflates a new card.
         */
        private Queue<View> recycledViews = new LinkedList<>();

        /**
         * rightNames and rightBriefs are read by the same index, so both must keep six entries in
         * matching order.
         */
        private String[] rightNames = new String[]{"专属重疾保险", "赛事免费名额", "专享福利通道", "付费课程讲座", "折扣优惠", "身份特权"};
        private String[] rightBriefs = new String[]{
            "示例运动联合PICC（中国人民财产保险股份有限公司）为运动人群量身定制，保障全，保额高",
            "赛事名额稀缺火爆\n示例运动给你绿色通道",
            "世界500强定制方案\n10万员工团购优惠",
            "免费参与学习线上训练课程\n线下运动训练营优先报名",
            "专享折扣/优惠券\n轻轻松松赚回会费",
            "不做大多数的自己\n专享生日祝福、勋章"
        };

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            recycledViews.add((View) object);
        }

        @Override
        public int getCount() {
            // Fixed at 6, which must match the length of both text arrays, or instantiateItem
            // indexes past their end.
            return 6;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = recycledViews.poll();
            TextView nameView;
            TextView briefView;

            // Only a newly inflated card gets its child TextViews cached as keyed tags and the
            // adapter set as its click listener; recycled cards already carry both.
            if (view == null) {
                view = ViewUtil.inflateLayout(container, R.layout.adapter_vip_right);
                nameView = (TextView) view.findViewById(R.id.tv_right_name);
                view.setTag(R.id.tv_right_name, nameView);
                briefView = (TextView) view.findViewById(R.id.tv_right_brief);
                view.setTag(R.id.tv_right_brief, briefView);
                view.setOnClickListener(this);

            } else {
                nameView = (TextView) view.getTag(R.id.tv_right_name);
                briefView = (TextView) view.findViewById(R.id.tv_right_brief);
            }
            // The plain tag holds the card's position and is separate from the keyed tags, and it
            // is reset on every bind because a recycled card may still hold an older position.
            view.setTag(position);
            nameView.setText(rightNames[position]);
            briefView.setText(rightBriefs[position]);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the card view itself, so identity is enough to match a page
            // to its view.
            return view == object;
        }

        @Override
        public void onClick(View view) {
            // Reads the position stored by instantiateItem; for example, tapping the card at index
            // 2 opens detail 2 and scrolls the pager there with animation.
            int position = (Integer) view.getTag();
            RightDetailActivity.start(VIPRightsOverviewActivity.this, position);
            viewPager.setCurrentItem(position, true);
        }
    }
}
