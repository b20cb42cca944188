package cn.evvinix.run.app.record.model;

/**
 * An offline run got its server id on upload: the same event as ActivityIDChangedEvent (which
 * the run detail listens for), with the names the record list reads.
 */
public class Interval extends ActivityIDChangedEvent {

    public long oriActivityID;
    public long newActivityID;

    public Interval(long oriActivityID, long newActivityID) {
        super(oriActivityID, newActivityID);
        this.oriActivityID = oriActivityID;
        this.newActivityID = newActivityID;
    }
}
