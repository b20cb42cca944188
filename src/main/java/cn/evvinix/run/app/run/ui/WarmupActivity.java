/*
 * Shows five pre-run stretching pages in a ViewPager, each with a frame animation, a title and a
 * duration text. initViews reads the starting page from "intent_position", attaches the adapter
 * and a listener that starts the selected page's animation and stops the others. The adapter
 * starts only the target page's animation when binding it, and reuses page views through a queue.
 * Tapping any page or the close icon finishes with a slide-out to the bottom.
 */
package cn.evvinix.run.app.run.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;

import java.util.LinkedList;
import java.util.Queue;

public class WarmupActivity extends BaseActivity {

    /**
     * Page index to open and animate first; defaults to 0.
     */
    private int targetPosition = 0;

    public static void start(Context context) {
        context.startActivity(new Intent(context, WarmupActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_warmup;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        targetPosition = getIntent().getIntExtra("intent_position", 0);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.vp_warmup_sports);
        viewPager.setAdapter(new WarmupPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The title shows position + 1 out of 5, so page index 2 reads "(3/5)".
                titleBar.setTitle("跑前拉伸(" + (position + 1) + "/5)");
                // Only attached page views are visited; each view's tag holds its PageHolder with
                // the position it was last bound to.
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    WarmupPagerAdapter.PageHolder holder = (WarmupPagerAdapter.PageHolder) viewPager.getChildAt(i).getTag();
                    if (holder.position == position) {
                        ((AnimationDrawable) holder.image.getDrawable()).start();
                    } else {
                        ((AnimationDrawable) holder.image.getDrawable()).stop();
                    }
                }
            }
        });
        // false jumps straight to the page without a scroll animation.
        viewPager.setCurrentItem(targetPosition, false);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("跑前拉伸(1/5)");
        titleBar.setNavigationIcon(R.drawable.img_closes_white);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Override
    public void finish() {
        super.finish();
        // 0 means no enter animation for the screen coming back underneath.
        overridePendingTransition(0, R.anim.slide_out_to_bottom_with_interpolater);
    }

    private class WarmupPagerAdapter extends PagerAdapter implements View.OnClickListener {
        /**
         * The four per-page arrays are indexed by position and must stay the same length; getCount
         * uses animationIds, and the "/5" in the titles is fixed text.
         */
        private final int[] animationIds = new int[]{R.drawable.ani_warmup_1, R.drawable.ani_warmup_2, R.drawable.ani_warmup_3, R.drawable.ani_warmup_4, R.drawable.ani_warmup_5};
        private final String[] titles = new String[]{"腰部拉伸", "肩部拉伸", "小腿拉伸", "大腿拉伸", "臀部拉伸"};
        private final String[] descriptions = new String[]{"身体两侧各8-10秒", "5-10秒", "每条腿8-10秒", "每条腿15秒", "5-10秒"};
        /**
         * Views removed in destroyItem are queued here and reused by instantiateItem, which keeps
         * their existing holder and click listener.
         */
        private final Queue<View> recycledViews = new LinkedList();

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            recycledViews.offer((View) object);
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return animationIds.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A reused view is rebound fully (position, animation, title and text), so no data
            // from its previous page remains.
            View holderView = recycledViews.poll();
            PageHolder holder;
            if (holderView != null) {
                holder = (PageHolder) holderView.getTag();
            } else {
                holderView = WarmupActivity.this.getLayoutInflater().inflate(R.layout.adapter_warmup, container, false);
                holder = new PageHolder();
                holder.image = (ImageView) holderView.findViewById(R.id.iv_agan_ani);
                holder.title = (TextView) holderView.findViewById(R.id.tv_title);
                holder.content = (TextView) holderView.findViewById(R.id.tv_content);
                holderView.setTag(holder);
                holderView.setOnClickListener(this);
            }
            holder.position = position;
            holder.image.setImageResource(animationIds[position]);
            holder.title.setText(titles[position]);
            holder.content.setText(descriptions[position]);
            // Only the target page starts here; other pages start when onPageSelected picks them.
            if (position == targetPosition) {
                ((AnimationDrawable) holder.image.getDrawable()).start();
            }
            container.addView(holderView);
            return holderView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Tapping anywhere on a page closes the screen.
         */
        @Override
        public void onClick(View v) {
            finish();
        }

        private class PageHolder {
            public ImageView image;
            public TextView title;
            public TextView content;

            public int position;
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
