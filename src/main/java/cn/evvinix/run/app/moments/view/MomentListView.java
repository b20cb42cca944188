/*
 * Callbacks for a list of timeline items; UserMomentPresenter calls showMoments with the
 * day-grouped list on a fresh load and appendMoments(null) after paging.
 */
package cn.evvinix.run.app.moments.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.app.moments.model.MomentPhoto;
import cn.evvinix.run.message.TimelineItem;

import java.util.List;

public interface MomentListView extends ViewActions {

    void onRecordStart();

    void clearEmotions();

    void addMoment(TimelineItem timeline);

    void showMoments(List<TimelineItem> list);

    void appendMoments(List<TimelineItem> list);

    /**
     * 更新喜欢信息的头像
     */
    void showEmotions(List<MomentPhoto> users);
}
