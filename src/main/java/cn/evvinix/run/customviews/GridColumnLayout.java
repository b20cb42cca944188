/*
 * Arranges an XGridView's children as a fixed-column grid of equal cells separated by an 8dp gap.
 * measure2 derives the cell width from the parent width and records the tallest child's height in
 * fields. layout2 reuses those two fields to place every cell, so measure2 must run before
 * layout2. Cells are placed row by row from the parent's top-left padding corner.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;

import cn.evvinix.run.utils.DisplayUtils;

public class GridColumnLayout implements XGridView.LayoutManager {

    /**
     * Replaced by the constructor value; both measure2 and layout2 divide by it, so it must be
     * positive.
     */
    private int columnCount = 3;
    //私有属性
    private int spacing;
    private int itemWidth;
    private int maxChildHeight;

    public GridColumnLayout(Context context, int columnCount) {
        // 8dp converted to pixels for the display density.
        spacing = DisplayUtils.dpToPx(context, 8);
        this.columnCount = columnCount;
    }

    @Override
    public MeasuredSize measure2(XGridView parent, int widthMeasureSpec,
                                 int heightMeasureSpec) {
        // The width is taken from the spec whatever its mode, and padding is not subtracted:
        // 1000px, 3 columns and a 24px gap give itemWidth (1000 - 48) / 3 = 317.
        MeasuredSize measuredSize = new MeasuredSize();
        //得到XGridView总宽度
        measuredSize.width = MeasureSpec.getSize(widthMeasureSpec);
        //每个子view等分的宽度
        itemWidth = (measuredSize.width - spacing * (columnCount - 1)) / columnCount;
        // Holds the number of gaps between rows: 7 items in 3 columns give (7 - 1) / 3 = 2, for 3
        // rows; empty data gives 0.
        int rowCount = parent.getDataSize() == 0 ? 0 : (parent.getDataSize() - 1)
                / columnCount;

        //测量子view
        int childWidthSpecs = MeasureSpec.makeMeasureSpec(itemWidth,
                MeasureSpec.AT_MOST);
        // Only the width is capped, at itemWidth; children choose their own height.
        int childHeightSpecs = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED);
        // Reset on each pass so that a child that got shorter lowers the row height.
        maxChildHeight = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            child.measure(childWidthSpecs, childHeightSpecs);
            int childH = child.getMeasuredHeight();
            if (childH > maxChildHeight) {
                maxChildHeight = childH;
            }
        }
        // E.g. 3 rows with a tallest child of 200px and a 24px gap: 3 * 200 + 2 * 24 plus top and
        // bottom padding.
        measuredSize.height = (rowCount + 1) * maxChildHeight
                + rowCount * spacing + parent.getPaddingTop()
                + parent.getPaddingBottom();
        return measuredSize;
    }

    @Override
    public void layout2(XGridView parent) {
        int offetLeft = parent.getPaddingLeft();
        int offetTop = parent.getPaddingTop();

        // Distance between the origins of neighbouring cells on each axis.
        int xSpacing = itemWidth + spacing;
        int ySpacing = maxChildHeight + spacing;

        // Loops over the data size, not the child count, so at least getDataSize() children must
        // be attached.
        for (int i = 0; i < parent.getDataSize(); i++) {
            int columnIndex = i % columnCount;
            int rowIndex = i / columnCount;

            // Index 4 in 3 columns is column 1, row 1, so left = xSpacing + paddingLeft.
            int left = columnIndex * xSpacing + offetLeft;
            int top = rowIndex * ySpacing + offetTop;
            int right = left + itemWidth;
            // Each cell gets the tallest child's height, so shorter children are laid out taller
            // than they measured.
            int button = top + maxChildHeight;
            parent.getChildAt(i).layout(left, top, right, button);
        }
    }
}
