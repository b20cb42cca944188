/*
 * Decides whether a new location fix should be accepted into a track. isLocPointValid2 first
 * rejects fixes whose accuracy radius exceeds GpsManager's allowed maximum. It then checks the
 * distance covered since the previous point: a plain speed cap of 4 applies for the first ten
 * counted points, and after that a bound built from GPSUtil.maxDistFromZero. The singleton keeps
 * its point count across calls.
 */
package cn.evvinix.run.app.run.biz;

import android.location.Location;

import cn.evvinix.run.utils.GPSUtil;
import cn.evvinix.run.utils.LogUtil2;

/**
 * <p>
 * used to fix location
 */
public class LocationFix {
    /**
     * Only ever incremented and never reset, so the count carries over to every later activity
     * handled by the same instance.
     */
    private int validPointCount;
    private static LocationFix instance;

    private LocationFix() {
    }

    public static LocationFix getInstance() {
        if (instance == null) {
            instance = new LocationFix();
        }
        return instance;
    }

    /**
     * speed is the average speed so far. dur and dis are the time and distance since the previous
     * point.
     */
    public boolean isLocPointValid2(Location location, float speed, float dur, float dis) {
        LogUtil2.debug("LocationFixBiz", "isLocPointValid() called with:");
        boolean valid = false;
        if (location.getAccuracy() <= getAllowedMaxAccuracy()) {
            if (dur > 0) {
                // The count goes up before validity is decided, so rejected points also move the
                // check toward the stricter rule used after ten points.
                ++validPointCount;

                // Rounds the coordinates to float precision in the caller's Location object, even
                // when the point is later rejected.
                location.setLatitude((float) location.getLatitude());
                location.setLongitude((float) location.getLongitude());
                float curSpeed = dis / dur;
                if (validPointCount > 10) {
                    // Example: an average speed of 5 gives t1 = 1.5. Any speed of 10 or more is
                    // capped at t1 = 3. The limit is then maxDistFromZero(dur + t1) -
                    // maxDistFromZero(t1).
                    float t1 = speed * 3.0f / 10.0f;
                    t1 = Math.min(t1, 3.0f);
                    float t2 = t1;
                    float maxDistance = GPSUtil.maxDistFromZero(dur + t2) - GPSUtil.maxDistFromZero(t1);
                    LogUtil2.debug("LocationFixBiz",
                            "curDistance = " + dis + " curSpeed = " + curSpeed + " curDuration = "
                                    + dur + "averageSpeed = " + speed + " t1= " + t1
                                    + " maxDistance = " + maxDistance);
                    if (dis <= maxDistance) {
                        valid = true;
                    }
                } else {
                    if (curSpeed <= 4) {
                        valid = true;
                    } else {
                        LogUtil2.debug("LocationFixBiz",
                                "curDistance = " + dis + " curSpeed = " + curSpeed + " curDuration = "
                                        + dur);
                    }
                }
            } else {
                // A point with no elapsed time, such as the first one, passes once its accuracy is
                // acceptable.
                valid = true;
            }
        }
        LogUtil2.debug("LocationFixBiz", "isLocPointValid = " + valid);
        return valid;
    }


    private float getAllowedMaxAccuracy() {
        return GpsManager.getInstance().getAllowedMaxGpsAccuracy();
    }
}
