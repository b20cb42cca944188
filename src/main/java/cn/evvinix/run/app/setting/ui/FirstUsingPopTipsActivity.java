/*
 * Shows four image pages in a swipeable pager with a dot indicator, each page built by
 * FirstUsingPopTipsFragment from an empty string and one drawable. Views are found in initViews,
 * and initData builds the pages and wires the adapter and indicator onto those views.
 */
package cn.evvinix.run.app.setting.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.run.adapter.ItemPagerAdapter;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class FirstUsingPopTipsActivity extends BaseActivity {

    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private ItemPagerAdapter pagerAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_viewpager;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("首次弹出页");
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        // Page order is the order of this list, with img_pop_1 first.
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(FirstUsingPopTipsFragment.newInstance("", R.drawable.img_pop_1));
        fragments.add(FirstUsingPopTipsFragment.newInstance("", R.drawable.img_pop_2));
        fragments.add(FirstUsingPopTipsFragment.newInstance("", R.drawable.img_pop_3));
        fragments.add(FirstUsingPopTipsFragment.newInstance("", R.drawable.img_pop_4));

        pagerAdapter = new ItemPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // The indicator is attached after the adapter is set, since it reads its pages from the
        // pager's adapter.
        pageIndicator.setViewPager(viewPager);
    }

    /**
     * Nothing in this screen registers the activity as a click listener, so the handler is left
     * empty.
     */
    @Override
    public void onClick(View v) {

    }

}
