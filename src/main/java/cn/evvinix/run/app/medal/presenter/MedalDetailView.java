/*
 * Adds loadMedalInfo to the lifecycle callbacks; MedalDetailPresenter implements it.
 */
package cn.evvinix.run.app.medal.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface MedalDetailView extends LifecycleListener {
    void loadMedalInfo();
}
