/*
 * Feeds a list of timeline items into row holders of seven view types. The constructor registers
 * one holder factory per type number, getItemViewType maps each item's timelineType onto those
 * numbers, and createViewHolder asks the factory for a holder of that type and hands the action
 * listener to holders that accept it. New pages of items are appended after the existing ones.
 */
package cn.evvinix.run.app.moments.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import cn.evvinix.run.app.adapter.BaseListAdapter;
import cn.evvinix.run.app.adapter.TypedHolderFactory;
import cn.evvinix.run.app.moments.adapter.item.AdvertisementHolder;
import cn.evvinix.run.app.moments.adapter.item.BaseMomentHolder;
import cn.evvinix.run.app.moments.adapter.item.ContentHolder;
import cn.evvinix.run.app.moments.adapter.item.FriendshipHolder;
import cn.evvinix.run.app.moments.adapter.item.MomentActionListener;
import cn.evvinix.run.app.moments.adapter.item.RecommendedHolder;
import cn.evvinix.run.app.moments.adapter.item.RunLiveHolder;
import cn.evvinix.run.app.moments.adapter.item.RunResultHolder;
import cn.evvinix.run.app.moments.adapter.item.UnsupportedHolder;
import cn.evvinix.run.app.moments.model.MomentItem;
import cn.evvinix.run.message.TimelineItem;

import java.util.List;

public class MomentAdapter extends BaseListAdapter<TimelineItem> {

    private MomentActionListener actionListener;
    private TypedHolderFactory factory;

    public MomentAdapter(Context context, MomentActionListener listener, FragmentManager fragmentManager) {
        super(context);
        this.actionListener = listener;
        factory = new TypedHolderFactory(new UnsupportedHolder.Factory());
        // The numbers registered here must match the values getItemViewType returns. Type 0 is
        // returned for unknown items and has no register call. getViewTypeCount reports 7 to cover
        // 0 through 6.
        factory.register(1, new RunLiveHolder.Factory());
        factory.register(2, new RunResultHolder.Factory());
        factory.register(3, new ContentHolder.ContentHolderFactory());
        factory.register(4, new FriendshipHolder.FriendshipHolderFactory());
        factory.register(5, new RecommendedHolder.RecommendedHolderFactory(fragmentManager));
        factory.register(6, new AdvertisementHolder.AdvertisementHolderFactory());
    }

    public ViewHolder<TimelineItem> createHolderForFirstItem(ViewGroup parent) {
        // Builds a holder for whatever type position 0 has, so the list must hold at least one
        // item before this is called.
        return createViewHolder(parent, getItemViewType(0));
    }

    @Override
    protected ViewHolder<TimelineItem> createViewHolder(ViewGroup parent, int viewType) {
        ViewHolder<TimelineItem> holder = factory.createHolder(viewType, parent, getContext());
        // Only BaseMomentHolder subclasses receive the listener. The friendship, advertisement and
        // recommended holders extend the plain ViewHolder and never see it.
        if (holder instanceof BaseMomentHolder) {
            ((BaseMomentHolder) holder).setActionListener(actionListener);
        }
        return holder;
    }

    public void appendMoments(List<TimelineItem> moments) {
        // Inserting at index getCount() places the new items after all existing ones.
        insertAll(getCount(), moments);
    }

    // 将动态类型映射为构造函数中注册的 ViewHolder 类型
    @Override
    public int getItemViewType(int position) {
        TimelineItem item = getItem(position);

        // Example: timelineType 10 returns 3, the ContentHolder type. An item of any unlisted type
        // that is a MomentItem returns 6 and gets the advertisement pager. Any other item returns
        // 0.
        switch (item.timelineType) {
            case 1:
                return 4;
            case 6:
            case 10:
                return 3;
            case 7:
                return 1;
            case 8:
                return 2;
            case 9:
                return 5;
            default:
                return item instanceof MomentItem ? 6 : 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 7;
    }
}
