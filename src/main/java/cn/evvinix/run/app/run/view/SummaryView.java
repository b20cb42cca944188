package cn.evvinix.run.app.run.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.message.ActivitySummery;

/**
 * The home summary screen as SummaryPresenterImpl drives it. refreshData/onRetry end and begin
 * the training-program load.
 */
public interface SummaryView extends ViewActions {

  void showSummary(ActivitySummery summary);

  void setAccuracyLevel(int level);

  void showCreatePlanPrompt();

  void showNotStarted();

  void showExpired();

  void showPlanCompleted();

  void showExerciseDone();

  void showExercise(String trainingInfo);

  void showMakeUpExercise();

  void showRestDay();

  void showRunningUi();

  void showIdleUi();
}
