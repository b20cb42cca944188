package cn.evvinix.run.app.run.model;

/**
 * One distance gain of a run and the time it took (ms), for the recent-speed window.
 */
public class SpeedSample {

    public float distance;

    public int duration;

    public SpeedSample(float distance, int duration) {
        this.distance = distance;
        this.duration = duration;
    }
}
