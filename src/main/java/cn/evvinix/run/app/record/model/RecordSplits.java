/*
 * Groups a record's total duration and distance with a SparseArray of Split entries keyed by int.
 * The totals and the array reference are fixed at construction, while each Split's distance stays
 * writable through setDistance.
 */
package cn.evvinix.run.app.record.model;

import android.util.SparseArray;

/**
 * 分段信息 相关数据结构
 * */
public class RecordSplits {

    private long duration;
    private float distance;
    /**
     * The getter returns this same array instance, so changes callers make to it show up here as
     * well.
     */
    private SparseArray<Split> splits;

    public RecordSplits(long duration, float distance,SparseArray<Split> splits){
        this.duration = duration;
        this.splits = splits;
        this.distance = distance;
    }

    public long getDuration() {
        return duration;
    }

    public float getDistance() {
        return distance;
    }

    public SparseArray<Split> getSplits(){
        return splits;
    }

    public static class Split {
        private float distance;
        private int time;

        public Split(float distance,int time){
            this.distance = distance;
            this.time = time;

        }

        public float getDistance() {
            return distance;
        }

        public void setDistance(float distance) {
            this.distance = distance;
        }
    }
}
