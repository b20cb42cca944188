/*
 * Defines the heartbeat message, which has no body fields and is sent without any reply listener.
 * encode writes only the 8-byte header and the msgId and timestamp trailer, and parseBody reads
 * that trailer back. submit passes the message straight to SocketConnector, with no listener check
 * or ack registration.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.SocketConnector;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class HeartbeatMessage extends Message2 {
    public HeartbeatMessage() {
        // Each heartbeat gets its own id. Nothing in this class waits on it.
        super.msgId = super.generateId();
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 buf, int bodyLen) {
        int endPos = buf.position + bodyLen;
        // With no body fields, a 16-byte body puts posToMsgId exactly at the current position. Any
        // longer body has its leading bytes skipped.
        int posToMsgId = endPos - 16;
        buf.position = posToMsgId;
        this.msgId = buf.readLong();
        this.timestamp = buf.readLong();
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"").append("HeartbeatMessage").append("\":{");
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
            // Setting the high bit of the type word flags the body after the header as deflated.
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
        ByteBuffer2.writeLong(os, this.msgId);
        ByteBuffer2.writeLong(os, this.timestamp);
        if (compress) {
            dos.finish();
            dos.close();
        }
        byte[] result = baos.toByteArray();
        baos.close();
        // An uncompressed heartbeat is 24 bytes, so 16 is patched in at offset 4.
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 0x0000000b;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.encode(false);
    }

    @Override
    public void submit() {
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "HeartbeatMessage<>";
    }
}
