/*
 * Carries one LiveContentBean as message type 103. parseBody hands the body to
 * LiveContentBean.parse and then reads the msgId and timestamp trailer. encode writes the 8-byte
 * header, then the bean's length-prefixed record or a 4-byte zero when it is null, then the
 * trailer, and back-fills the length. It deflates the body when type 103 is listed in
 * compressedTypes and the encode is not direct.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class LiveContentSyncMessage extends Message2 {
    protected LiveContentBean liveContent;

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 ps, int bodyLength) throws UnsupportedEncodingException {
        // the last 16 bytes of the body hold msgId and timestamp
        int end = ps.position + bodyLength - 16;
        // A body holding only the trailer leaves liveContent null; a zero length prefix also
        // yields null.
        if (ps.position < end) {
            this.liveContent = LiveContentBean.parse(ps);
        }
        // Even if parse stopped early, jumping to end lines up the trailer read.
        ps.position = end;
        this.msgId = ps.readLong();
        this.timestamp = ps.readLong();
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"LiveContentSyncMessage\":{");
        sb.append("\"liveContent\":");
        // Null content is rendered as {} rather than null.
        if (this.liveContent == null) {
            sb.append("{}");
        } else {
            this.liveContent.appendJson(sb);
        }
        sb.append("}}");
    }

    public byte[] encode(boolean asDirectMessage) throws IOException {
        DeflaterOutputStream dos = null;
        boolean useCompress;
        if (!asDirectMessage && compressedTypes.containsKey(103)) {
            useCompress = true;
        } else {
            useCompress = false;
        }
        ByteArrayOutputStream bao;
        OutputStream lo;
        if (useCompress) {
            bao = new ByteArrayOutputStream();
            // the high bit of the type marks a compressed body
            ByteBuffer2.writeInt(bao,-2147483545);
            ByteBuffer2.writeInt(bao, 0);
            lo = dos = new DeflaterOutputStream(bao);
        } else {
            bao = new ByteArrayOutputStream();
            lo = bao;
            ByteBuffer2.writeInt(lo,103);
            ByteBuffer2.writeInt(lo, 0);
        }

        // Writing 0 for null matches the length-0 case in LiveContentBean.parse.
        if (this.liveContent == null) {
            ByteBuffer2.writeInt(lo, 0);
        } else {
            this.liveContent.writeTo(lo);
        }
        ByteBuffer2.writeLong(lo, this.msgId);
        ByteBuffer2.writeLong(lo, this.timestamp);
        if (useCompress) {
            dos.finish();
            dos.close();
        }

        // toByteArray runs only after the deflater is finished, so the compressed tail is
        // included.
        byte[] buff = bao.toByteArray();
        bao.close();
        // fill in the length placeholder
        ByteBuffer2.writeInt(buff, 4, buff.length - 8);
        return buff;
    }

    @Override
    public int getType() {
        return 103;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    public LiveContentBean getLiveContent() {
        return this.liveContent;
    }

    @Override
    public String toString() {
        return "LiveContentSyncMessage<liveContent:" + this.liveContent + ">";
    }

}
