/*
 * Supplies four fixed pages of medals, one per medal type, each a MedalGridFragment. Titles, types
 * and medal lists are matched by page position: page i uses titles[i], medalTypes[i] and the list
 * stored under key i in medalsByType. Fragments are created on first request and kept in an array,
 * so later requests for the same page return the same instance.
 */
package cn.evvinix.run.app.medal.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.medal.model.MedalItem;
import cn.evvinix.run.app.medal.ui.MedalGridFragment;

import java.util.List;

public class MedalPagerAdapter extends FragmentStatePagerAdapter {

    private SparseArray<List<MedalItem>> medalsByType;
    /**
     * Sized 4 to match getCount, medalTypes and fragments. Any position outside 0..3 throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] titles = new String[4];
    private Fragment[] fragments;

    private static final int[] medalTypes = {MedalItem.TYPE_ONE, MedalItem.TYPE_TWO, MedalItem.TYPE_THREE, MedalItem.TYPE_FOUR};


    public MedalPagerAdapter(FragmentManager fm, SparseArray<List<MedalItem>> medalsByType) {
        super(fm);

        MyApplication myApplication = MyApplication.getInstance();
        titles[0] = myApplication.getString(R.string.medal_title_1);
        titles[1] = myApplication.getString(R.string.medal_title_2);
        titles[2] = myApplication.getString(R.string.medal_title_3);
        titles[3] = myApplication.getString(R.string.medal_title_4);

        this.fragments = new Fragment[4];
        this.medalsByType = medalsByType;

    }


    @Override
    public Fragment getItem(int position) {

        Fragment fragment = fragments[position];

        if (fragment == null) {
            // The list is looked up by page position, not by type constant. A null map or a
            // missing key hands the fragment null.
            fragment =  MedalGridFragment.newInstance2(medalsByType != null ? medalsByType.get(position) : null, medalTypes[position]);
            fragments[position] = fragment;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

}
