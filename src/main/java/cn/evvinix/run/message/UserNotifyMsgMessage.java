/*
 * Carries the type 185 notification sent to a user: a notice id, a message text and a title.
 * parseBody reads them in that order, each only if the one before it was present and bytes remain.
 * encode writes the same order, then the inherited msgId and timestamp, deflating the body when
 * 185 is registered in compressedTypes.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

/**
 * 用户通知的消息
 */
public class UserNotifyMsgMessage extends Message2 {

    /**
     * 消息ID
     */
    protected long msgID;
    /**
     * 消息
     */
    protected String msg;
    /**
     * 标题
     */
    protected String title;

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 bb, int packetLength) throws UnsupportedEncodingException {
        // The body is everything before the final 16 bytes. msgID here is the notice id from the
        // body, a separate field from the inherited msgId read from those 16 bytes.
        int endPos = bb.position + packetLength - 16;
        if (bb.position < endPos) {
            msgID = bb.readLong();
            // Because the checks are nested, a body that ends after msgID leaves msg and title
            // null, and one that ends after msg leaves title null.
            if (bb.position < endPos) {
                msg = bb.readString();
                if (bb.position < endPos) {
                    title = bb.readString();
                }
            }
        }
        bb.position = endPos;
        msgId = bb.readLong();
        timestamp = bb.readLong();

    }

    public void appendJson(StringBuilder sb) {
        sb.append("{").
                append("\"UserNotifyMsgMessage\":").
                append("{").
                append("\"msgID\":").append("\"").append(msgID).append("\"").
                append(",\"msg\":").append(Message2.quoteJson(msg)).
                append(",\"title\":").append(Message2.quoteJson(title))
                .append("}").
                append("}");
    }

    public byte[] encode(boolean rawData) throws IOException {

        // With compression the type word is Integer.MIN_VALUE + 185 = -2147483463.
        boolean forEncryption = !rawData && compressedTypes.containsKey(185);

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // the high bit of the type marks a compressed body
        ByteBuffer2.writeInt(bo, forEncryption ? -2147483463 : 185);
        ByteBuffer2.writeInt(bo, 0);
        OutputStream os = bo;

        DeflaterOutputStream dos = null;
        if (forEncryption) {
            dos = new DeflaterOutputStream(bo);
            os = dos;
        }

        ByteBuffer2.writeLong(os, msgID);
        ByteBuffer2.writeString(os, msg);
        ByteBuffer2.writeString(os, title);
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (forEncryption) {
            dos.finish();
            dos.close();
        }
        byte[] result = bo.toByteArray();
        bo.close();
        // The length at offset 4 covers everything after the 8-byte header, which is the
        // compressed size when deflated.
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 185;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    public long getMsgID() {
        return msgID;
    }

    public String getMsg() {
        return msg;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "UserNotifyMsgMessage<msgID:" + msgID + ", msg:" + msg + ", title:" + title + ">";
    }
}
