package cn.evvinix.run.app.run.event;

/**
 * A finished, uploaded run: its live id with the distance (meters) and duration (seconds).
 */
public class RunDataEvent {
    public String livingId;
    public float distance;
    public int duration;

    public RunDataEvent(String livingId, float distance, int duration) {
        this.livingId = livingId;
        this.distance = distance;
        this.duration = duration;
    }
}
