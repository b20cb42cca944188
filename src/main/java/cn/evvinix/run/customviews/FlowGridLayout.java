/*
 * Measures and places the children of an XGridView in rows of columnCount cells, with spacing
 * pixels between cells. measure2 measures each child from its own layout params and sums the first
 * row's widths and the heights of each row's first child. layout2 then positions children from the
 * top-left corner using the sizes that measure2 stored on them, so it relies on measure2 having
 * run first in the same pass. The only state is the two constructor values, which never change.
 */
package cn.evvinix.run.customviews;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;

public class FlowGridLayout implements XGridView.LayoutManager {

    /**
     * Gap in pixels, added between cells horizontally and vertically.
     */
    private final int spacing;

    /**
     * measure2 takes i % columnCount, so zero would throw ArithmeticException.
     */
    private final int columnCount;

    public FlowGridLayout(int columnCount, int spacing) {
        this.spacing = spacing;
        this.columnCount = columnCount;
    }

    @Override
    public MeasuredSize measure2(XGridView parent, int widthMeasureSpec,
                                 int heightMeasureSpec) {

        // Only the sizes are kept; the modes are dropped, and measureWidth/measureHeight build
        // each child's own spec.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int totalWidth = 0;
        int totalHeight = 0;

        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);

            child.measure(measureWidth(child, width), measureHeight(child, height));

            // Width comes from the first row only: with 3 columns and children 100, 120 and 80
            // wide, the sum is 300.
            if (i < columnCount) {
                totalWidth += child.getMeasuredWidth();
            }

            // Indexes 0, columnCount, 2*columnCount… start rows, so each row is counted as tall as
            // its first cell.
            if (i % columnCount == 0) {
                totalHeight += child.getMeasuredHeight();
            }
        }
        MeasuredSize measuredSize = new MeasuredSize();
        // Gaps between columns: 2 children in 3 columns give min 2, so one gap; 3 or more give
        // two.
        measuredSize.width = totalWidth + (Math.min(columnCount, count) - 1)
                * spacing;
        // Integer division: 7 children in 3 columns add 7 / 3 = 2 vertical gaps.
        measuredSize.height = totalHeight + (count / columnCount) * spacing;
        return measuredSize;
    }

    /**
     * MATCH_PARENT becomes AT_MOST the parent width, WRAP_CONTENT becomes UNSPECIFIED, and a fixed
     * pixel width becomes EXACTLY that width.
     */
    private int measureWidth(View child, int width) {
        LayoutParams lp = child.getLayoutParams();
        int childWidthSpec;
        if (lp.width == LayoutParams.MATCH_PARENT) {
            childWidthSpec = MeasureSpec.makeMeasureSpec(width,
                    MeasureSpec.AT_MOST);
        } else if (lp.width == LayoutParams.WRAP_CONTENT) {
            childWidthSpec = MeasureSpec.makeMeasureSpec(width,
                    MeasureSpec.UNSPECIFIED);
        } else {
            childWidthSpec = MeasureSpec.makeMeasureSpec(lp.width,
                    MeasureSpec.EXACTLY);
        }
        return childWidthSpec;
    }

    /**
     * Same mapping as measureWidth, applied to height.
     */
    private int measureHeight(View child, int height) {
        LayoutParams lp = child.getLayoutParams();
        int childHeightSpec;
        if (lp.height == LayoutParams.MATCH_PARENT) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(height,
                    MeasureSpec.AT_MOST);
        } else if (lp.height == LayoutParams.WRAP_CONTENT) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(height,
                    MeasureSpec.UNSPECIFIED);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height,
                    MeasureSpec.EXACTLY);
        }
        return childHeightSpec;
    }

    @Override
    public void layout2(XGridView parent) {

        int left = 0;
        int top = 0;

        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);

            // A row starts at every nonzero multiple of columnCount; both flags always hold the
            // same value.
            boolean isEnterNewColumn = i != 0 && i % (columnCount) == 0;
            boolean isEnterNewRow = isEnterNewColumn;

            if (isEnterNewColumn) {
                left = 0;
            }

            // Uses the sizes stored by measure2, with no padding offset.
            child.layout(left, top, left + child.getMeasuredWidth(),
                    top + child.getMeasuredHeight());

            // top only advances after the row-starting child is placed, using that child's height.
            if (isEnterNewRow) {
                top = top + child.getMeasuredHeight() + spacing;
                left = left + child.getMeasuredWidth();
            } else {
                left = left + child.getMeasuredWidth() + spacing;
            }
        }
    }

}
