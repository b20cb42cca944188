/*
 * Lifecycle-aware view contract for hiding loading, giving a title, and onRecordStart.
 */
package cn.evvinix.run.app.trainingsummary.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface TrainingInfoView extends LifecycleListener {
    void hideLoading();

    String getTitle();

    void onRecordStart();
}
