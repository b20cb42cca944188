package cn.evvinix.run.app.contact.e;

/**
 * Posted when the friend lists changed: either the server announced new list versions, or one
 * friend's memo was set.
 */
public class FriendInfoUpdatedEvent {
    private int relationVersion;
    private int potentialVersion;
    private long friendUid;
    private String memo;

    public FriendInfoUpdatedEvent(int relationVersion, int potentialVersion) {
        this.relationVersion = relationVersion;
        this.potentialVersion = potentialVersion;
    }

    public FriendInfoUpdatedEvent(long friendUid, String memo) {
        this.friendUid = friendUid;
        this.memo = memo;
    }

    public int getRelationVersion() {
        return relationVersion;
    }

    public int getPotentialVersion() {
        return potentialVersion;
    }

    public long getFriendUid() {
        return friendUid;
    }

    public String getMemo() {
        return memo;
    }
}
