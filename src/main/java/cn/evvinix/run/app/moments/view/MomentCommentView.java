/*
 * Callbacks for a screen showing one timeline item and its comments: showComments replaces and
 * appendComments extends the list, alongside loading, empty and like states.
 */
package cn.evvinix.run.app.moments.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.TimelineItem;

import java.util.List;

public interface MomentCommentView extends ViewActions {

    void showEmptyComments();

    void hideEmotions();

    void showMomentDetail(TimelineItem bean);

    void showComments(List<LiveMessageBean> list);

    void appendComments(List<LiveMessageBean> list);

    void showCommentLoading();

    void hideCommentLoading();

    void showLikeStatus(boolean liked);
}
