/*
 * Holds one weight entry (time, weight and diff), all fixed by the constructor and read through
 * getters; toString prints the three values.
 */
package cn.evvinix.run.app.trainingsummary.entity;

public class WeightHistoryRecord {

    private long time;
    private float weight;
    private float diff;

    public WeightHistoryRecord(long time, float weight, float diff) {
        this.time = time;
        this.weight = weight;
        this.diff = diff;
    }

    public long getTime() {
        return time;
    }

    public float getWeight() {
        return weight;
    }

    public float getDiff() {
        return diff;
    }


    @Override
    public String toString() {
        return "WeightHistoryRecord() called with: time = [" + time + "], weight = [" + weight + "], diff = [" + diff + "]";
    }
}
