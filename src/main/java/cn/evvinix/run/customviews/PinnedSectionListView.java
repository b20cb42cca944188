package cn.evvinix.run.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose section header (a row of a pinned view type) stays drawn at the top while the rows
 * of its section scroll under it.
 */
public class PinnedSectionListView extends ListView {

    /**
     * Implemented by the adapter: true for the view type of section header rows.
     */
    public interface PinnedSection {
        boolean isItemViewTypePinned(int viewType);
    }

    private boolean shadowVisible = true;
    private View pinnedView;
    private int pinnedPosition = -1;

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setShadowVisible(boolean visible) {
        shadowVisible = visible;
        invalidate();
    }

    public boolean isShadowVisible() {
        return shadowVisible;
    }

    /**
     * The header of the first visible row's section, or -1 when there is none.
     */
    private int findSectionPosition(ListAdapter adapter, int first) {
        if (!(adapter instanceof PinnedSection)) {
            return -1;
        }
        for (int i = Math.min(first, adapter.getCount() - 1); i >= 0; i--) {
            if (((PinnedSection) adapter).isItemViewTypePinned(adapter.getItemViewType(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ListAdapter adapter = getAdapter();
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (adapter == null || first < 0 || getChildCount() == 0) {
            return;
        }
        int section = findSectionPosition(adapter, first);
        // A header already at the very top needs no copy drawn over it.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= 0)) {
            return;
        }
        if (section != pinnedPosition) {
            pinnedView = adapter.getView(section, null, this);
            pinnedPosition = section;
            int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
            pinnedView.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        pinnedView.draw(canvas);
        canvas.restore();
    }
}
