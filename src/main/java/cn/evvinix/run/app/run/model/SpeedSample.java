package cn.evvinix.run.app.run.model;

public class SpeedSample {

    public float speed;

    /**
     * Kept as a raw int with no check against any state enum.
     */
    public int status;

    public SpeedSample(float speed, int status) {
        this.speed = speed;
        this.status = status;
    }
}
