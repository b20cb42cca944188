/*
 * Adds pull-to-zoom to a list whose refresh library only pulls from the bottom, for load-more. A
 * FrameLayout header holds the zoom view with the header view on top of it, and the whole frame is
 * added as the list's first header. When the list is at its top, onZoomScroll makes the header
 * taller by the pull distance. onPullRelease then starts ScalingRunnable, which shrinks the header
 * back toward headerHeight over 200 ms, repeating on each post. When the shrink finishes, it calls
 * the refresh listener if the finger moved more than 250 from where it first touched. While the
 * list scrolls, onScroll moves the header content for parallax. outSideHeader, when present, is
 * given the same height at every step.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.evvinix.run.utils.LogUtil2;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class PullToZoomAndLoadMoreListViewEx extends PullToZoomBase<PullToRefreshListView> implements AbsListView.OnScrollListener{

    // Logging
    private static final String logTag = PullToZoomAndLoadMoreListViewEx.class.getSimpleName();
    // Statics
    private static final Interpolator interpolator = new Interpolator() {
        // Decelerating curve 1 + (t-1)^5: t = 0 gives 0, t = 0.5 gives 0.96875, t = 1 gives 1, so
        // most of the shrink happens early.
        public float getInterpolation(float paramAnonymousFloat) {
            float f = paramAnonymousFloat - 1.0F;
            return 1.0F + f * (f * (f * (f * f)));
        }
    };

    private FrameLayout headerContainer;
    /**
     * Resting header height; the zoom scale and the parallax offset are both measured against it.
     */
    private int headerHeight;
    private int scrollState;

    private ScalingRunnable scalingRunnable;

    /**
     * Animates the header from its stretched height back toward headerHeight by posting itself to
     * this view until the scale reaches 1.
     */
    class ScalingRunnable implements Runnable {
        protected long duration;
        /**
         * Starts true, so run does nothing to the header until startScaling clears it.
         */
        protected boolean finished = true;
        protected float startScale;
        protected long startTime;

        public ScalingRunnable() {
        }

        public boolean isFinished() {
            return this.finished;
        }

        public void run() {
            if (zoomView != null) {
                float f1;
                ViewGroup.LayoutParams localLayoutParams = null;
                if ((!this.finished) && (this.startScale > 1.0D)) {
                    // Both the start and the current time are read with currentThreadTimeMillis,
                    // so elapsed time is measured on that same clock.
                    float f2 = (float) SystemClock.currentThreadTimeMillis() - this.startTime;
                    // With startScale 1.5, 100 ms elapsed of 200: t = 0.5, curve 0.96875, scale =
                    // 1.5 - 0.5 * 0.96875 = 1.015625.
                    f1 = this.startScale -((this.startScale - 1.0F) * PullToZoomAndLoadMoreListViewEx.interpolator.getInterpolation(f2/this.duration));

                    ViewGroup.LayoutParams layoutParams = headerContainer.getLayoutParams();
                    if (PullToZoomAndLoadMoreListViewEx.this.outSideHeader != null) {
                       localLayoutParams = outSideHeader.getLayoutParams();
                    }
                    LogUtil2.verbose(logTag,"ScalingRunnable --> f2 = " + f1);
                    // While the scale is still above 1, this applies the new height and reposts.
                    // The first frame at or below 1 marks the run finished and falls through to
                    // the refresh check.
                    if (f1 > 1.0F) {
                        int i = (int)(f1 * headerHeight);
                        layoutParams.height = i;
                        headerContainer.setLayoutParams(layoutParams);
                        if (localLayoutParams != null) {
                            localLayoutParams.height = layoutParams.height;
                            LogUtil2.verbose(logTag,"outLayoutParams.height = " + localLayoutParams.height);
                            outSideHeader.setLayoutParams(localLayoutParams);
                        }
                        PullToZoomAndLoadMoreListViewEx.this.post(this);
                        return;
                    }
                    this.finished = true;
                }
                if(LogUtil2.isDebugEnabled()){
                    LogUtil2.verbose(logTag,"[mLastMotionY] = "+currentY);
                    LogUtil2.verbose(logTag,"[mFirstMotionY] = "+downY);
                    LogUtil2.verbose(logTag,"[mLastMotionY-mFirstMotionY] = "+(currentY-downY));
                }
                // Reached when the animation ends, or straight away if the header was not
                // stretched. Refresh fires only if currentY minus downY is more than 250.
                if(refreshListener!= null && (currentY-downY)>250){
                       refreshListener.onRefresh();
                }
            }
        }

        public void startScaling(long paramLong) {
            if (PullToZoomAndLoadMoreListViewEx.this.zoomView != null) {
                this.startTime = SystemClock.currentThreadTimeMillis();
                this.duration = paramLong;
                // Scale is the current bottom over the resting height: a bottom of 600 with
                // headerHeight 400 starts at 1.5.
                this.startScale = (float) headerContainer.getBottom() / PullToZoomAndLoadMoreListViewEx.this.headerHeight;
                this.finished = false;
                PullToZoomAndLoadMoreListViewEx.this.post(this);
            }
        }

        public void stopScaling() {
            this.finished = true;
        }
    }

    public PullToZoomAndLoadMoreListViewEx(Context context) {
        this(context, null);
    }

    @SuppressWarnings("all")
	public PullToZoomAndLoadMoreListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((PullToRefreshListView) contentView).setOnScrollListener(this);
        scalingRunnable = new ScalingRunnable();
    }

    @Override
	public void applyAttributes(TypedArray paramTypedArray) {
        // Both children are MATCH_PARENT (-1). headerView is added after zoomView, so it is drawn
        // over it.
        this.headerContainer = new FrameLayout(getContext());
        FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(-1, -1);
        if (zoomView != null) {
            this.headerContainer.addView(this.zoomView, localLayoutParams);
        }
        if(headerView!=null){
            this.headerContainer.addView(this.headerView, localLayoutParams);
        }
        ((ListView) ((PullToRefreshListView) this.contentView).getRefreshableView())
                .addHeaderView(this.headerContainer);
    }

    @SuppressWarnings("all")
    public void setAdapter(ListAdapter adapter){
        ((PullToRefreshListView) this.contentView).setAdapter(adapter);
    }

    @SuppressWarnings("all")
	private void detachHeader(){
        if(this.headerContainer != null){
            ((ListView) ((PullToRefreshListView) this.contentView).getRefreshableView())
            .removeHeaderView(this.headerContainer);
        }
    }

    /**
     * Rebuilds the header from the current zoomView and headerView, zoom first so the header stays
     * on top. It removes and re-adds the frame so the list picks up the change.
     */
    private void reattachHeader(){
        if(this.headerContainer != null){
            ((ListView) ((PullToRefreshListView) this.contentView).getRefreshableView())
            .removeHeaderView(this.headerContainer);
            this.headerContainer.removeAllViews();
            if (zoomView != null) {
                this.headerContainer.addView(this.zoomView);
            }
            if(headerView!=null){
                this.headerContainer.addView(this.headerView);
            }
            // This can read 0 if the frame has not been laid out yet; onLayout fills headerHeight
            // in later.
            headerHeight = headerContainer.getHeight();
            ((ListView) ((PullToRefreshListView) this.contentView).getRefreshableView())
            .addHeaderView(this.headerContainer);
        }
    }

    @SuppressWarnings("all")
	private boolean isFirstItemVisible(){
        LogUtil2.verbose(logTag, "isFirstItemVisible");
        boolean bool = true;
        Adapter adapter = ((ListView) ((PullToRefreshListView) this.contentView).getRefreshableView())
          .getAdapter();

        if ((adapter == null) || (adapter.isEmpty())) {
            return bool;
        }
        if (((ListView) ((PullToRefreshListView) this.contentView).getRefreshableView())
                .getFirstVisiblePosition() <= 1) {
            View localPositionedEditText = ((ListView) ((PullToRefreshListView) this.contentView)
                    .getRefreshableView()).getChildAt(0);

            if (localPositionedEditText != null) {
                bool = localPositionedEditText.getTop() >= ((PullToRefreshListView) this.contentView).getTop();
                return bool;
            }
        }
        return false;
    }

    @SuppressWarnings("all")
	protected PullToRefreshListView createRefreshListView(Context paramContext, AttributeSet paramAttributeSet) {
        PullToRefreshListView mListView = new PullToRefreshListView(paramContext, paramAttributeSet);
        mListView.setId((int) System.currentTimeMillis());
        // Bottom pulls go to the refresh library for load-more; top pulls are left to the zoom
        // handling.
        mListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setShowIndicator(false);
        return mListView;
    }

    @Override
	protected PullToRefreshListView createPullRootView(Context paramContext, AttributeSet paramAttributeSet) {
        return createRefreshListView(paramContext, paramAttributeSet);
    }

    @Override
	protected boolean canPull() {
        LogUtil2.verbose(logTag, "isReadyForPullStart");
        return isFirstItemVisible();
    }

    @Override
	protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        super.onLayout(paramBoolean, paramInt1, paramInt2, paramInt3, paramInt4);
        // Captures the resting height at the first layout that gives a nonzero height; later zoom
        // changes cannot overwrite it.
        if ((this.headerHeight == 0) && (this.headerContainer != null)) {
            this.headerHeight = this.headerContainer.getHeight();
        }
    }

	@Override
	protected void onPullRelease() {
        // Animation duration in milliseconds, passed to ScalingRunnable as its duration.
        int mHightLimite = 200;
        this.scalingRunnable.startScaling(mHightLimite);
    }

    @Override
	protected void onZoomScroll(int paramInt) {
        // Cancels any running shrink so the finger's drag sets the height without the animation
        // fighting it.
        if ((scalingRunnable != null) && (!scalingRunnable.isFinished())) {
            scalingRunnable.stopScaling();
        }
         ViewGroup.LayoutParams localLayoutParams = this.headerContainer.getLayoutParams();
         // The header grows by the pull distance: offset -120 with headerHeight 400 gives 520.
         localLayoutParams.height = (Math.abs(paramInt) + this.headerHeight);
         this.headerContainer.setLayoutParams(localLayoutParams);

        ViewGroup.LayoutParams localLayoutParams1 = null;
        if (this.outSideHeader != null) {
            localLayoutParams1 = this.outSideHeader.getLayoutParams();
        }
        if (localLayoutParams1 != null) {
           localLayoutParams1.height = localLayoutParams.height;
           this.outSideHeader.setLayoutParams(localLayoutParams1);
        }
    }

	@Override
	public void onScroll(AbsListView absListView, int paramInt1, int paramInt2, int paramInt3) {
        // Parallax applies only with a zoom view present, the header shown and zoom enabled.
        if((zoomView!=null)&&!isHideHeader()&&isZoomEnabled()){
            // How far the header has scrolled off the top: headerHeight 400 and bottom 300 give f
            // = 100.
            float f = headerHeight - headerContainer.getBottom();
            if(LogUtil2.isDebugEnabled()){
                 LogUtil2.verbose(logTag, "onScroll --> f = " + f);
                 LogUtil2.verbose(logTag, "onScroll --> mHeaderHeight = "+headerHeight);
                 LogUtil2.verbose(logTag, "onScroll --> mHeaderContainer.getBottom()"+ headerContainer.getBottom());
                 LogUtil2.verbose(logTag, "onScroll --> getTop"+ ((ListView) ((PullToRefreshListView) contentView).getRefreshableView()).getChildAt(0).getTop());
                 LogUtil2.verbose(logTag, "onScroll --> firstVisibleItem"+paramInt1);
            }

            if (isParallax()) {
                // At rest or stretched (f <= 0), or fully scrolled off (f >= headerHeight), the
                // content offset is reset to 0, but only if it is not already 0 and the bottom is
                // not 0.
                if ((f <= 0.0F)||(f >= headerHeight)) {
                    if((headerContainer.getScrollY()!=0)&&(headerContainer.getBottom()!=0)) {
                        headerContainer.scrollTo(0, 0);
                        if (headerScrollListener != null) {
                            headerScrollListener.onHeaderScrolled(0);
                        }
                    }
                }else{
                    // Shifts the content by 65% of the hidden part: f = 100 gives scrollTo(0,
                    // -65), so the header content trails the list.
                    int i = (int) (f * 0.65);
                    LogUtil2.verbose(logTag, "onScroll --> i="+ i);
                    headerContainer.scrollTo(0, -i);
                    if (headerScrollListener != null) {
                        headerScrollListener.onHeaderScrolled(-i);
                    }
                }
            }
        }

        // Passes every scroll event on to an outside listener, whether or not parallax ran.
        if (PullToZoomAndLoadMoreListViewEx.this.onListScrollListener != null) {
            onListScrollListener.onScroll(absListView, paramInt1, paramInt2, paramInt3);
        }
    }

    public void onScrollStateChanged(AbsListView paramAbsListView, int paramInt) {
        scrollState = paramInt;
        if(LogUtil2.isDebugEnabled()){
             LogUtil2.verbose(logTag, "onScrollStateChanged --> "+paramInt);
            // 2 is AbsListView.OnScrollListener.SCROLL_STATE_FLING.
            if (paramInt == 2)
            {
                LogUtil2.verbose(logTag, "fling!!!!!!!!!!!");
            }
        }
    }

    public void setHeaderLayoutParams(AbsListView.LayoutParams paramLayoutParams) {
        if (this.headerContainer != null) {
            this.headerContainer.setLayoutParams(paramLayoutParams);
            // Takes the resting height straight from the given params rather than waiting for
            // onLayout.
            this.headerHeight = paramLayoutParams.height;
        }
    }

    @Override
	public void setHeaderView(View paramView) {
        // A null view is ignored and the current header is kept.
        if(paramView!=null){
            this.headerView = paramView;
            reattachHeader();
        }
    }

    @Override
	public void setZoomView(View paramView) {
        if(paramView!=null){
            this.zoomView = paramView;
            reattachHeader();
        }
    }

    @Override
	public void setHideHeader(boolean paramBoolean) {
        // Acts only on a real change: hiding removes the frame from the list, and showing rebuilds
        // it with reattachHeader.
        if(paramBoolean!=isHideHeader()){
            super.setHideHeader(paramBoolean);
            if (paramBoolean){
                detachHeader();
            }else{
                reattachHeader();
            }
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener paramOnItemClickListener) {
        ((PullToRefreshListView) this.contentView).setOnItemClickListener(paramOnItemClickListener);
    }
}
