package cn.evvinix.run.app.run.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ItemPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> items = new ArrayList<Fragment>();

    /**
     * A null list leaves the empty ArrayList, so getCount returns 0 and addItem still works; a
     * non-null list is stored without copying.
     */
    public ItemPagerAdapter(FragmentManager fm, List<Fragment> items) {
        super(fm);
        if(items != null){
            this.items =items;
        }
    }

    @Override
    public Fragment getItem(int arg0) {
        return items.get(arg0);
    }

    public void addItem(Fragment fragment) {
        items.add(fragment);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

}
