/*
 * Declares the timeline actions a moments page hands to its presenter: commenting, showing
 * emotions, liking and unliking, deleting, and loading the first or next page, plus inherited
 * lifecycle callbacks.
 */
package cn.evvinix.run.app.moments.presenter;

import android.content.Context;

import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.TimelineItem;

import java.util.List;

public interface BaseMomentPresenter extends LifecycleListener{
    void postComment(Context context, TimelineItem timeline, String speak);
    void showAllEmotions(Context context, List<LiveMessageBean> lives);
    void like(TimelineItem timeline);
    void cancelLike(TimelineItem timeline);
    void deleteItem(TimelineItem timeline);
    void loadNewListData2();
    void loadMoreListData2();
}
