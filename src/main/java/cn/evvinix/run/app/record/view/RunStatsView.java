/*
 * View contract for live run statistics. Through it distance, pace, speed, heart rate, calories,
 * step count, duration, lock, GPS and auto-pause states are pushed. Training info and a visibility
 * change also come through it, and drawTrackRoute passes a drawn route made of points, polylines,
 * km markers and a track color.
 */
package cn.evvinix.run.app.record.view;

import cn.evvinix.run.app.base.ViewActions;
import cn.evvinix.run.app.record.model.KmMarker;

import com.amap.api.maps.model.PolylineOptions;

import java.util.List;

public interface RunStatsView extends ViewActions {

    void setDistance(float distance);

    void setPace(long pace);

    void setLocked(boolean locked);

    void setHeartRate(long heartRate);

    void setGpsEnabled(boolean enabled);

    void setCalories(long calories);

    void setSpeed(float speed);

    void setAutoPause(boolean autoPause);

    void setStepCount(long stepCount);

    void setDuration2(long elapsedTime);

    void setTrainingInfo(String trainName, String mileage);

    void onVisibilityChanged(boolean visible);

    /**
     * The route is given three ways at once: raw coordinates as a double array, prepared AMap
     * polylines, and km markers, plus one color as an int.
     */
    void drawTrackRoute(double[] pathPoints, List<PolylineOptions> polylines, List<KmMarker> kmMarkers, int trackColor);
}
