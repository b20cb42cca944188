/*
 * Pages through the detail pages of a list of medals, starting at a chosen position. start
 * launches only for a non-empty list. initData reads the list back and gives it to an adapter that
 * creates one MedalDetailFragment per medal on demand, and currentFragment tracks the selected
 * page. The toolbar share action forwards to currentFragment.share2, and the item's visibility
 * follows whether the current medal is obtained. When a highlighted medal's page is selected, its
 * highlight is cleared and a MedalTimestamp is posted on EventBus.
 */
package cn.evvinix.run.app.medal.ui;

import de.greenrobot.event.EventBus;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.medal.event.MedalTimestamp;
import cn.evvinix.run.app.medal.model.MedalItem;
import cn.evvinix.run.utils.LogUtil2;

import com.viewpagerindicator.LinePageIndicator;

import java.io.Serializable;
import java.util.List;

public class MedalGalleryActivity extends BaseActivity {
    private ViewPager viewPager;
    private LinePageIndicator indicator;
    private MedalDetailFragment currentFragment;
    private MedalDetailPagerAdapter adapter;
    private int position;

    public static void start(Context context, List<MedalItem> medals, int position) {
        LogUtil2.debug("MedalGalleryActivity", "lanch");
        // initData calls medals.get(position) without its own check, so this guard is what keeps
        // an empty list out; position must also be a valid index into medals.
        if (medals != null && medals.size() > 0) {
            Intent intent = new Intent(context, MedalGalleryActivity.class);
            intent.putExtra("medals", (Serializable) medals);
            intent.putExtra("position", position);
            context.startActivity(intent);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_medal_gallery;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        indicator = (LinePageIndicator) findViewById(R.id.cpi_indicator);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setBackgroundColor(Color.TRANSPARENT);
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        titleBar.setMenuAction(R.menu.menu_share, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // currentFragment is set in initData and updated on each page selection, and the
                // click shares whichever page that field names.
                currentFragment.share2();
                return true;
            }
        });
    }

    @Override
    protected void initData() {
        List<MedalItem> medals = (List<MedalItem>) getIntent().getSerializableExtra("medals");
        // The line indicator is shown only for two or more medals; with one medal it keeps
        // whatever visibility the layout gives it.
        if (medals != null && medals.size() > 1) {
            indicator.setVisibility(View.VISIBLE);
        }

        position = getIntent().getIntExtra("position", 0);

        adapter = new MedalDetailPagerAdapter(getSupportFragmentManager(), medals);
        viewPager.setAdapter(adapter);
        // ViewPager raises a limit below 1 to 1, so the pages on either side of the current one
        // are still created.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setCurrentItem(position);
        indicator.setViewPager(viewPager, position);

        // The page-change listener is added only after setCurrentItem, so it never fires for the
        // starting page; the share item's visibility for that page is set here from the MedalItem
        // itself.
        titleBar.getMenu().getItem(0).setVisible(medals.get(position).isObtained());
        // adapter.getItem returns the fragment cached for this position, creating it first if
        // needed.
        currentFragment = (MedalDetailFragment) adapter.getItem(position);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                LogUtil2.debug("MedalGalleryActivity", "onPageSelected() called with: position = [" + position + "]");
                MedalDetailFragment fragment = (MedalDetailFragment) adapter.getItem(position);
                currentFragment = fragment;

                // onRecordStart reports the fragment's obtained flag, which stays false until
                // onVisibilityChanged has been called on that fragment, so the item stays hidden
                // until then.
                if (fragment.onRecordStart())
                    titleBar.getMenu().getItem(0).setVisible(true);
                else
                    titleBar.getMenu().getItem(0).setVisible(false);

                // The highlight is cleared before the event is posted, so selecting the same page
                // again posts no second event; MedalGridFragment compares the event's fields with
                // its group id and its medal ids.
                if (fragment.isHighlighted()) {
                    fragment.setNewState(false);
                    EventBus.getDefault().post(new MedalTimestamp(fragment.getMedalId(), fragment.getMedalType()));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Caches one fragment per position in an array, so getItem returns the same instance every
     * time; the activity relies on this to reach the page that is showing.
     */
    private class MedalDetailPagerAdapter extends FragmentPagerAdapter {
        private List<MedalItem> medals;
        private Fragment[] fragments;

        public MedalDetailPagerAdapter(FragmentManager fm, List<MedalItem> medals) {
            super(fm);
            this.medals = medals;
            // The array length is fixed here, so the list must not grow after the adapter is
            // built, or getItem indexes past the end.
            fragments = new Fragment[medals.size()];
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = fragments[position];
            if (fragment == null) {
                fragment = MedalDetailFragment.newInstance(medals.get(position));
                fragments[position] = fragment;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return medals.size();
        }
    }
}
