/*
 * Shows up to six liker avatars in a grid, followed by a spacer and a count text. The grid, spacer
 * and count view are built on the first non-empty setLikeData and reused after that; later calls
 * only refresh the grid's data source. getLiker maps grid positions from the end of the list, so
 * the last liker appears first. The sixth cell shows a "more" icon instead of an avatar.
 * interactMode selects the cell style, an avatar with an emotion tag or a plain round avatar, and
 * the count string.
 */
package cn.evvinix.run.app.moments.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.customviews.XGridView;
import cn.evvinix.run.customviews.FlowGridLayout;
import cn.evvinix.run.utils.ViewUtil;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LiveResourceManager;

import java.util.List;

public class LikeLayout extends LinearLayout {
    /**
     * Read by the cell factory, the data source and the count text.
     */
    private boolean interactMode;
    /**
     * Holds the caller's list by reference; grid positions index it from the end.
     */
    private List<LiveMessageBean> likers;

    private XGridView gridView;
    private TextView countView;

    private LikeItemClickHandler itemClickListener;

    public interface OnLikeItemClickListener {
        void onItemClick(List<LiveMessageBean> likers, LiveMessageBean bean, int pos);
    }

    public LikeLayout(Context context) {
        this(context, null);
    }

    public LikeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LikeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        itemClickListener = new LikeItemClickHandler();
    }

    /**
     * Reverse lookup: with 4 likers, grid position 0 returns index 3 and position 3 returns index
     * 0.
     */
    private LiveMessageBean getLiker(int posInGrid) {
        List<LiveMessageBean> data = likers;
        return data.get(data.size() - posInGrid - 1);
    }

    /**
     * Creates the grey 13sp count view once and keeps it for later calls.
     */
    private void ensureCountView() {
        if (countView == null) {
            Context context = getContext();
            TextView countView = new TextView(context);
            countView.setTextColor(0xff777777);
            countView.setTextSize(13);
            this.countView = countView;
        }
    }

    public void setLikeData(boolean interactMode, List<LiveMessageBean> likers) {
        this.interactMode = interactMode;
        this.likers = likers;

        int likeCount = FormatUtils.sizeOrZero(likers);
        // An empty or null list hides the layout, keeping any grid already built.
        if (likeCount > 0) {
            // First non-empty call: builds the grid, spacer and count view, in that order, as this
            // layout's children.
            if (gridView == null) {
                setVisibility(VISIBLE);
                Context context = getContext();

                XGridView grid = new XGridView(context);
                grid.setViewFactory(new LikeGridViewFactory());
                grid.setLayoutManager(new FlowGridLayout(6, ViewUtil.dipToPxInt(context, 5)));
                grid.setDataSource(new LikeGridDataSource());
                addView(grid, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                gridView = grid;

                addView(ViewUtil.inflateLayout(this, R.layout.layout_space));

                ensureCountView();
                addView(countView);

            } else {
                setVisibility(VISIBLE);
                gridView.getDataSource().notifyDataSetChanged();
            }

            // The count uses all_interact_count or all_like_count, formatted with the full number
            // of likers rather than the six shown.
            if (interactMode) {
                countView.setText(getResources().getString(R.string.all_interact_count, likeCount));
            } else {
                countView.setText(getResources().getString(R.string.all_like_count, likeCount));
            }
        } else {
            setVisibility(GONE);
        }
    }

    public void setOnItemClickListener(OnLikeItemClickListener listener) {
        itemClickListener.listener = listener;
    }

    /**
     * Turns the tapped cell's position tag into a liker; for the "more" cell at position 5 it
     * passes the sixth liker from the end, e.g. index 2 of 8.
     */
    private class LikeItemClickHandler implements View.OnClickListener {
        OnLikeItemClickListener listener;

        @Override
        public void onClick(View v) {
            if (listener != null) {
                Integer pos = (Integer) v.getTag();
                listener.onItemClick(likers, getLiker(pos), pos);
            }
        }
    }

    private class LikeGridViewFactory implements XGridView.ViewFactory {

        @Override
        public View createView(Context context) {
            View baseView = null;

            // Interact cells are an avatar with an emotion tag, cached as tags on the cell so
            // binding skips view lookups.
            if (interactMode) {
                baseView = ViewUtil.inflateLayout(LikeLayout.this, R.layout.layout_avatar_with_tag_small);
                View avatarView = baseView.findViewById(R.id.iv_avatar);
                ImageView tagView = (ImageView) baseView.findViewById(R.id.iv_tag);

                ViewUtil.enableTouchDim((ImageView) avatarView);

                tagView.setBackground(null);
                tagView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                baseView.setTag(R.id.iv_avatar, avatarView);
                baseView.setTag(R.id.iv_tag, tagView);
            } else {
                Context ctxt = getContext();
                RoundedImageView imageView = new RoundedImageView(ctxt);

                baseView = imageView;
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setBorderColor(ctxt.getResources().getColor(R.color.Cline));
                imageView.setBorderWidth(1);
                imageView.setOval(true);

                int dim = ctxt.getResources().getDimensionPixelSize(R.dimen.avatar_size_30);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(dim, dim));

                ViewUtil.enableTouchDim(imageView);
            }

            return baseView;
        }
    }

    private class LikeGridDataSource extends XGridView.GridDataSource {

        @Override
        public int getCount() {
            // Never more than six cells, however many likers there are.
            return Math.min(FormatUtils.sizeOrZero(likers), 6);
        }

        @Override
        public void bindView(View view, int position) {
            // Cells are reused, so the position tag and click handler are reset on every bind.
            view.setTag(position);
            view.setOnClickListener(itemClickListener);

            // The sixth cell only exists with at least six likers, and it always shows the "more"
            // icon.
            if (position == 5) {
                if (interactMode) {
                    ImageView avatarView = (ImageView) view.getTag(R.id.iv_avatar);
                    ImageView tagView = (ImageView) view.getTag(R.id.iv_tag);
                    avatarView.setImageResource(R.drawable.img_more_circle);
                    tagView.setVisibility(GONE);
                } else {
                    ((ImageView) view).setImageResource(R.drawable.img_more_circle);
                }
            } else {
                LiveMessageBean liker = getLiker(position);

                if (interactMode) {
                    ImageView avatarView = (ImageView) view.getTag(R.id.iv_avatar);
                    ImageView tagView = (ImageView) view.getTag(R.id.iv_tag);
                    MyApplication.displayThumbnail(liker.senderIconUrl, avatarView);
                    // The liker's content is parsed as the emotion number, falling back to 1.
                    LiveResourceManager.showEmotionIcon(tagView, FormatUtils.parseIntOr(liker.content, 1));
                } else {
                    MyApplication.displayThumbnail(liker.senderIconUrl, (ImageView) view);
                }
            }
        }
    }
}
