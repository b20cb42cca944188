/*
 * Mutable holder of one integer heart-rate value.
 */
package cn.evvinix.run.heartrate.model;

public class HeartRate {
    public int getRate() {
        return rate;
    }

    public void setRate(int i) {
        rate = i;
    }

    private int rate;
}
