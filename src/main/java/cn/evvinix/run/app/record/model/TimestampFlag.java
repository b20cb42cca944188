/*
 * Pairs a timestamp with an active flag; both are public fields that stay mutable after the
 * constructor sets them.
 */
package cn.evvinix.run.app.record.model;

/**
 *
 * 时间戳标志
 * */
public class TimestampFlag {

    /**
     * 时间戳
     * */
    public long timestamp;

    public boolean active;

    public TimestampFlag(long timestamp, boolean active){
        this.timestamp = timestamp;
        this.active = active;
    }
}
