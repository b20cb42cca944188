/*
 * Receives a list of weight history records through setPlans for the implementing screen to show.
 */
package cn.evvinix.run.app.trainingsummary.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.app.trainingsummary.entity.WeightHistoryRecord;

import java.util.List;

public interface TrainingPlanView extends ViewActions {

  public void setPlans(List<WeightHistoryRecord> records);

}
