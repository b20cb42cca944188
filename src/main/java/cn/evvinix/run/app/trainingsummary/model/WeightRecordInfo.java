package cn.evvinix.run.app.trainingsummary.model;

/**
 * A weight the user just added, posted once the server accepted it; synchTime is the server's sync
 * time for that upload.
 */
public class WeightRecordInfo {
    public float weight;
    public long time;
    public long synchTime;

    public WeightRecordInfo(float weight, long time, long synchTime) {
        this.weight = weight;
        this.time = time;
        this.synchTime = synchTime;
    }

    @Override
    public String toString() {
        return "WeightRecordInfo{weight=" + weight + ", time=" + time + ", synchTime=" + synchTime + "}";
    }
}
