/*
 * Contract for building a BaseListAdapter.ViewHolder from a view type, a parent and a Context.
 */
package cn.evvinix.run.app.adapter;

import android.content.Context;
import android.view.ViewGroup;

public interface ViewHolderFactory {
    BaseListAdapter.ViewHolder createHolder(int viewType, ViewGroup parent, Context context);
}
