/*
 * Shows a four-page swipeable onboarding guide: three image-only pages followed by an image page
 * with a button that closes this activity. The activity itself handles no clicks and sets up no
 * title bar.
 */
package cn.evvinix.run.app.guide.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.run.adapter.ItemPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity {

    private ItemPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    protected void initData() {
        List<Fragment> dataList = new ArrayList<Fragment>();
        dataList.add(GuideImageFragment.newInstance(R.drawable.img_guide_1));
        dataList.add(GuideImageFragment.newInstance(R.drawable.img_guide_2));
        dataList.add(GuideImageFragment.newInstance(R.drawable.img_guide_3));
        // Only this last page carries the button that finishes the activity.
        dataList.add(GuideImageWithButtonFragment.newInstance(R.drawable.img_guide_4));
        pagerAdapter = new ItemPagerAdapter(getSupportFragmentManager(), dataList);
        viewPager.setAdapter(pagerAdapter);
        // The limit equals the page count, 4, so every guide page stays created while swiping
        // instead of being destroyed and rebuilt.
        viewPager.setOffscreenPageLimit(dataList.size());
    }

    @Override
    public void onClick(View v) {

    }
}
