package cn.evvinix.run.app.moments.adapter.item;

import android.view.View;

import cn.evvinix.run.app.moments.widget.LikeLayout;
import cn.evvinix.run.message.TimelineItem;

/**
 * Callbacks from moment rows. Clicks on like-list items arrive through the inherited interface.
 * The position passed is the one from the last bind.
 */
public interface MomentActionListener extends LikeLayout.OnLikeItemClickListener {

    void onDelete(View v, TimelineItem moment, int position);

    void onLike(View v, TimelineItem moment, int position, boolean like);

    void onComment(View v, TimelineItem moment, int position);

    /**
     * 拦截选择 Item View 的事件。
     *
     * @return true: 表示后续的 Item View 选择处理将无法执行, false: 表示让事件继续向后传递。
     */
    boolean onContentClick(View v, TimelineItem moment, int position);
}
