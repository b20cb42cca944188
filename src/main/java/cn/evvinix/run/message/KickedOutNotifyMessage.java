/*
 * Represents the type-81 notice that has no payload fields: its body is only the msgId and
 * timestamp trailer. A new instance takes a fresh id from generateId, and parseBody overwrites it
 * with the received one. encode writes the same 8-byte header, optionally deflated body and
 * patched length as the other message types here.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class KickedOutNotifyMessage extends Message2 {
    public KickedOutNotifyMessage() {
        this.msgId = super.generateId();
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 ps, int bodyLength) {
        // the last 16 bytes of the body hold msgId and timestamp
        int end = ps.position + bodyLength - 16;
        // Any bytes before the trailer are skipped unread, so a body longer than 16 bytes still
        // parses.
        ps.position = end;
        this.msgId = ps.readLong();
        this.timestamp = ps.readLong();
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"KickedOutNotifyMessage\":{");
        sb.append("}}");
    }

    public byte[] encode(boolean asDirectMessage) throws IOException {
        DeflaterOutputStream dos = null;
        boolean useCompress;
        // Compression is used only for a non-direct encode when type 81 is listed in
        // compressedTypes.
        if (!asDirectMessage && compressedTypes.containsKey(81)) {
            useCompress = true;
        } else {
            useCompress = false;
        }
        ByteArrayOutputStream bao;
        OutputStream lo;
        if (useCompress) {
            bao = new ByteArrayOutputStream();
            // the high bit of the type marks a compressed body
            ByteBuffer2.writeInt(bao,-2147483567);
            ByteBuffer2.writeInt(bao, 0);
            lo = dos = new DeflaterOutputStream(bao);
        } else {
            bao = new ByteArrayOutputStream();
            lo = bao;
            ByteBuffer2.writeInt(lo,81);
            ByteBuffer2.writeInt(lo, 0);
        }

        ByteBuffer2.writeLong(lo, this.msgId);
        ByteBuffer2.writeLong(lo, this.timestamp);
        if (useCompress) {
            // finish must run before toByteArray, or the deflated tail would be missing from bao.
            dos.finish();
            dos.close();
        }

        // With no fields, the uncompressed stored length is always 16, the size of the trailer.
        byte[] buff = bao.toByteArray();
        bao.close();
        // fill in the length placeholder
        ByteBuffer2.writeInt(buff, 4, buff.length - 8);
        return buff;
    }

    @Override
    public int getType() {
        return 81;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public String toString() {
        return "KickedOutNotifyMessage<>";
    }

}
