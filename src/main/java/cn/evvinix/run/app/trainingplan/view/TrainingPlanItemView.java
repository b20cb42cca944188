/*
 * Receives plan items grouped as FriendGroup entries, and a call to hide loading once they arrive.
 */
package cn.evvinix.run.app.trainingplan.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.app.trainingplan.model.FriendGroup;

import java.util.List;

public interface TrainingPlanItemView extends ViewActions {

  void showPlanItems(List<FriendGroup> friendGroups);
  void hideLoading();
}
