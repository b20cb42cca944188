/*
 * Measures and positions the image children of an XGridView as a timeline photo grid. A single
 * image spans the full inner width, with its height taken from the drawable's aspect ratio. Two to
 * nine images become square cells, three to a row, except four, which form a two-by-two block.
 * measure2 computes and stores itemWidth and itemHeight, and layout2 reuses those stored values,
 * so layout2 expects measure2 to have run for the current data size first.
 */
package cn.evvinix.run.app.discover.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import cn.evvinix.run.R;
import cn.evvinix.run.customviews.XGridView;
import cn.evvinix.run.utils.LogUtil2;

public class TimelineGridLayout implements XGridView.LayoutManager {

	/**
	 * Gap in pixels between cells, both horizontally and vertically, read once from the
	 * timeline_image_space dimension.
	 */
	private final int spacing;

	/**
	 * Cell size written by measure2 and read by layout2; in grid mode both equal one third of the
	 * inner width after two gaps.
	 */
	private int itemWidth;
	private int itemHeight;

	/**
	 * One instance is reused for every measure2 call, so each call overwrites the object the
	 * previous call returned.
	 */
	private final MeasuredSize measuredSize = new MeasuredSize();

	private static final String TAG = TimelineGridLayout.class.getSimpleName();

	public TimelineGridLayout(Context context) {
		this.spacing = context.getResources().getDimensionPixelSize(R.dimen.timeline_image_space);
	}

	@Override
	public MeasuredSize measure2(XGridView gridView, int width,
			int height) {
		LogUtil2.debug(TAG, "onMeasure");
		int size = View.MeasureSpec.getSize(width);
		int dataSize = gridView.getDataSize();

		int widthPadding = gridView.getPaddingLeft() + gridView.getPaddingRight();
		int heightPadding = gridView.getPaddingTop() + gridView.getPaddingBottom();

		// Two gaps separate three columns; e.g. width 1000, padding 20 and spacing 10 give sub 960
		// and cells 320 wide.
		int sub = (size - (spacing + spacing) - widthPadding);// 3 column
		itemWidth = itemHeight = sub / 3;

		int measuredHeight;
		if (dataSize == 1) {
			itemWidth = size - widthPadding;
			// In single-image mode the first child must be an ImageView, or this cast throws.
			ImageView imageView = (ImageView) gridView.getChildAt(0);
			Drawable drawable = imageView.getDrawable();
			// Without a drawable, origW 1 and origH 0 give a rate of 0, which falls back to the
			// default ratio below.
			int origW = 1;
			int origH = 0;
			if (drawable != null) {
				origW = drawable.getIntrinsicWidth();
				origH = drawable.getIntrinsicHeight();
			}

			// Height-to-width ratio of the image; a 1200x675 drawable gives 0.5625.
			float rate = origH * 1.0f / origW;
			if (rate == 0) {
				rate = 0.56f;
			}

			// Target height is the full inner width times the ratio, so 980 wide at 0.5625 gives
			// 551.
			int w = (int) (itemWidth * rate);
			int originalWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);

			// The incoming width spec is passed through unchanged as the width, with the exact
			// height w.
			imageView.measure(width, originalWidthMeasureSpec);
			// The height used later comes from the child's own measurement, not from w directly.
			this.itemHeight = imageView.getMeasuredHeight();

			measuredHeight = itemHeight + heightPadding;

		} else {
			// Counts rows beyond the first: 1–3 items give 0, 4–6 give 1, 7–9 give 2; gaps sit
			// only between rows, so 5 items with cell 320 and spacing 10 give 650.
			int row = (dataSize - 1)/3;
			measuredHeight = itemHeight * (row + 1) + row * spacing;
			// Each child is capped at the cell size in both dimensions.
			int originalWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(itemHeight, View.MeasureSpec.AT_MOST);

			for (int i = 0; i < dataSize; i++) {
				View view = gridView.getChildAt(i);
				view.measure(originalWidthMeasureSpec, originalWidthMeasureSpec);
			}

			measuredHeight += heightPadding;
		}

		measuredSize.width = size;
		measuredSize.height = measuredHeight;
		return measuredSize;
	}

	@Override
	public void layout2(XGridView gridView) {
		LogUtil2.debug(TAG, "onLayout");
		int paddingLeft = gridView.getPaddingLeft();
		int paddingTop = gridView.getPaddingTop();
		int dataSize = gridView.getDataSize();

		// Pitch from the start of one cell to the start of the next.
		int gridViewWidth = itemWidth + spacing;
		int gridViewHeight = itemHeight + spacing;

		if(dataSize == 1){
			View itemView = gridView.getChildAt(0);
			itemView.layout(paddingLeft, paddingTop, paddingLeft + itemWidth, paddingTop + itemHeight);
		}else if(dataSize == 2 || dataSize == 3){
			for (int i = 0; i < dataSize; i++) {
				int left = paddingLeft + gridViewWidth * i;
				int right = left + itemWidth;
				View itemView = gridView.getChildAt(i);
				itemView.layout(left, paddingTop, right, paddingTop + itemHeight);
			}
		}else if(dataSize == 4 || dataSize == 5 || dataSize == 6){
			// Four images form a two-by-two block, which matches the two rows measure2 computes
			// for four items.
			int column = dataSize == 4 ? 2:3;
			for (int i = 0 ; i < dataSize; i++){
				int left = paddingLeft + i%column*gridViewWidth;
				int top = paddingTop + i/column*gridViewHeight;
				View itemView = gridView.getChildAt(i);
				itemView.layout(left, top, left + itemWidth, top + itemHeight);
			}
		}else if(dataSize == 7 || dataSize == 8 || dataSize == 9){
			int column = 3;
			for (int i = 0 ; i < dataSize; i++){
				int left = paddingLeft + i%column*gridViewWidth;
				int top = paddingTop + i/column*gridViewHeight;
				View itemView = gridView.getChildAt(i);
				itemView.layout(left, top, left + itemWidth, top + itemHeight);
			}
		}


	}

}
