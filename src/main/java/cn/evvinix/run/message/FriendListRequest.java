/*
 * Message type 26 asks for a user's friend list, carrying an int version and a user id, and is
 * answered by FriendListResponse through the listener registered in submit. encode writes version
 * and then userId before the msgId/timestamp tail. parseBody reads them in the same order, each
 * only if bytes remain before the tail. setListener must be called before submit.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class FriendListRequest extends Message2{
 // 26
    protected int version;
    protected long userId;
    protected TimeoutListener<FriendListResponse> listener = null;
    public FriendListRequest(){
    }

    public FriendListRequest(int version,long userId){
        // Only this constructor assigns a msgId; the no-arg constructor relies on parseBody to
        // fill it.
        this.msgId = generateId();
        this.version = version;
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
        int endPos = in.position + bodyLen - 16;
        if (in.position < endPos) {
            // A body holding only the tail leaves version and userId at 0. One with just 4 extra
            // bytes sets only version.
            this.version = in.readInt();
            if (in.position < endPos) {
                this.userId = in.readLong();
            }
        }
        in.position = endPos;
        this.msgId = in.readLong();
        this.timestamp = in.readLong();
    }

    public void setListener(TimeoutListener<FriendListResponse> l) {
        this.listener = l;
    }

    public void appendJson(StringBuilder buf) {
        buf.append("{\"FriendListRequest\":{");
        buf.append("\"version\":").append(version);
        // userId is written as a JSON string rather than a number, for example "userID":"42".
        buf.append(",\"userID\":").append("\"").append(userId).append("\"");
        buf.append("}}");
    }

    public byte[] encode(boolean bypassZip) throws IOException {
        ByteArrayOutputStream baos;
        DeflaterOutputStream dos = null;
        OutputStream os;
        boolean needDeflate = !bypassZip && compressedTypes.containsKey(26);
        if (needDeflate) {            baos = new ByteArrayOutputStream();
            // 0x1a is 26 with the top bit set, marking a deflated body.
            ByteBuffer2.writeInt(baos, 0x8000_001a);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            os = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, 26);
            ByteBuffer2.writeInt(baos, 0);
            os = baos;
        }

        // Uncompressed, the frame is 8 + 4 + 8 + 16 = 36 bytes, and the length field becomes 28.
        ByteBuffer2.writeInt(os, this.version);
        ByteBuffer2.writeLong(os, userId);
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        // finish and close must run before toByteArray, so that baos holds the complete deflate
        // stream.
        if (needDeflate) {
            dos.finish();
            dos.close();
        }

        byte[] data = baos.toByteArray();
        baos.close();
        ByteBuffer2.writeInt(data, 4, data.length - 8);


        return data;
    }

    @Override
    public int getType() {
        return 26;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.encode(false);
    }

    @Override
    public TimeoutListener<FriendListResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        if (listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<FriendListResponse> l) first !");
        }
        // MessageHandler stores the listener under this msgId, and sending comes second so the
        // listener is in place first.
        MessageHandler.getInstance().addAckListener(msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "FriendListRequest<version:" + version + ", userID:" + userId + ">";
    }

}
