/*
 * Declares a presenter to save a plan, set its class count and finish.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface PlanPresenter extends LifecycleListener {
    void savePlan();

    void setClassCount(int classCount);

    void finishPlan();
}
