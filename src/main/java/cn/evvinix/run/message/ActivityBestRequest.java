/*
 * Builds, encodes and decodes message type 135, a request that carries one user id. submit stores
 * the caller's TimeoutListener with MessageHandler under this message's msgId and then hands the
 * message to SocketConnector. The frame is an 8-byte header (type, then body length), the body
 * fields, and a 16-byte tail holding msgId and timestamp. setListener has to be called before
 * submit, and parseBody expects the reader to be positioned at the start of the body.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class ActivityBestRequest extends Message2{
 // 135
    protected long userId;
    protected TimeoutListener<ActivityBestResponse> listener = null;
    /**
     * Leaves msgId at its default value, which parseBody fills from the tail when decoding.
     */
    public ActivityBestRequest(){
    }

    public ActivityBestRequest(long userId){
        this.msgId = generateId();
        this.userId = userId;
    }

    @Override
    public String toJson() {
        StringBuilder buf = new StringBuilder();
        appendJson(buf);
        return buf.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 in, int bodyLen) {
        // The last 16 bytes of the body are msgId and timestamp, so endPos marks where the
        // optional fields end. A body of exactly 16 bytes leaves userId at 0.
        int endPos = in.position + bodyLen - 16;
        if (in.position < endPos) {
            this.userId = in.readLong();
        }
        // Jumping to endPos skips any bytes that sit between userId and the tail.
        in.position = endPos;
        this.msgId = in.readLong();
        this.timestamp = in.readLong();
    }

    public void setListener(TimeoutListener<ActivityBestResponse> l) {
        this.listener = l;
    }

    public void appendJson(StringBuilder buf) {
        buf.append("{\"ActivityBestRequest\":{");
        buf.append("\"userID\":").append("\"").append(userId).append("\"");
        buf.append("}}");
    }

    public byte[] encode(boolean bypassZip) throws IOException {
        ByteArrayOutputStream baos;
        DeflaterOutputStream dos = null;
        OutputStream os;
        // The body is compressed only when the type is a key in compressedTypes and the caller has
        // not asked to bypass compression.
        boolean needDeflate = !bypassZip && compressedTypes.containsKey(135);
        if (needDeflate) {            baos = new ByteArrayOutputStream();
            // 0x87 is 135, so this writes the type with its top bit set to mark a deflated body,
            // and the zero that follows is a length placeholder.
            ByteBuffer2.writeInt(baos, 0x8000_0087);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            os = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, 135);
            ByteBuffer2.writeInt(baos, 0);
            os = baos;
        }

        ByteBuffer2.writeLong(os, userId);
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (needDeflate) {
            dos.finish();
            dos.close();
        }

        byte[] data = baos.toByteArray();
        baos.close();
        // Patches offset 4 with the size of everything after the header. Uncompressed, the frame
        // is 32 bytes and this length is 24.
        ByteBuffer2.writeInt(data, 4, data.length - 8);


        return data;
    }

    @Override
    public int getType() {
        return 135;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.encode(false);
    }

    @Override
    public TimeoutListener<ActivityBestResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        if (listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<ActivityBestResponse> l) first !");
        }
        // The listener is registered before sending, so it is already in place when any reply is
        // handled.
        MessageHandler.getInstance().addAckListener(msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "ActivityBestRequest<userID:" + userId + ">";
    }

}
