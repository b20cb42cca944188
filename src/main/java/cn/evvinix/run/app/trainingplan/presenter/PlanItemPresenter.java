/*
 * Declares a lifecycle-aware presenter that loads plan items as friend groups and saves them back.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingplan.model.FriendGroup;

import java.util.List;

public interface PlanItemPresenter extends LifecycleListener {
    void loadPlanItems();

    void savePlanItems(List<FriendGroup> groups);
}
