/*
 * Callbacks for plan save success or failure, and for hiding the dialog.
 */
package cn.evvinix.run.app.trainingplan.view;

import cn.evvinix.run.app.base.ViewActions;

public interface TrainingPlanView extends ViewActions {

  void onPlanSaved();

  void onPlanFailed();

  void hideDialog();
}
