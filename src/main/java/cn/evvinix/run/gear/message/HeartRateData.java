/*
 * Heart-rate message tagged HEART_RATE_DATA; its value stays 0 until setHeartrate is called.
 */
package cn.evvinix.run.gear.message;

public class HeartRateData extends GearMessage {
    private int heartrate;

    public HeartRateData() {
        this.type = GearMessageType.HEART_RATE_DATA;
    }

    public int getHeartrate() {
        return heartrate;
    }

    public void setHeartrate(int heartrate) {
        this.heartrate = heartrate;
    }
}
