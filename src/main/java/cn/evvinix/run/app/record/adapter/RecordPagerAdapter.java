/*
 * Serves a fixed list of chart fragments to a view pager, taking the page count from the fragment
 * list and each page title from the titles list at the same index.
 */
package cn.evvinix.run.app.record.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.evvinix.run.app.record.ui.BaseChartFragment;

import java.util.List;

public class RecordPagerAdapter extends FragmentPagerAdapter {
    private List<BaseChartFragment> fragments;
    /**
     * Must hold at least as many entries as fragments, or getPageTitle throws
     * IndexOutOfBoundsException for the later pages.
     */
    private List<String> titles;

    public RecordPagerAdapter(FragmentManager fm, List<BaseChartFragment> fragments,
                              List<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
