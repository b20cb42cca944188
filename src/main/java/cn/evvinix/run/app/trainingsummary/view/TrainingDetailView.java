/*
 * Contract for TrainingDetailFragment: calendar weeks with a start–end range, per-day exercise
 * records, and button states for completed, startable, not startable, continuing, or
 * visibility-dependent make-up training.
 */
package cn.evvinix.run.app.trainingsummary.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.app.trainingsummary.widget.WeekData;
import cn.evvinix.run.message.ExerciseInfoBean;

import java.util.List;

public interface TrainingDetailView extends ViewActions {

  public void onRecordStart();

  public void showCompleted(ExerciseInfoBean bean);

  public void setRecords(List<ExerciseInfoBean> records);

  public void setCalendarData(List<WeekData> data, long startTime, long endTime);

  public void onVisibilityChanged(boolean visible);

  public void showStartTraining(ExerciseInfoBean bean);

  public void showNotStartable(ExerciseInfoBean bean);

  public void getClassName();
}
