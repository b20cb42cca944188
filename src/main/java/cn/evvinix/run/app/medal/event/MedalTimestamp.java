/*
 * Pairs a long timestamp with an int count, both stored as given in public fields.
 */
package cn.evvinix.run.app.medal.event;

public class MedalTimestamp {
    public MedalTimestamp(long timestamp, int count) {
        this.timestamp = timestamp;
        this.count = count;
    }

    public long timestamp;
    public int count;
}
