/*
 * Activity summary message: the constructor tags it ACTIVITY_SUMMARY_DATA and stores a float
 * distance and an int count as given, without validation, and setters let both change after
 * construction.
 */
package cn.evvinix.run.gear.message;

/**
 * 摘要信息。
 */
public class ActivitySummaryMsg extends GearMessage {

    private float distance;
    private int count;

    public ActivitySummaryMsg(float distance, int count) {
        this.type = GearMessageType.ACTIVITY_SUMMARY_DATA;
        this.distance = distance;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public float getDistance() {
        return distance;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
