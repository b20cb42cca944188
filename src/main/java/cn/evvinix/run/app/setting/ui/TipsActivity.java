/*
 * Shows six full-page tips in a swipeable ViewPager with a dot indicator. initData builds one
 * fragment per background drawable through TipsPageFactory and hands the list to a
 * TipsPagerAdapter backed by the support fragment manager. It then ties the CirclePageIndicator to
 * the pager.
 */
package cn.evvinix.run.app.setting.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.run.adapter.TipsPagerAdapter;

public class TipsActivity extends BaseActivity {


    private ViewPager viewPager;
    private TipsPagerAdapter adapter;

    private CirclePageIndicator pageIndicator;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        viewPager = (ViewPager) findViewById(R.id.regular_tips_container);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.page_indicator);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tips;
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("使用Tips");
        titleBar.setLeftViewAsBack(new TipsBackListener(this));
    }

    @Override
    protected void initData() {
        List<Fragment> fragments = new ArrayList<Fragment>();

        // List order is page order, so the first drawable added is the first page shown and the
        // indicator has one dot per entry.
        fragments.add(TipsPageFactory.createPage(R.drawable.tips_bg1));
        fragments.add(TipsPageFactory.createPage(R.drawable.tips_bg2));
        fragments.add(TipsPageFactory.createPage(R.drawable.tips_bg3));
        fragments.add(TipsPageFactory.createPage(R.drawable.tips_bg4));
        fragments.add(TipsPageFactory.createPage(R.drawable.tips_bg5));
        fragments.add(TipsPageFactory.createPage(R.drawable.tips_bg6));

        adapter = new TipsPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // This must follow setAdapter, because CirclePageIndicator reads the pager's adapter when
        // it is bound and rejects a pager that has none.
        pageIndicator.setViewPager(viewPager);
    }

    @Override
    public void onClick(View v) {

    }

}
