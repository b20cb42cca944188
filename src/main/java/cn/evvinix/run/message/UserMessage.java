/*
 * Carries a type 1 message holding a single user id. parseBody reads the id while body bytes
 * remain before the trailing msgId and timestamp. encode writes the type, a length placeholder
 * that is patched afterwards, the id, msgId and timestamp. Everything after the header is deflated
 * when 1 is in compressedTypes.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class UserMessage extends Message2 {

    /**
     * 用户ID
     */
    protected long userid;

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 bb, int packetLength) throws UnsupportedEncodingException {
        // If the body is empty, userid stays 0; jumping to endPos skips any fields beyond the id.
        int endPos = bb.position + packetLength - 16;
        if (bb.position < endPos) {
            userid = bb.readLong();
        }
        bb.position = endPos;
        msgId = bb.readLong();
        timestamp = bb.readLong();

    }

    public void appendJson(StringBuilder sb) {
        // The id is quoted, so JSON readers that keep numbers as doubles cannot round values above
        // 2^53.
        sb.append("{").
                append("\"UserMessage\":").
                append("{").
                append("\"userid\":").append("\"").append(userid).append("\"")
                .append("}").
                append("}");
    }

    public byte[] encode(boolean rawData) throws IOException {

        // With compression the type word is Integer.MIN_VALUE + 1 = -2147483647, and without it
        // the plain 1.
        boolean forEncryption = !rawData && compressedTypes.containsKey(1);

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // the high bit of the type marks a compressed body
        ByteBuffer2.writeInt(bo, forEncryption ? -2147483647 : 1);
        ByteBuffer2.writeInt(bo, 0);
        OutputStream os = bo;

        DeflaterOutputStream dos = null;
        if (forEncryption) {
            dos = new DeflaterOutputStream(bo);
            os = dos;
        }

        ByteBuffer2.writeLong(os, userid);
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (forEncryption) {
            dos.finish();
            dos.close();
        }
        byte[] result = bo.toByteArray();
        bo.close();
        // The body length is the total minus the 8 header bytes, written over the zero placeholder
        // at offset 4.
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public String toString() {
        return "UserMessage<userid:" + userid + ">";
    }

    public long getUserid() {
        return userid;
    }
}
