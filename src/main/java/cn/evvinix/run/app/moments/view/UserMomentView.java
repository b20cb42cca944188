/*
 * Callbacks for a user's moments screen, extending the moment list callbacks with like, favorite
 * and follow state, counts, and loading, content, empty and retry states.
 */
package cn.evvinix.run.app.moments.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.message.SimpleUserInfoBean;

import java.util.List;

public interface UserMomentView extends ViewActions, MomentListView{

    // -- UI方法

    void showPhotos(List<SimpleUserInfoBean> emotions);

    /**
     * Like and favorite state are keyed by a timeline id string, while follow state is keyed by an
     * auid string.
     */
    void setLikeStatus(String timelineId, boolean like);

    void setFavoriteStatus(String timelineId, boolean favorite);

    void setFollowStatus(String auid, boolean follow);

    void showMoment(long auid, String name, String iconUrl, String location, String imageUrl, int type);

    void showOperationResult(String info, String progress, String bean);

    void showFriendCount(int count);

    void showLikeCount(int count);

    // -- 页面操作方法

    void showLoading();

    void hideLoading();

    void showProgress();

    void showContent();

    void showEmptyState();

    void showRetry();
}
