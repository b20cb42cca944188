/*
 * Carries the type 165 push that delivers a single identityRank value. parseBody reads the value
 * if the body holds more than the trailing msgId and timestamp. encode writes the type, a patched
 * length, the rank, msgId and timestamp, deflating the body when 165 is in compressedTypes.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * 用户信息推送
 */
public class UserInfoNotifyMessage extends Message2 {

    protected int identityRank;

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 bb, int packetLength) {
        // 16 is the size of the msgId and timestamp longs at the end, so an empty body leaves
        // identityRank at 0.
        int endPos = bb.position + packetLength - 16;
        if (bb.position < endPos) {
            identityRank = bb.readInt();
        }
        bb.position = endPos;
        msgId = bb.readLong();
        timestamp = bb.readLong();

    }

    public void appendJson(StringBuilder sb) {
        sb.append("{").
                append("\"UserInfoNotifyMessage\":").
                append("{").
                append("\"identityRank\":").append(identityRank)
                .append("}").
                append("}");
    }

    public byte[] encode(boolean rawData) throws IOException {

        // When rawData is false and 165 is registered for compression, the type word becomes
        // Integer.MIN_VALUE + 165 = -2147483483 and the body goes through a deflater.
        boolean forEncryption = !rawData && compressedTypes.containsKey(165);

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // the high bit of the type marks a compressed body
        ByteBuffer2.writeInt(bo, forEncryption ? -2147483483 : 165);
        ByteBuffer2.writeInt(bo, 0);
        OutputStream os = bo;

        DeflaterOutputStream dos = null;
        if (forEncryption) {
            dos = new DeflaterOutputStream(bo);
            os = dos;
        }

        ByteBuffer2.writeInt(os, identityRank);
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (forEncryption) {
            dos.finish();
            dos.close();
        }
        byte[] result = bo.toByteArray();
        bo.close();
        // The length at offset 4 counts everything after the 8-byte header, which is the
        // compressed size when the body was deflated.
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 165;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    public int getIdentityRank() {
        return identityRank;
    }

    @Override
    public String toString() {
        return "UserInfoNotifyMessage<identityRank:" + identityRank + ">";
    }
}
