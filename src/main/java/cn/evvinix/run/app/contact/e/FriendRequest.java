/*
 * Mutable record holding requesterId, beenRequestorId and greetingWords. toString formats all
 * three, and a null greeting prints as "null".
 */
package cn.evvinix.run.app.contact.e;

public class FriendRequest {

    public long requesterId;

    public long beenRequestorId;

    public String greetingWords;

    @Override
    public String toString() {
        return String.format("{requesterId=%d, beenRequestorId=%d, greetingWords=%s}",
                requesterId, beenRequestorId, greetingWords);
    }
}
