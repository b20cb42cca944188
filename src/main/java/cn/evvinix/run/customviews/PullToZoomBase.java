/*
 * Base LinearLayout that wraps a content view made by the subclass and turns a downward drag,
 * begun while canPull() is true, into zoom callbacks. onInterceptTouchEvent decides when a
 * vertical move becomes a pull and sets pulling. onTouchEvent then reports each further move
 * through onZoomScroll and OnPullZoomListener, and on release calls onPullRelease and
 * onPullZoomEnd. Header and zoom views can be inflated from XML attributes in the constructor. The
 * remaining listeners and the outside header are only stored here for subclasses. Both touch
 * handlers do nothing when zoom is disabled or the header is hidden.
 */
package cn.evvinix.run.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import cn.evvinix.run.R;

public abstract class PullToZoomBase<T extends View> extends LinearLayout
		implements AttributeApplier<T> {
	protected T contentView;
	protected View headerView;
	private int headerViewResId;
	protected View zoomView;
	private int zoomViewResId;
	protected int screenWidth;
	protected int screenHeight;
	protected float downY;
	protected float currentY;
	/**
	 * Y where the gesture went down; onPullScroll measures the drag distance from it.
	 */
	private float startY;
	private float startX;
	private float currentX;
	/**
	 * Minimum vertical travel in pixels before a move can count as a pull.
	 */
	private int touchSlop;
	private boolean zoomEnabled = true;
	private boolean parallax = true;
	/**
	 * Set once at least one pull move has been reported, and it gates the onPullRelease call on
	 * release.
	 */
	private boolean zooming = false;
    private boolean hideHeader = false;
	private OnPullZoomListener zoomListener;
	protected OnHeaderScrolledListener headerScrollListener;
	/**
	 * Shared between the two touch handlers: interception sets it, and onTouchEvent acts on it and
	 * clears it.
	 */
	private boolean pulling = false;
    protected ViewGroup outSideHeader;
    protected OnListScrollListener onListScrollListener;
    protected OnRefreshListener refreshListener;
	

	public PullToZoomBase(Context context) {
		this(context, null);
	}

	public PullToZoomBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	/**
	 * getContext() must be an Activity, because the cast used to read the screen size fails for
	 * any other context.
	 */
	private void initView(Context context, AttributeSet attrs) {
		setGravity(Gravity.CENTER);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		// Called from the constructor, so a subclass's own field initialisers have not run yet
		// when createPullRootView executes.
		contentView = createPullRootView(context, attrs);
		if (null != attrs) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.PullToZoomView);
			// Styleable entries are read by position (3, 1 and 2), so these indices must match the
			// attribute order declared for PullToZoomView.
			final int zoomId = a.getResourceId(3, 0);
			// A resource id of 0 means the attribute was absent, so no view is inflated.
			if (zoomId > 0) {
				zoomView = inflater.inflate(zoomId, null, false);
				zoomViewResId = zoomId;
			}
			final int headerId = a.getResourceId(1, 0);
			if (headerId > 0) {
				headerView = inflater.inflate(headerId, null, false);
				headerViewResId = headerId;
			}
			parallax = a.getBoolean(2, true);
			// Lets the subclass read its own attributes before the array is recycled. The array
			// must not be used after recycle.
			applyAttributes(a);
			a.recycle();
		}
        addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * 当手指离开屏幕时回调
	 */
	protected abstract void onPullRelease();

	/**
	 * 当在滚动的时候，需要变焦时候回调
	 * 
	 * @param dy
	 *            , The number of pixels the pull view has been to the Y
	 *            position
	 */
	protected abstract void onZoomScroll(int dy);

	protected abstract T createPullRootView( Context context, AttributeSet attrs);

	protected abstract boolean canPull();

	public boolean isZoomEnabled() {
		return zoomEnabled;
	}

	public boolean isZooming() {
		return zooming;
	}

	public boolean isParallax() {
		return parallax;
	}

	public View getHeaderView() {
		return headerView;
	}

	public int getHeaderViewResId() {
		return headerViewResId;
	}

	public T getPullRootView() {
		return contentView;
	}

	public View getZoomView() {
		return zoomView;
	}

	public int getZoomViewResId() {
		return zoomViewResId;
	}

    public boolean isHideHeader() {
        return hideHeader;
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isZoomEnabled() || isHideHeader())
			return false;
		int action = event.getAction();
		// 已在拖动中时，除按下/抬起/取消外直接拦截
		if (action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_UP
				&& action != MotionEvent.ACTION_DOWN && pulling) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			pulling = false;
			return false;
		// The starting point is recorded only if canPull() allows it, and pulling is cleared so a
		// new gesture starts without a pull.
		case MotionEvent.ACTION_DOWN: {
			if (canPull()) {
                downY = event.getY();
                currentY = startY = event.getY();
                currentX = startX = event.getX();
				pulling = false;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (canPull()) {
				float dy = event.getY() - currentY;
				float dx = event.getX() - currentX;
				// The move must exceed the slop, be more vertical than horizontal and go downward.
				// With touchSlop 8, moving from y=100 to y=112 with dx 3 gives dy 12 and starts a
				// pull.
				if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
					if (dy >= 1f && canPull()) {
						currentY = event.getY();
						currentX = event.getX();
						pulling = true;
					}
				}
			}
		}
		}
		// Returning true takes the rest of the gesture from the child, so onTouchEvent receives
		// the following moves.
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isZoomEnabled() || isHideHeader()) {
			return false;
		}
		// A press that touches a screen edge is not handled.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& event.getEdgeFlags() != 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Release ends the pull. The release callbacks fire only if a move was actually
			// reported, and true is returned for the whole pulled gesture.
			if (pulling) {
				pulling = false;
				if (isZooming()) {
					onPullRelease();
					if (null != zoomListener) {
						zoomListener.onPullZoomEnd();
					}
					zooming = false;
				}
				return true;
			}
			return false;
		case MotionEvent.ACTION_DOWN: {
			// Reached when no child consumed the press. Returning true keeps the later events of
			// this gesture coming here.
			if (canPull()) {
				startY = event.getY();
				currentY = startY;
	            startX = event.getX();
	            currentX = startX;
				return true;
			}
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			// Only onInterceptTouchEvent sets pulling, so moves act here only after interception
			// has declared a pull.
			if (pulling) {
                currentY = event.getY();
                currentX = event.getX();
				onPullScroll();
				zooming = true;
				return true;
			}
			break;
		}
		}
		return false;
	}

	/**
	 * startY - currentY is negative for a downward drag. Capping at 0 drops upward travel, and
	 * halving damps the result: startY 100 and currentY 160 give -60, so onZoomScroll and the
	 * listener receive -30.
	 */
	private void onPullScroll() {
		float value = Math.min(startY - currentY, 0f);
		int offset = Math.round(value / 2f);
		onZoomScroll(offset);
		if (null != zoomListener) {
			zoomListener.onPullZoomScroll(offset);
		}
	}

	public abstract void setHeaderView(View headerView);

    /**
     * While true, both touch handlers return false immediately, so no pull can start.
     */
    public void setHideHeader(boolean hideHeader) {
        this.hideHeader = hideHeader;
    }

    public void setOnHeaderScrolledListener(OnHeaderScrolledListener listener) {
		this.headerScrollListener = listener;
	}

    public void setOnListScrollListener(OnListScrollListener listener) {
        this.onListScrollListener = listener;
    }

	public void setOnPullZoomListener(OnPullZoomListener zoomListener) {
		this.zoomListener = zoomListener;
	}

    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setOutSideHeader(ViewGroup outSideHeader) {
        this.outSideHeader = outSideHeader;
    }

    public void setParallax(boolean parallax) {
		this.parallax = parallax;
	}

	public void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
	}

	public abstract void setZoomView(View zoomView);

	public interface OnHeaderScrolledListener {
		void onHeaderScrolled(int scollY);
	}

    public interface OnListScrollListener {
        void onScroll(AbsListView listView, int firstItemIndex, int itemCount, int totalItemCount);
    }

	public interface OnPullZoomListener {
		void onPullZoomEnd();
		void onPullZoomScroll(int offsite);
	}

    public interface OnRefreshListener {
        void onRefresh();
    }
}
