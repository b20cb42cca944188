/*
 * Receives a status with int start and end times at the plan, week and day level, plus a call to
 * hide loading.
 */
package cn.evvinix.run.app.trainingplan.view;

import cn.evvinix.run.app.base.ViewActions;

public interface TrainingScheduleView extends ViewActions {

  void setPlanStatus(int status, int startTime, int endTime);
  void setWeekStatus(int status, int startTime, int endTime);
  void setDayStatus(int status, int startTime, int endTime);

  void hideLoading();
}
