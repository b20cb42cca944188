/*
 * Declares a presenter that records a plan start time.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface StartDatePresenter extends LifecycleListener {
    void setStartTime(long timestamp);
}
