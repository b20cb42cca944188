/*
 * Lifecycle-aware presenter contract for a training plan's detail screen: building its calendar,
 * starting an exercise run, and handling a tap on an exercise.
 */
package cn.evvinix.run.app.trainingsummary.presenter;

import android.app.Activity;

import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.message.ExerciseInfoBean;
import cn.evvinix.run.message.TrainingProgramInfo;

public interface TrainingDetailPresenter extends LifecycleListener {
    void loadCalendar();

    void startTraining(Activity context, String exerciseStr, ExerciseInfoBean item);


    void handleTrainingClick(ExerciseInfoBean item, TrainingProgramInfo trainingInfo);
}
