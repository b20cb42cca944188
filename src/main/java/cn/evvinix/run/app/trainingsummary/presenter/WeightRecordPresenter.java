/*
 * Contract for loading weight record history, plus LifecycleListener hooks.
 */
package cn.evvinix.run.app.trainingsummary.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface WeightRecordPresenter extends LifecycleListener {

    void loadWeightRecords();
}
