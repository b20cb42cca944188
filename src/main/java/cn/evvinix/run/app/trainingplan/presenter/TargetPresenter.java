/*
 * Declares a presenter that opens three pickers and stores distance, pace and a target.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface TargetPresenter extends LifecycleListener {
    void showWeightPicker();

    void setDistance(float weight);

    void setTarget(String target);

    void showHeightPicker();

    void setPace(float height);

    void showBirthYearPicker();
}
