/*
 * Receives the plan detail response with a network-version flag, and a callback for when recording
 * starts.
 */
package cn.evvinix.run.app.trainingplan.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.message.TrainingPlanDetailsResponse;

public interface TrainingDetailView extends ViewActions {

  void showPlanDetail(TrainingPlanDetailsResponse response, boolean isOldVersionNetwork);

  void onRecordStart();
}
