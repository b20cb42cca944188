/*
 * A ViewGroup whose children mirror a GridDataSource: one child per item, bound by index. When the
 * data changes, the child list is grown or shrunk to getCount. New children come from a
 * ViewFactory or are default ImageViews, and every child is then rebound. Measuring and layout are
 * handed to a pluggable LayoutManager. GridLayoutManager lays items out as square cells in fixed
 * columns. Child clicks are turned back into positions and forwarded to the data source, which
 * keeps a back-reference to the grid so notifyDataSetChanged can rebuild it.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.ViewUtil;

/**
 * 一个简单的GridView，可以自定义layout的规则。
 *
 */
public class XGridView extends ViewGroup {
    private static final String TAG = XGridView.class.getSimpleName();
    /**
     * GridView内部必须持有一个adapter作为数据源，在数据变化时，将数据交由Adapter来绑定到子视图。同时，绑定点击事件，将点击的动作反应给Adapter。
     */
    public abstract static class GridDataSource {
        /**
         * Set and cleared only by XGridView.setDataSource. getChild uses it directly, so the
         * source must be attached to a grid when getChild is called.
         */
        private XGridView gridView = null;

        /**
         * 获取数据总量。
         */
        public abstract int getCount();

        /**
         * 绑定数据到内容视图里面去。
         */
        public abstract void bindView(View v, int position);
        /**
         * bindChildViews applies this to each child. With the default of false, taps do not reach
         * onClick unless a subclass overrides it.
         */
        public boolean isItemClickable(int position) { return false; }

        protected View getChild(int position) {
            return gridView.getChildAt(position);
        }

        public void notifyDataSetChanged() {
            LogUtil2.debug(TAG, "notifyDataSetChanged");
            if (gridView != null) {
                gridView.onDataChanged();
            }
        }

        public XGridView getGridView() {
            return gridView;
        }

        /**
         * On click view.
         *
         * @param v      the clicked view
         * @param index the position
         */
        public void onClick(View v, int index) {}
        public boolean onItemLongClick2(View v, int position) { return false; }
    }

    private class ChildClickListener implements OnClickListener, OnLongClickListener {
        @Override
        public void onClick(View v) {
            if (adapter != null) {
                // The child index equals the data position, because children are added in order
                // and bound by index.
                int position = XGridView.this.indexOfChild(v);
                adapter.onClick(v, position);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            boolean handled = false;
            if (adapter != null) {
                int position = XGridView.this.indexOfChild(view);
                handled = adapter.onItemLongClick2(view, position);
            }
            return handled;
        }
    }

    /**
     * 可以由外部定制的布局方式。
     */
    public static interface LayoutManager {

        static class MeasuredSize {
            public int width;
            public int height;
        }

        /**
         * Returns the size the grid should report from onMeasure. Implementations also measure the
         * children here.
         */
        MeasuredSize measure2(XGridView view, int widthMeasureSpec, int heightMeasureSpec);

        /**
         * Called during layout
         */
        void layout2(XGridView view);
    }

    public interface ViewFactory {
        View createView(Context context);
    }

    /**
     * 按照固定行列的布局方式。
     */
    public static class GridLayoutManager implements LayoutManager {
        private static final String TAG = GridLayoutManager.class.getSimpleName();
        private int cellHeight;
        private int cellWidth;
        private final int columns;
        /**
         * One instance, reused and overwritten by each measure2 call.
         */
        private final MeasuredSize measuredSize;
        private final int spacing;

        /**
         * 构建一个固定行列的Layout管理器。
         */
        public GridLayoutManager(int columns, int spacing) {
            this.columns = columns;
            measuredSize = new LayoutManager.MeasuredSize();
            this.spacing = spacing;
        }

        /**
         * 构建一个固定行列的Layout管理器，间隔为默认值：8dp。
         */
        public GridLayoutManager(Context context, int columns) {
            this(columns, ViewUtil.dipToPxInt(context, 8));
        }

        @Override
        public MeasuredSize measure2(XGridView view, int widthMeasureSpec, int heightMeasureSpec) {
            LogUtil2.debug(TAG, "onMeasure");
            // cellWidth and cellHeight are computed here and read again in layout2, so a layout
            // must follow a measure.
            MeasuredSize measuredSize = this.measuredSize;
            measuredSize.width = MeasureSpec.getSize(widthMeasureSpec);
            // Square cells share the width left after padding and the gaps between columns.
            // Example: width 1080, spacing 24, 4 columns and no padding give (1080 - 72) / 4 =
            // 252.
            cellHeight = cellWidth = (measuredSize.width - spacing * (columns - 1)
                    - view.getPaddingLeft() - view.getPaddingRight()) / columns;
            // r is the index of the last row. For example, 5 items in 4 columns give r = 1 and a
            // height of 24 + 2 * 252 = 528. With no items r is 0, so one empty row's height is
            // still reported.
            int r = view.getDataSize() == 0 ? 0 : (view.getDataSize() - 1) / columns;
            measuredSize.height = r * spacing + (r + 1) * cellHeight + view.getPaddingTop() + view.getPaddingBottom();
            // Children may measure smaller, but layout2 always gives each one a full cell.
            int childMeasureSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.AT_MOST);
            for (int i = 0; i < view.getChildCount(); i++) {
                View child = view.getChildAt(i);
                child.measure(childMeasureSpec, childMeasureSpec);
            }
            return measuredSize;
        }

        @Override
        public void layout2(XGridView view) {
            LogUtil2.debug(TAG, "onLayout");
            int paddingLeft = view.getPaddingLeft();
            int paddingTop = view.getPaddingTop();
            // Item i goes to column i % columns and row i / columns. With 4 columns and a step of
            // 276, item 5 is placed at left 276, top 276.
            int xOffset = spacing + cellWidth;
            int yOffset = spacing + cellHeight;
            for (int i = 0; i < view.getDataSize(); i++) {
                int left = paddingLeft + i % columns * xOffset;
                int top = paddingTop + i / columns * yOffset;
                // The loop expects one child per data item. onDataChanged keeps this true, so a
                // change in count must be followed by notifyDataSetChanged.
                View child = view.getChildAt(i);
                child.layout(left, top, left + cellWidth, top + cellHeight);
            }
        }
    }

    private ViewFactory viewFactory;
    private LayoutManager layoutManager;
    private GridDataSource adapter;
    /**
     * One listener instance is shared by all children and works out the position from the clicked
     * view.
     */
    private final ChildClickListener touchListener;

    public XGridView(Context context) {
        super(context);
        touchListener = new ChildClickListener();
        init();
    }

    public XGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchListener = new ChildClickListener();
        init();
    }

    public XGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchListener = new ChildClickListener();
        init();
    }

    private void init() {
        // Only in the layout editor, a five-item sample source and a four-column manager give the
        // preview something to show.
        if (isInEditMode()) {
            // 仅用来在Preview模式下显示的几张图片，使用一个简单的Adapter。
            setDataSource(new GridDataSource() {

                @Override
                public int getCount() {
                    return 5;
                }

                @Override
                public void bindView(View v, int position) {
                    ((ImageView) v).setImageResource(R.color.Cm);
                }
            });
            setLayoutManager(new GridLayoutManager(getContext(), 4));
        }
    }

    /**
     * 绑定所有的子views
     */
    private void bindChildViews() {
        // Each child's clickable flag is set again on every bind, replacing the flag that
        // setOnClickListener turned on.
        for (int i = 0; i < getDataSize(); i++) {
            View view = getChildAt(i);
            view.setClickable(adapter.isItemClickable(i));
            adapter.bindView(view, i);
        }
    }

    /**
     * 当数据发生变化时，由setDataSource()或notifyDataSetChanged()调用
     */
    private void onDataChanged() {
        LogUtil2.debug(TAG, "onDataChanged");
        int dataSize = getDataSize();
        int childCount = getChildCount();
        // Only the difference in count is created or removed. Existing children are reused and
        // rebound, so bindView must fully reset a reused view. Children are removed from the end
        // so the remaining indices stay the same as their positions.
        if (childCount < dataSize) {
            for (int i = 0; i < dataSize - childCount; i++) {
                View child;
                if (viewFactory != null) {
                    child = viewFactory.createView(getContext());
                } else {
                    ImageView iv = new ImageView(getContext());
                    ViewUtil.enableTouchDim(iv);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    child = iv;
                }
                child.setOnClickListener(touchListener);
                child.setOnLongClickListener(touchListener);
                addView(child);
            }
        } else if (childCount > dataSize) {
            for (int i = childCount - 1; i >= dataSize; i--) {
                removeViewAt(i);
            }
        }
        bindChildViews();
    }

    public int getDataSize() {
        return adapter == null ? 0 : adapter.getCount();
    }

    public GridDataSource getDataSource() {
        return adapter;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Without a manager, children are never positioned.
        if (layoutManager != null) {
            layoutManager.layout2(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (layoutManager != null) {
            // The manager returns its shared size object, which is read straight away.
            LayoutManager.MeasuredSize measuredSize = layoutManager.measure2(this, widthMeasureSpec,
                    heightMeasureSpec);
            setMeasuredDimension(measuredSize.width, measuredSize.height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setDataSource(GridDataSource adapter) {
        // Detaching the old source means its later notifyDataSetChanged calls no longer rebuild
        // this grid. A null source gives a data size of 0, which removes every child.
        if (this.adapter != null) {
            this.adapter.gridView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.gridView = this;
        }
        onDataChanged();
    }

    /**
     * No relayout is requested here, so a new manager takes effect only at the next measure and
     * layout.
     */
    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void setViewFactory(ViewFactory viewFactory) {
        this.viewFactory = viewFactory;
    }
}
