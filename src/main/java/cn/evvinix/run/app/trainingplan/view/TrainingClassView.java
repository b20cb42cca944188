/*
 * View contract for refresh state, a minimum-to-maximum progress range, and empty, content or
 * error display.
 */
package cn.evvinix.run.app.trainingplan.view;

import cn.evvinix.run.app.base.ViewActions;

public interface TrainingClassView extends ViewActions {

  void setRefreshing(boolean active);
  void showProgressRange(int minRange, int maxRange);

  void showEmpty();
  void showContent();
  void showError();
}
