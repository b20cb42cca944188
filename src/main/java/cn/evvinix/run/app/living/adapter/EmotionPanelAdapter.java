/*
 * Pager adapter that lays emotions out as pages, each page a horizontal row of `columns` cells of
 * equal width. instantiateItem takes a row from a queue that destroyItem fills, or builds a new
 * one, then binds cell i of page p to emotion columns*p+i and hides the cells past the end of the
 * list. Each emotion's limit is compared with the user stats from setUserStats, and locked cells
 * are dimmed and made unclickable. The adapter handles cell clicks itself: it finds the holder on
 * the clicked view's parent and passes holder and emotion to the EmotionClickListener.
 */
package cn.evvinix.run.app.living.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.living.model.Emotion;
import cn.evvinix.run.utils.LiveResourceManager;
import cn.evvinix.run.utils.LogUtil2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class EmotionPanelAdapter extends PagerAdapter implements View.OnClickListener {
    /**
     * Inflated with no parent; the cell gets its weighted LayoutParams when createRowLayout adds
     * it to a row.
     */
    @SuppressLint("InflateParams")
    View createEmotionView() {
        return LayoutInflater.from(context).inflate(R.layout.adapter_custom_emotion, null);
    }

    private Context context;
    private final List<Emotion> emotions;
    /**
     * Page rows that destroyItem removed, reused before any new row is built.
     */
    private Queue<View> recycledViews;
    private EmotionClickListener clickListener;

    /**
     * Cells per page; the constructor always replaces this default, and nothing changes it
     * afterwards, so every recycled row has exactly this many children.
     */
    private int columns = 4;
    /**
     * User stats checked against each emotion's limit: type 1 limits use the score, type 2 limits
     * use the count.
     */
    private int userLimitCount = 0;
    private float userScore = 0.0f;

    public EmotionPanelAdapter(Context context, int columns) {
        this.context = context;
        this.emotions = new ArrayList<Emotion>();
        this.recycledViews = new LinkedList<View>();
        this.columns = columns;
    }

    public static class EmotionViewHolder {
        public View container;
        public ImageView iconView;
        public TextView limitTitleText;
        public TextView nameText;
        public View newTipView;
        /**
         * Index into emotions of the bound emotion, refreshed on every bind; onClick checks it
         * against the current list size before use.
         */
        int position;

        EmotionViewHolder(View view) {
            container = view.findViewById(R.id.fl_emotion);
            iconView = (ImageView) view.findViewById(R.id.iv_emotion_icon);
            limitTitleText = (TextView) view.findViewById(R.id.tv_emotion_limit_title);
            nameText = (TextView) view.findViewById(R.id.tv_emotion_name);
            newTipView = view.findViewById(R.id.v_new_tip);
        }
    }

    public interface EmotionClickListener {
        void onEmotionClick(EmotionViewHolder holder, Emotion emotion);
    }

    public void setUserStats(int limitCount, float score) {
        // Negative counts are clamped to 0.
        if (limitCount < 0) {
            limitCount = 0;
        }
        userLimitCount = limitCount;
        userScore = score;
    }

    public void setClickListener(EmotionClickListener listener) {
        this.clickListener = listener;
    }

    public void addEmotions(List<Emotion> list) {
        // A null or empty list is ignored and triggers no refresh.
        if (list != null && list.size() > 0) {
            emotions.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * Passing false skips the refresh, for example when addEmotions follows, since addEmotions
     * refreshes on its own.
     */
    public void clearEmotions(boolean notify) {
        if (emotions.size() > 0) {
            emotions.clear();
            if (notify) {
                notifyDataSetChanged();
            }
        }
    }

    View createRowLayout() {
        LinearLayout view = new LinearLayout(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < columns; ++i) {
            // Width 0 with weight 1 splits the row evenly among the cells.
            view.addView(createEmotionView(), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // The row keeps its cells and their holder tags, so a reused row skips both inflation and
        // holder creation.
        recycledViews.offer((View) object);
        LogUtil2.debug("EmotionPanelAdapter", "RecycledViews.count = " + recycledViews.size());
    }

    @Override
    public int getCount() {
        // Rounds up: 9 emotions with 4 columns gives 2 full pages plus 1 partial page, 3 in all.
        return emotions.size() / columns + (emotions.size() % columns > 0 ? 1 : 0);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and rebuild every page after notifyDataSetChanged,
        // so pages pick up list and stat changes.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup row = (ViewGroup) recycledViews.poll();
        if (row == null) {
            row = (ViewGroup) createRowLayout();
        }
        LiveResourceManager liveResourceManager = LiveResourceManager.getInstance();
        for (int i = 0; i < columns; i++) {
            // For page 2 with 4 columns, the offsets are 8 to 11.
            int offset = columns * position + i;
            View emotionView = row.getChildAt(i);
            if (offset >= emotions.size()) {
                // INVISIBLE rather than GONE keeps the empty cell's share of the row, so the last
                // page lines up with the full pages.
                emotionView.setVisibility(View.INVISIBLE);
            } else {
                emotionView.setVisibility(View.VISIBLE);
                Emotion emotion = emotions.get(offset);
                // The holder is created on a cell's first bind and then cached on it as its tag.
                EmotionViewHolder holder = (EmotionViewHolder) emotionView.getTag();
                if (holder == null) {
                    holder = new EmotionViewHolder(emotionView);
                    emotionView.setTag(holder);
                }
                holder.position = offset;
                // onClick reads the holder from this view's parent. This only works while
                // fl_emotion is a direct child of the inflated cell root that carries the tag.
                holder.container.setOnClickListener(this);
                holder.nameText.setText(emotion.getEmotionName());
                int restrainType = emotion.getLimit().getType();
                int number = emotion.getLimit().getNumber();
                // && binds tighter than ||. With a type 2 limit of 5 and userLimitCount 3, the
                // cell is locked; at a count of 5 it unlocks.
                if (restrainType == 1 && userScore < number || restrainType == 2 && userLimitCount < number) {
                    holder.limitTitleText.setVisibility(View.VISIBLE);
                    holder.limitTitleText.setText(emotion.getLimit().getTitle());
                    holder.iconView.setColorFilter(0x77000000);
                    // Must come after setOnClickListener above, which makes the view clickable
                    // again.
                    holder.container.setClickable(false);
                } else {
                    holder.limitTitleText.setVisibility(View.GONE);
                    holder.iconView.clearColorFilter();
                    holder.container.setClickable(true);
                }
                LiveResourceManager.setTouchImage(holder.iconView, emotion.getEmotionID());
                // The new-tip marker shows only when the manager reports status 1 for this
                // emotion.
                holder.newTipView.setVisibility(liveResourceManager.getEmotionStatus(emotion.getEmotionID()) == 1 ? View.VISIBLE : View.GONE);
            }
        }
        container.addView(row);
        return row;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the row view itself, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            View emotionLayout = (View) v.getParent();
            EmotionViewHolder holder = (EmotionViewHolder) emotionLayout.getTag();
            // The bounds check guards against views that still show emotions after clearEmotions
            // has shrunk the list.
            if (holder != null && holder.position >= 0 && holder.position < emotions.size()) {
                clickListener.onEmotionClick(holder, emotions.get(holder.position));
            }
        }
    }
}
