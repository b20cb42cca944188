/*
 * Training list contract: receives the schedule entries to show, plus record-start and
 * getClassName callbacks that return nothing.
 */
package cn.evvinix.run.app.trainingsummary.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.app.trainingsummary.entity.TrainingScheduleInfo;

import java.util.List;

public interface TrainingListView extends ViewActions {

  public void onRecordStart();

  public void setClassList(List<TrainingScheduleInfo> mClassListData);

  public void getClassName();
}
