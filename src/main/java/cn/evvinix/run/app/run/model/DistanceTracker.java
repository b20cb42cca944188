/*
 * Snapshots one GeoWayPoint and a supplied creation time into fields that are never reassigned. It
 * measures the straight-line distance from that point to an Android Location or to another
 * snapshot.
 */
package cn.evvinix.run.app.run.model;

import android.location.Location;

import cn.evvinix.run.message.GeoWayPoint;

public class DistanceTracker {

    private LocationState state;

    private long startTime;

    private float lat;

    private float lng;

    private float speed;

    private float altitude;

    public DistanceTracker(GeoWayPoint point, long creationTime) {
        // fromCode returns null for any code other than 0, 1 and 2, so getState can return null.
        this.state = LocationState.fromCode(point.state);
        this.startTime = creationTime;
        this.lat = point.latitude;
        this.lng = point.longitude;
        this.altitude = point.elevation;
        this.speed = point.speed;
    }

    public float distanceTo(Location location) {
        // Location.distanceBetween fills result[0] with the distance in meters and result[1] with
        // the initial bearing; only the distance is returned.
        float[] result = new float[2];
        Location.distanceBetween(lat, lng, location.getLatitude(), location.getLongitude(), result);
        return result[0];
    }

    public float distanceTo(DistanceTracker target) {
        float[] result = new float[2];
        Location.distanceBetween(lat, lng, target.lat, target.lng, result);
        return result[0];
    }

    public LocationState getState() {
        return state;
    }

    public long getStartTime() {
        return startTime;
    }

    public float getLat() {
        return lat;
    }

    public float getLng() {
        return lng;
    }

    public float getSpeed() {
        return speed;
    }

    public float getAltitude() {
        return altitude;
    }
}
