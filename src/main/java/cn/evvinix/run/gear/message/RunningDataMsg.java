/*
 * Snapshot of current running data tagged RUNNING_DATA: float distance and altitude, long
 * duration, int steps and calory, and a pace already formatted as a String, so no pace is computed
 * here. The constructor stores each value as given and setters allow later updates.
 */
package cn.evvinix.run.gear.message;

public class RunningDataMsg extends GearMessage {

    private float distance;

    private float altitude;

    private long duration;

    private int steps;

    private int calory;

    private String minsPerKm;

    /**
     * distance and altitude are adjacent float parameters and steps and calory are adjacent ints,
     * so a swapped pair compiles silently; no value is range-checked.
     */
    public RunningDataMsg(float distance, float altitude, long duration,
                          int steps, int calory, String minsPerKm) {
        this.type = GearMessageType.RUNNING_DATA;
        this.distance = distance;
        this.altitude = altitude;
        this.duration = duration;
        this.steps = steps;
        this.calory = calory;
        this.minsPerKm = minsPerKm;
    }

    public float getAltitude() {
        return altitude;
    }

    public int getCalory() {
        return calory;
    }

    public float getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }

    public String getMinsPerKm() {
        return minsPerKm;
    }

    public int getSteps() {
        return steps;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public void setCalory(int calory) {
        this.calory = calory;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setMinsPerKm(String minsPerKm) {
        this.minsPerKm = minsPerKm;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }
}
