/*
 * Holds one user entry record and converts it between a length-prefixed binary record and JSON.
 * parse reads an int length, then the id, source, nickname and bind flag in that order while bytes
 * remain in that span. writeTo emits the same order behind a length it measures first. A length of
 * zero stands for an absent entry and parses to null.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class UserEntryBean implements JsonConvertible {

    public long userEntryId;
    public int from;
    public String snsNick;    //sns nick
    public byte isBind;

    public UserEntryBean(long userEntryId, int from, String snsNick, byte isBind) {
        this.userEntryId = userEntryId;
        this.from = from;
        this.snsNick = snsNick;
        this.isBind = isBind;
    }

    /**
     * Each field is read only while the cursor is inside the declared span, so a shorter record
     * leaves later fields at 0 or null. Afterwards the cursor is set to the span end, which skips
     * any trailing bytes this class does not read.
     */
    public static UserEntryBean parse(ByteBuffer2 bb) throws UnsupportedEncodingException {
        UserEntryBean result = null;
        int dataLength = bb.readInt();
        if (dataLength != 0) {
            int endPos = bb.position + dataLength;
            long userEntryId = bb.position < endPos ? bb.readLong() : 0;
            int from = bb.position < endPos ? bb.readInt() : 0;
            String snsNick = bb.position < endPos ? bb.readString() : null;
            byte isBind = bb.position < endPos ? bb.readByte() : 0;
            result = new UserEntryBean(userEntryId, from, snsNick, isBind);
            bb.position = endPos;
        }
        return result;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    /**
     * Members are encoded into a scratch buffer first because the int length prefix must come
     * before them and is only known once they are written.
     */
    public void writeTo(OutputStream os) throws IOException {
        ByteArrayOutputStream member = new ByteArrayOutputStream();
        ByteBuffer2.writeLong(member, userEntryId);
        ByteBuffer2.writeInt(member, from);
        ByteBuffer2.writeString(member, snsNick);
        ByteBuffer2.writeByte(member, isBind);

        int dataLength = member.size();
        ByteBuffer2.writeInt(os, dataLength);
        if (dataLength > 0) {
            byte[] bytes = member.toByteArray();
            os.write(bytes);
        }
    }

    public void appendJson(StringBuilder sb) {
        // userEntryId is emitted as a quoted string, so JSON readers that hold numbers as doubles
        // cannot round ids above 2^53.
        sb.append("{").
                append("\"userEntryId\":").append("\"").append(userEntryId).append("\"").append(
                ",\"from\":").append(from).
                append(",\"snsNick\":").append(Message2.quoteJson(snsNick)).
                append(",\"isBind\":").append(isBind)
                .append("}");
    }

    @Override
    public String toString() {
        return "UserEntryBean{" +
                "userEntryId|" + userEntryId +
                ";from|" + from +
                ";snsNick|" + snsNick +
                ";isBind|" + isBind +
                '}';
    }
}
