/*
 * Actions of the moments tab presenter beyond BaseMomentPresenter: start the list, post a moment,
 * upload the header background and open related screens.
 */
package cn.evvinix.run.app.moments.presenter;

import android.content.Context;

/**
 * 接口-新鲜事tab的presenter
 */
public interface MomentPresenter extends BaseMomentPresenter{

    void postMoment(Context activity);


    void uploadTimelineBgImg(Context activity, String path);

    void openRelevantMessages(Context context);

    void openLivingList(Context context);

    void openMomentCenter(Context context);

    void initListData();
}
