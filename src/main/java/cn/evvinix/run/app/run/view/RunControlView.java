/*
 * Calls a run-control screen receives: current and total run time, toggle label and enabled state,
 * splits, heart rate, pace, calories and distance as values or text, and pause, resume and stop
 * commands.
 */
package cn.evvinix.run.app.run.view;

import cn.evvinix.run.app.base.ViewActions;

public interface RunControlView extends ViewActions {

    void setRunTime(int current, int total);
    void setToggleState(String text, boolean enabled);
    void setSplits(long[] splits);
    void setHeartRate(int bpm);
    void setPace(String pace);
    void setCalories(int value);
    void setDistance(String distance);
    void showDistanceText(String distanceText);
    void showDurationText(String durationText);
    void showPaceText(String paceText);
    void showCaloriesText(String caloriesText);
    void showHeartRateText(String heartRateText);
    void pauseRun();
    void resumeRun();
    void stopRun();
    
}
