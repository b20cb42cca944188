package cn.evvinix.run.app.medal.presenter;

import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.message.MedalInfo;

import java.util.List;

/**
 * Implemented by MedalHomePresenter. uId 0 means the current user's medals.
 */
public interface MedalHomeView extends LifecycleListener {

    /**
     * 列出勋章
     *
     * @param uId    用户 ID
     * @param medals 勋章列表
     */
    void showMedals(long uId, List<MedalInfo> medals);
}
