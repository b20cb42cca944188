/*
 * Abstract list adapter over a list of SerializableBase items, with the owning activity kept as
 * context; getView and onItemClick are left to subclasses.
 */
package cn.evvinix.run.app.base;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import cn.evvinix.run.utils.LogUtil2;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief
 *  RA Adapter基类
 */
public abstract class BaseListAdapter extends BaseAdapter
        implements AdapterView.OnItemClickListener {

    protected Activity context;
    protected List<SerializableBase> items;

    public BaseListAdapter(Activity context, List<SerializableBase> items) {
        this.context = context;

        // A null list becomes a new empty list, so getCount returns 0; a non-null list is kept,
        // not copied, so the caller's later changes show up.
        if (items != null) {
            this.items = items;
        } else {
            this.items = new ArrayList<>();
        }
    }

    public List<SerializableBase> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        LogUtil2.debug("BaseRAAdapter", "Adapter count----->" + items.size());
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }
}
