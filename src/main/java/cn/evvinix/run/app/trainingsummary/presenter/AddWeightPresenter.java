/*
 * Lifecycle-aware presenter contract whose one extra operation records a weight at a given time.
 */
package cn.evvinix.run.app.trainingsummary.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface AddWeightPresenter extends LifecycleListener {

    void addWeight(float weight, long time);
}
