/*
 * Shows a list of photos as ImageView children, with a DataSource supplying the item count and
 * binding each image, and a pluggable LayoutManager that measures and places the children.
 * setDataSource links the source back to this layout through its owner field and then refreshes
 * the children. Refreshing adds or trims ImageViews to match the count and rebinds every one, and
 * notifyDataSetChanged on the source repeats that refresh. Clicks and long clicks from every child
 * go through one shared handler, which maps the view to its child index and forwards it to the
 * source. GridLayoutManager places items in square cells over a fixed number of columns, and its
 * measure must run before arrange because arrange reuses the cell size that measure stores.
 */
package cn.evvinix.run.app.discover.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.ViewUtil;

public class PhotoLayout extends ViewGroup {
    private static final String TAG = PhotoLayout.class.getSimpleName();

    private DataSource dataSource;
    private LayoutManager layoutManager;
    private ClickHandler clickHandler;

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        // With no manager, children are not positioned at all.
        if (null != layoutManager) {
            layoutManager.arrange(this);
        }
    }

    @Override
    protected void onMeasure(int i, int i1) {
        if (null != layoutManager) {
            LayoutManager.Size size = layoutManager.measure(this, i, i1);
            setMeasuredDimension(size.width, size.height);
        } else {
            // The default ViewGroup measuring does not measure the children.
            super.onMeasure(i, i1);
        }
    }

    public PhotoLayout(final Context context) {
        super(context);
        init();
    }

    public PhotoLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Must exist before setDataSource below, because refreshChildren attaches it to every new
        // ImageView.
        clickHandler = new ClickHandler();
        if (isInEditMode()) {
            // Sample content for the layout editor preview
            DataSource dataSource = new DataSource() {
                @Override
                public int getCount() {
                    return 5;
                }

                @Override
                public void bindView(ImageView imageView, int position) {
                    imageView.setImageResource(R.color.Cm);
                }

                @Override
                public void onClick(ImageView imageView, int position) {
                }
            };
            // Five sample items in four columns preview as two rows.
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
            setDataSource(dataSource);
            setLayoutManager(layoutManager);
        }
    }

    /**
     * Assumes child i shows item i and that there are exactly getDataSize children, which
     * refreshChildren guarantees just before calling this.
     */
    private void bindChildren() {
        int s = getDataSize();
        for (int i = 0; i < s; i++) {
            ImageView imageView = (ImageView) getChildAt(i);
            imageView.setClickable(dataSource.isItemClickable(i));
            dataSource.bindView(imageView, i);
        }
    }

    private void refreshChildren() {
        LogUtil2.debug(TAG, "onDataChanged");
        int nViews = getChildCount();
        int nItems = getDataSize();
        // Example: 3 views and 5 items appends 2 views; 5 views and 2 items removes indexes 4, 3
        // and 2, trimming from the end so the remaining indexes stay aligned with item positions.
        if (nViews < nItems) {
            int d = nItems - nViews;
            for (int i = 0; i < d; i++) {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setOnClickListener(clickHandler);
                imageView.setOnLongClickListener(clickHandler);
                ViewUtil.enableTouchDim(imageView);
                addView(imageView);
            }
        } else if (nViews > nItems) {
            for (int i = nViews - 1; i >= nItems; i--) {
                removeViewAt(i);
            }
        }
        bindChildren();
    }

    public int getDataSize() {
        return null == dataSource ? 0 : dataSource.getCount();
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(final DataSource dataSource) {
        // Detaches the previous source so its notifyDataSetChanged no longer refreshes this
        // layout.
        if (null != this.dataSource) {
            this.dataSource.owner = null;
        }
        this.dataSource = dataSource;
        if (null != this.dataSource) {
            this.dataSource.owner = this;
        }
        // Also runs for a null source, which then removes every child.
        refreshChildren();
    }

    public void setLayoutManager(final LayoutManager layoutManager) {
        // Setting a manager does not request a new measure or layout here.
        this.layoutManager = layoutManager;
    }

    private class ClickHandler implements OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(final View v) {
            if (null != dataSource) {
                // The child index equals the item position because children are only appended or
                // trimmed from the end.
                int index = indexOfChild(v);
                dataSource.onClick((ImageView) v, index);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (null != dataSource) {
                int index = indexOfChild(v);
                // Returning true marks the long click as consumed; with no source it is not
                // consumed.
                return dataSource.onItemLongClick((ImageView) v, index);
            }
            return false;
        }
    }

    public static abstract class DataSource {
        /**
         * Set and cleared only by setDataSource.
         */
        private PhotoLayout owner = null;

        public abstract int getCount();

        public abstract void bindView(ImageView imageView, int position);

        public void onClick(ImageView imageView, int position) {
        }

        /**
         * bindChildren applies this through setClickable on every rebind.
         */
        public boolean isItemClickable(int position) {
            return false;
        }

        public boolean onItemLongClick(ImageView imageView, int position) {
            return false;
        }

        protected ImageView getItemView(int position) {
            // Fails if called while the source is not attached, since owner is then null.
            return (ImageView) owner.getChildAt(position);
        }

        public void notifyDataSetChanged() {
            LogUtil2.debug(TAG, "notifyDataSetChanged");
            // A no-op until the source is attached to a layout.
            if (null != owner) {
                owner.refreshChildren();
            }
        }

        public PhotoLayout getOwner() {
            return owner;
        }
    }

    public interface LayoutManager {

        public Size measure(final PhotoLayout photoLayout, int widthSpec, int heightSpec);

        public void arrange(final PhotoLayout photoLayout);

        /**
         * Mutable result holder; each GridLayoutManager returns the same instance on every
         * measure.
         */
        public class Size {
            public int width;
            public int height;
        }
    }

    public static class GridLayoutManager implements LayoutManager {
        private static final String TAG = GridLayoutManager.class.getSimpleName();

        private final int columns;
        private final int spacing;
        private final Size size;
        private int itemHeight;
        private int itemWidth;

        public GridLayoutManager(final Context context, final int columns) {
            this.columns = columns;
            size = new Size();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // Eight density-independent pixels converted to pixels, for example 16 px at density
            // 2.0.
            spacing = (int) (8 * displayMetrics.density);
        }

        @Override
        public Size measure(PhotoLayout photoLayout, int widthSpec, int heightSpec) {
            LogUtil2.debug(TAG, "onMeasure");
            Size size = this.size;
            size.width = MeasureSpec.getSize(widthSpec);
            // Cells are square. Example: width 1000, 4 columns, spacing 16, no padding gives (1000
            // - 48) / 4 = 238; integer division can leave a few pixels unused.
            itemWidth = itemHeight = (size.width - spacing * (columns - 1) - photoLayout.getPaddingLeft() - photoLayout.getPaddingRight()) / columns;
            // Index of the last row: 5 items in 4 columns gives (5 - 1) / 4 = 1, meaning two rows.
            // With 0 items it is also 0, so the height still reserves one row.
            int totalRow = photoLayout.getDataSize() == 0 ? 0 : (photoLayout.getDataSize() - 1) / columns;
            // Continuing the example: 238 * 2 + 16 = 492 plus vertical padding.
            size.height = itemHeight * (totalRow + 1) + totalRow * spacing + photoLayout.getPaddingTop() + photoLayout.getPaddingBottom();
            // Children are measured at most one cell in both directions, but arrange sets their
            // exact cell bounds anyway.
            int widthSpec2 = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.AT_MOST);
            for (int i = 0, k = photoLayout.getChildCount(); i < k; i++) {
                photoLayout.getChildAt(i).measure(widthSpec2, widthSpec2);
            }
            return size;
        }

        @Override
        public void arrange(PhotoLayout photoLayout) {
            LogUtil2.debug(TAG, "onLayout");
            final int paddingLeft = photoLayout.getPaddingLeft();
            final int paddingTop = photoLayout.getPaddingTop();
            final int stepWidth = itemWidth + spacing;
            final int stepHeight = itemHeight + spacing;
            int i = 0, k = photoLayout.getDataSize();
            for (; i < k; i++) {
                // Example: item 5 in 4 columns lands in column 1, row 1, so left and top are both
                // the padding plus 238 + 16 = 254.
                int left = paddingLeft + (i % columns) * stepWidth;
                int top = paddingTop + (i / columns) * stepHeight;
                photoLayout.getChildAt(i).layout(left, top, left + itemWidth, top + itemHeight);
            }
        }
    }
}
