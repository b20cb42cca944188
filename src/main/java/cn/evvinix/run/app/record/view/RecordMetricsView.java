/*
 * View contract of setters that push a run's metrics onto a screen one value at a time, on top of
 * ViewActions.
 */
package cn.evvinix.run.app.record.view;

import cn.evvinix.run.app.base.ViewActions;

public interface RecordMetricsView extends ViewActions {

    void setSplitCount(int splitCount);

    void setLapCount(int lapCount);

    void setMaxSpeed(float maxSpeed);

    void setCadence(int cadence);

    void setAverageSpeed(float averageSpeed);

    void setMovingTime(long movingTime);

    void setElevationGain(float elevationGain);

    void setAltitude(float altitude);

    void setMinAltitude(float minAltitude);

    void setElapsedTime(long elapsedTime);
}
