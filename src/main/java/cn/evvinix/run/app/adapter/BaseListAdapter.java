/*
 * Backs an Android list with a mutable List and leaves row creation to subclasses. getView asks
 * createViewHolder for a new holder only when no recycled view is offered. It stores the holder as
 * the view's tag and then binds the item at that position. The insert and append methods change
 * the held list and call notifyDataSetChanged so the list redraws.
 */
package cn.evvinix.run.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    private final Context context;

    /**
     * Held by reference, not copied, so edits the caller makes to the passed list show up here.
     * The list must accept addAll for insert and append to work.
     */
    private List<T> data;

    protected abstract ViewHolder<T> createViewHolder(ViewGroup parent, int viewType);

    public BaseListAdapter(Context context) {
        this(context, new ArrayList<T>(0));
    }

    public BaseListAdapter(Context context, List<T> data) {
        if(context == null){
            throw new NullPointerException("context null");
        }

        if(data == null){
            throw new NullPointerException("data null");
        }

        this.context = context;
        this.data = data;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Null or empty input returns without notifying. The index follows List.addAll, so data.size()
     * appends at the end and a larger index throws.
     */
    public void insertAll(final int index, final List<T> items) {
        if (null == items || items.size() <= 0) return;
        data.addAll(index, items);
        notifyDataSetChanged();
    }

    /**
     * Null keeps the current list but still triggers a redraw.
     */
    public void setData(final List<T> items) {
        if(items != null){
            data = items;
        }

        notifyDataSetChanged();
    }

    @SafeVarargs
    public final void appendItems(final T... items) {
        // With no arguments the list is empty, so insertAll returns without a redraw.
        insertAll(data.size(), Arrays.asList(items));
    }

    public void appendList(final List<T> items) {
        insertAll(data.size(), items);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an item's id shifts when items are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder<T> holder;

        if (convertView == null) {
            // BaseAdapter's getItemViewType returns 0 unless a subclass overrides it, so by
            // default every row gets the same view type.
            holder = createViewHolder(parent, getItemViewType(position));
            convertView = holder.itemView;
            convertView.setTag(holder);
        } else {
            // A recycled view carries the holder that was set as its tag when the view was first
            // created.
            holder = (ViewHolder<T>) convertView.getTag();
        }

        holder.bind(getItem(position), position);

        return convertView;
    }

    public static abstract class ViewHolder<T> {
        public final Context context;
        public final View itemView;

        public ViewHolder(Context context, View itemView) {
            this.context = context;
            this.itemView = itemView;
        }

        public abstract void bind(T t, int position);
    }
}
