/*
 * Holds the reply to the notify-message request: an error code, a body message id (msgId2), and
 * msg and title strings. msgId2 is separate from the inherited msgId trailer. parseBody reads the
 * body fields in order and stops once the next read would reach the 16-byte trailer, then always
 * reads that trailer. encode writes the same order behind an 8-byte header whose length word is
 * patched after the body is complete.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class GetNotifyMessagedResponse extends Message2 {
    protected short errCode;
    protected long msgId2;
    protected String msg;
    protected String title;

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 buf, int bodyLen) throws UnsupportedEncodingException {
        int endPos = buf.position + bodyLen;
        // Each nested check stops at the trailer, so a shorter body leaves the later fields at
        // their defaults: 0 for errCode and msgId2, null for msg and title.
        if (buf.position < endPos - 16) {
            this.errCode = buf.readShort();
            if (buf.position < endPos - 16) {
                this.msgId2 = buf.readLong();
                if (buf.position < endPos - 16) {
                    this.msg = buf.readString();
                    if (buf.position < endPos - 16) {
                        this.title = buf.readString();
                    }
                }
            }
        }
        // The reader seeks to the trailer however many fields were read, which also skips any
        // bytes after title.
        buf.position = endPos - 16;
        this.msgId = buf.readLong();
        this.timestamp = buf.readLong();
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"").append("GetNotifyMessagedResponse").append("\":{");
        sb.append("\"errCode\":").append(this.errCode).append(",");
        // The JSON key msgID carries msgId2, not the trailer msgId, and its value is written as a
        // quoted string.
        sb.append("\"msgID\":").append("\"").append(this.msgId2).append("\"").append(",");
        sb.append("\"msg\":").append(quoteJson(this.msg)).append(",");
        sb.append("\"title\":").append(quoteJson(this.title));
        sb.append("}}");
    }

    public byte[] encode(boolean noCompress) throws IOException {
        boolean compress = false;
        if (!noCompress && compressedTypes.containsKey(getType())) {
            compress = true;
        }
        ByteArrayOutputStream baos = null;
        DeflaterOutputStream dos = null;
        OutputStream os = null;
        if (compress) {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, getType() | 0x80000000);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            os = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, getType());
            ByteBuffer2.writeInt(baos, 0);
            os = baos;
        }
        // The order here must match parseBody: errCode, msgId2, msg, title, then msgId and
        // timestamp.
        ByteBuffer2.writeShort(os, this.errCode);
        ByteBuffer2.writeLong(os, this.msgId2);
        ByteBuffer2.writeString(os, this.msg);
        ByteBuffer2.writeString(os, this.title);
        ByteBuffer2.writeLong(os, this.msgId);
        ByteBuffer2.writeLong(os, this.timestamp);
        if (compress) {
            dos.finish();
            dos.close();
        }
        byte[] result = baos.toByteArray();
        baos.close();
        // When the body is deflated, this length is the compressed size, because result holds the
        // deflated bytes after the header.
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 0x000000b7;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.encode(false);
    }

    @Override
    public short getErrCode() {
        return errCode;
    }

    /**
     * Returns the body id msgId2. The inherited msgId, which matches replies to requests, is a
     * different value.
     */
    public long getMsgId() {
        return msgId2;
    }

    public String getMsg() {
        return msg;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "GetNotifyMessagedResponse<errCode:" + errCode + ", msgID:" + msgId2 + ", msg:" + msg + ", title:" + title + ">";
    }
}
