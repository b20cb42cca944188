/*
 * Callbacks RecommendedPresenter calls: onRecordStart before a network load, then a list or empty
 * state, then onLoadFinished.
 */
package cn.evvinix.run.app.moments.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.message.RecommendFriendInfo;

import java.util.List;

public interface FriendRecommendView extends ViewActions {

    void onLoadFinished();

    void onRecordStart();

    void showRecommends(List<RecommendFriendInfo> list);

    void showRecommendEmpty();
}
