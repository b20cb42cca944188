package cn.evvinix.run.app.run.adapter;

import android.support.v4.b.m;
import android.support.v4.b.r;
import android.support.v4.b.u_2;

import java.util.ArrayList;
import java.util.List;

public class ItemPagerAdapter extends u_2 {

    private List<m> items = new ArrayList<m>();

    /**
     * A null list leaves the empty ArrayList, so getCount returns 0 and addFragment still works; a
     * non-null list is stored without copying.
     */
    public ItemPagerAdapter(r fm, List<m> items) {
        super(fm);
        if(items != null){
            this.items =items;
        }
    }

    @Override
    public m a(int arg0) {
        return items.get(arg0);
    }

    public void addFragment(m fragment) {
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
