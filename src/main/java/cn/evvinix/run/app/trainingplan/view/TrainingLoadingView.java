/*
 * View contract that only needs to hide its loading indicator.
 */
package cn.evvinix.run.app.trainingplan.view;

import cn.evvinix.run.app.base.ViewActions;

public interface TrainingLoadingView extends ViewActions {
  void hideLoading();
}
