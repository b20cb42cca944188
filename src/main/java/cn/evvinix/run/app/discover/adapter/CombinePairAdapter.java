/*
 * Lists combined-run pairs, one row per TimelineItem, showing the author's avatar and the
 * accepting user's avatar side by side. getView inflates or reuses a row and hands the item to
 * PairViewHolder.bind. The holder is itself a StrangerClickListener and handles taps on both
 * avatars. setPairs swaps the whole list and refreshes the view.
 */
package cn.evvinix.run.app.discover.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.discover.listener.StrangerClickListener;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.utils.ViewUtil;

import java.util.List;

/**
 * 合体跑步的数据适配器
 */
public class CombinePairAdapter extends BaseAdapter {

    private List<TimelineItem> pairs;

    /**
     * The list is held by reference. Null is allowed and shows as an empty adapter.
     */
    CombinePairAdapter(List<TimelineItem> pairs) {
        super();
        this.pairs = pairs;
    }

    public void setPairs(List<TimelineItem> pairs) {
        this.pairs = pairs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pairs == null ? 0 : pairs.size();
    }

    @Override
    public Object getItem(int position) {
        return pairs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever setPairs replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PairViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.adapter_combine_pair, parent, false);
            holder = new PairViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PairViewHolder) convertView.getTag();
        }
        holder.bind(pairs.get(position));
        return convertView;
    }

    /**
     * 显示合体双方头像的ViewHolder
     */
    private class PairViewHolder extends StrangerClickListener {
        private final ImageView authorAvatar;
        private final ImageView acceptorAvatar;

        public PairViewHolder(View view) {
            // The row's context is cast to BaseActivity, so the adapter works only in lists hosted
            // by a BaseActivity.
            super((BaseActivity) view.getContext());
            authorAvatar = (ImageView) view.findViewById(R.id.iv_avatar_author);
            acceptorAvatar = (ImageView) view.findViewById(R.id.iv_avatar_acceptor);
        }

        public void bind(TimelineItem item) {
            MyApplication.displayThumbnail(item.authIconUrl, authorAvatar);
            // item.data1 must not be null, since the acceptor's icon and id are both read from it.
            MyApplication.displayThumbnail(item.data1.acceptedIconUrl, acceptorAvatar);
            // Each avatar's tag is set to that user's id as a Long on every bind, so a recycled
            // row points at its current pair. The holder is the click listener for both avatars.
            authorAvatar.setTag(Long.valueOf(item.authUserid));
            authorAvatar.setOnClickListener(this);
            acceptorAvatar.setTag(Long.valueOf(item.data1.acceptedUserid));
            acceptorAvatar.setOnClickListener(this);
            ViewUtil.enableTouchDim(authorAvatar);
            ViewUtil.enableTouchDim(acceptorAvatar);
        }
    }
}
