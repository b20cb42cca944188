/*
 * Declares a presenter that loads one plan's details by id.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import cn.evvinix.run.app.base.LifecycleListener;

public interface TrainingDetailPresenter extends LifecycleListener {
    void loadPlanDetail(int classId);
}
