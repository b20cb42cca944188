/*
 * Bottom panel that shows emotion groups in a paged grid with a dot indicator and a row of group
 * tabs, and slides its own height open and shut. setPagerData stores the groups. refreshTabs shows
 * or hides the indicator and tab bar and binds the tab icons. A tab click, real or posted for tab
 * 0, reloads the adapter with that group's emotions and returns to page 0. expand and collapse
 * drive one shared ValueAnimator that writes the layout height on every frame; its listener turns
 * the final height into visState, while animState blocks repeating the direction already running.
 */
package cn.evvinix.run.app.living.ui;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.evvinix.run.R;
import cn.evvinix.run.app.living.adapter.EmotionPanelAdapter;
import cn.evvinix.run.app.living.model.EmotionGroup;
import cn.evvinix.run.utils.LiveResourceManager;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class CustomEmotionsPager extends LinearLayout implements View.OnClickListener {
    private ViewPager viewPager;
    private EmotionPanelAdapter emotionAdapter;
    private CirclePageIndicator pageIndicator;
    private LinearLayout tabBar;
    private ImageView[] tabButtons;
    /**
     * A single animator is reused for both directions; its start value is always the current
     * height, so a reversal picks up part way.
     */
    private ValueAnimator heightAnimator;
    private ImageView selectedTab;
    private List<EmotionGroup> emotionGroups;
    /**
     * fullHeight comes from the panel-height dimension; currentHeight starts at 0 and changes only
     * in the animator's update listener.
     */
    private float fullHeight, currentHeight;
    /**
     * animState holds AnimState constants and visState holds VisState constants; they start as not
     * animating and collapsed.
     */
    private int animState = 0, visState = VisState.COLLAPSED;

    public CustomEmotionsPager(Context context) {
        super(context);
        initViews();
    }

    public CustomEmotionsPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    private void initViews() {
        // This runs before inflation because it needs only resources, so fullHeight is ready
        // before any expand call.
        initHeightAnimator();
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.layout_emotion_panel, this, true);
        setOrientation(LinearLayout.VERTICAL);
        this.viewPager = (ViewPager) this.findViewById(R.id.vp_emotions);
        this.emotionAdapter = new EmotionPanelAdapter(this.getContext(), 4);
        this.viewPager.setAdapter(this.emotionAdapter);
        this.pageIndicator = (CirclePageIndicator) this.findViewById(R.id.cpi_indicator);
        this.pageIndicator.setStrokeWidth(0);
        this.pageIndicator.setFillColor(0x22000000);
        this.pageIndicator.setPageColor(0xffeeeeee);
        this.pageIndicator.setViewPager(this.viewPager);
        this.tabBar = (LinearLayout) this.findViewById(R.id.ll_tabbar);
    }


    private void initTabButtons() {
        int count = this.tabBar.getChildCount();
        this.tabButtons = new ImageView[count];
        for (int i = 0; i < count; i++) {
            // Each child of the tab bar must be an ImageButton; its index is stored as the tag
            // that onClick reads back to pick a group.
            ImageButton tabButton = (ImageButton) this.tabBar.getChildAt(i);
            tabButton.setOnClickListener(this);
            tabButton.setTag(i);
            this.tabButtons[i] = tabButton;
        }
    }

    private void initHeightAnimator() {
        this.fullHeight = getResources().getDimension(R.dimen.emotion_panel_height);
        this.heightAnimator = new ValueAnimator();
        this.heightAnimator.setInterpolator(new DecelerateInterpolator());
        this.heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Every frame rewrites the layout height and requests a new layout, so the view
                // must already have layout params from its parent.
                currentHeight = (Float) animation.getAnimatedValue();
                getLayoutParams().height = (int) currentHeight;
                requestLayout();
            }
        });

        this.heightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The final height decides visState: 0 or less is COLLAPSED, strictly between 0
                // and fullHeight is COLLAPSING (stopped part way), and anything else is EXPANDED.
                animState = AnimState.NONE;
                if (currentHeight <= 0.0f) {
                    visState = VisState.COLLAPSED;
                } else if (currentHeight > 0.0f && currentHeight < fullHeight) {
                    visState = VisState.COLLAPSING;
                }else{
                    visState = VisState.EXPANDED;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancel from a reversal arrives here with the height wherever the last frame
                // left it, so visState can read COLLAPSING.
                animState = AnimState.NONE;
                if (currentHeight <= 0.0f) {
                    visState = VisState.COLLAPSED;
                } else if (currentHeight > 0.0f && currentHeight < fullHeight) {
                    visState = VisState.COLLAPSING;
                }else{
                    visState = VisState.EXPANDED;
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });


    }

    private void refreshTabs() {
        if (this.emotionGroups != null && this.emotionGroups.size() > 0) {
            // A single group needs no switching, so the tabs and dots are hidden, just as for an
            // empty or null list.
            if (emotionGroups.size() <= 1) {
                this.pageIndicator.setVisibility(GONE);
                this.tabBar.setVisibility(GONE);
            } else {
                this.pageIndicator.setVisibility(VISIBLE);
                this.tabBar.setVisibility(VISIBLE);
                // The tab views are collected once, the first time two or more groups arrive, and
                // are reused afterwards.
                if (this.tabButtons == null) {
                    this.initTabButtons();
                }
                for (int i = 0; i < this.tabButtons.length; i++) {
                    if (i < emotionGroups.size()) {
                        this.tabButtons[i].setVisibility(VISIBLE);
                        LiveResourceManager.setGroupIcon(this.tabButtons[i], this.emotionGroups.get(i));
                    } else {
                        // INVISIBLE rather than GONE keeps the space of unused tabs in the row;
                        // groups beyond the number of tab children get no tab.
                        this.tabButtons[i].setVisibility(INVISIBLE);
                    }
                }
            }
        } else {
            this.pageIndicator.setVisibility(GONE);
            this.tabBar.setVisibility(GONE);

        }
    }
    public void expand(){
        // A second expand while one is running is ignored; a running collapse is cancelled and
        // reversed from its current height.
        if(animState==AnimState.NONE || animState ==AnimState.COLLAPSING) {
            if(this.heightAnimator.isRunning()){
                this.heightAnimator.cancel();
            }
            this.heightAnimator.setFloatValues(this.currentHeight, this.fullHeight);
            // The duration scales with the distance left: with fullHeight 300 and currentHeight
            // 100, (200/300)*300 gives 200 ms; from 0 it takes the full 300 ms.
            this.heightAnimator.setDuration((long) (((this.fullHeight-this.currentHeight) / this.fullHeight) * 300));
            this.heightAnimator.start();
            // This is set after start so that the cancel above, which resets animState to NONE in
            // the listener, cannot overwrite it.
            animState=AnimState.EXPANDING;
        }
    }
    public void updateScroll(int actionPosition, float absPercent) {
            // The values go to the adapter, and then all pages are redrawn.
            emotionAdapter.setUserStats(actionPosition, absPercent);
            emotionAdapter.notifyDataSetChanged();
    }

    public void collapse(){
        if(animState==AnimState.NONE || animState ==AnimState.EXPANDING) {
            if(this.heightAnimator.isRunning()){
                this.heightAnimator.cancel();
            }
            this.heightAnimator.setFloatValues(this.currentHeight, 0);
            // This mirrors expand: with fullHeight 300 and currentHeight 100, the collapse lasts
            // (100/300)*300 = 100 ms.
            this.heightAnimator.setDuration((long)((this.currentHeight / this.fullHeight) * 300));
            this.heightAnimator.start();
            animState=AnimState.COLLAPSING;
        }
    }
    public TimeInterpolator getInterpolator(){
        return this.heightAnimator.getInterpolator();
    }
    public int getVisState() {
        return this.visState;
    }
    @Override
    public void onClick(View v) {
        // A second click on the tab that is already selected does nothing, so the pager keeps its
        // page.
        if(selectedTab!=v){
            if(selectedTab!=null){
                selectedTab.setSelected(false);
            }
            selectedTab = (ImageView) v;
            selectedTab.setSelected(true);
            if(this.emotionGroups!=null){
                // The adapter is emptied and refilled with the tapped group; a tag beyond the
                // group count leaves it empty.
                this.emotionAdapter.clearEmotions(false);
                Integer pos = (Integer) v.getTag();
                if(pos<this.emotionGroups.size()){
                    this.emotionAdapter.addEmotions(this.emotionGroups.get(pos).getEmotions());
                    this.viewPager.setCurrentItem(0,true);
                }
            }
        }
    }

    public void setOnEmotionClickListener(EmotionPanelAdapter.EmotionClickListener l) {
        this.emotionAdapter.setClickListener(l);
    }

    public void setPagerData(List<EmotionGroup> emotionGroups) {
        this.emotionGroups = emotionGroups;
        refreshTabs();
        // Tab buttons exist only after some call has had two or more groups; in that case
        // selection goes through onClick, posted to run later on the UI thread.
        if(this.tabButtons!=null && this.tabButtons.length>0) {
           this.post(new Runnable() {
               @Override
               public void run() {
                   onClick(tabButtons[0]);
               }
           });
        }else{
            // Without tabs, the first group, if there is one, is loaded straight into the adapter.
            if(this.emotionGroups!=null){
                    this.emotionAdapter.clearEmotions(false);
                    if(this.emotionGroups.size()>0){
                        this.emotionAdapter.addEmotions(this.emotionGroups.get(0).getEmotions());
                        this.viewPager.setCurrentItem(0,true);
                    }
            }
        }
    }

    /**
     * COLLAPSING here marks a panel left at a partial height, not one in motion.
     */
    public static class VisState {
        public static final int COLLAPSING = 0;
        public static final int EXPANDED = 1;
        public static final int COLLAPSED = 2;
    }


    /**
     * Direction of the running height animation, or NONE when idle.
     */
    public static class AnimState {
        public static final int EXPANDING = 1;
        public static final int COLLAPSING = 2;
        public static final int NONE = 0;
    }
}
