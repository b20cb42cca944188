/*
 * Shows a timeline item's ads as an endlessly cycling, auto-scrolling pager with a circle
 * indicator. The pager adapter reports Integer.MAX_VALUE pages and maps every page position onto
 * the ad list with a modulo. The pager starts in the middle so it can be swiped both ways. Page
 * views are recycled through a queue, and each is tagged with its ad URL and shares one click
 * listener. Auto-scroll runs only while the row is attached to a window.
 */
package cn.evvinix.run.app.moments.adapter.item;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.adapter.BaseListAdapter;
import cn.evvinix.run.app.adapter.ViewHolderFactory;
import cn.evvinix.run.app.discover.listener.WebUrlClickListener;
import cn.evvinix.run.app.moments.model.MomentItem;
import cn.evvinix.run.customviews.AutoScrollViewPager;
import cn.evvinix.run.customviews.CircleIndicator;
import cn.evvinix.run.message.TimeLineAdsBean;
import cn.evvinix.run.message.TimelineItem;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.ViewUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AdvertisementHolder extends BaseListAdapter.ViewHolder<TimelineItem> {

    private final AutoScrollViewPager pagerView;
    private final AdsPagerAdapter adsAdapter;
    private final CircleIndicator indicatorView;

    private AdvertisementHolder(Context context, ViewGroup parent) {
        super(context, ViewUtil.inflateLayout(parent, R.layout.adapter_moment_advertisement));

        View view = itemView;
        indicatorView = (CircleIndicator) view.findViewById(R.id.ci_indicator);

        // Configured through a local and stored in the final field at the end of the constructor.
        AutoScrollViewPager pagerView = (AutoScrollViewPager) view.findViewById(R.id.vp_ads);
        adsAdapter = new AdsPagerAdapter();
        pagerView.setAdapter(adsAdapter);
        pagerView.setInterval(2000);
        pagerView.setBorderAnimation(true);
        pagerView.setCycle(true);
        pagerView.setStopScrollWhenTouch(true);
        pagerView.setAutoScrollDurationFactor(2.0d);
        pagerView.setSwipeScrollDurationFactor(2.0d);
        pagerView.setSlideBorderMode(2);
        pagerView.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                LogUtil2.debug("AdvertisementHolder", "position " + position);
                int count = FormatUtils.sizeOrZero(adsAdapter.ads);
                // Reduces the huge page index to the ad index for the indicator. With no ads it
                // stays at 0 instead of dividing by zero.
                position = count == 0 ? 0 : (position % count);
                indicatorView.setItemIndex(position);
            }
        });

        // 设置当前的 item 为 int 最大值的一半
        pagerView.setCurrentItem(Integer.MAX_VALUE / 2, false);

        this.pagerView = pagerView;

        // Tying auto-scroll to attach state stops the timer for rows scrolled out of the list and
        // restarts it when they come back.
        view.addOnAttachStateChangeListener(new AttachStateListener());
    }

    @Override
    public void bind(TimelineItem data, int position) {
        // The cast holds because MomentAdapter routes only MomentItem instances to this view type.
        MomentItem momentItem = (MomentItem) data;
        adsAdapter.ads = momentItem.items;
        // Because getItemPosition returns POSITION_NONE, this refresh makes the pager destroy and
        // re-create every page, so new ads replace old ones.
        adsAdapter.notifyDataSetChanged();

        // The indicator needs the real ad count, not the adapter's page count.
        indicatorView.setCount(FormatUtils.sizeOrZero(adsAdapter.ads));
    }

    public static class AdvertisementHolderFactory implements ViewHolderFactory {

        @Override
        public BaseListAdapter.ViewHolder createHolder(int type, ViewGroup parent, Context context) {
            return new AdvertisementHolder(context, parent);
        }
    }

    private class AttachStateListener implements View.OnAttachStateChangeListener {

        @Override
        public void onViewAttachedToWindow(View v) {
            pagerView.startAutoScroll();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            pagerView.stopAutoScroll();
        }
    }

    private class AdsPagerAdapter extends PagerAdapter {

        private List<TimeLineAdsBean> ads;

        private final Queue<View> recycled = new LinkedList<>();
        /**
         * The cast requires the holder's context to be a BaseActivity.
         */
        private final View.OnClickListener clickListener = new WebUrlClickListener((BaseActivity) context);

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Removed pages are queued for reuse by instantiateItem.
            recycled.offer((View) object);
        }

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE: no page is ever kept across a data change.
            return -2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View subView = recycled.poll();
            if (subView == null) {
                subView = ViewUtil.inflateLayout(container, R.layout.adapter_moment_advertisement_subitem);
                // Only freshly inflated pages need the listener, because recycled ones already
                // carry it.
                subView.setOnClickListener(clickListener);
            }

            int count = FormatUtils.sizeOrZero(ads);
            // Example: with 3 ads, page 1073741825 maps to ad 2.
            position = position % count;
            TimeLineAdsBean bean = ads.get(position);
            MyApplication.displayDefault(bean.adsPicInfo.originURL, (ImageView) subView);
            // The tag carries the ad's link URL for the shared click listener.
            subView.setTag(bean.adsURL);
            container.addView(subView);

            return subView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
