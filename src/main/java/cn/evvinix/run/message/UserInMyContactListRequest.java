/*
 * Builds and parses the type 33 request for the contact list, which carries the client's contact
 * list version. The argument constructor assigns a fresh msgId. The no-argument one is for
 * parseBody, which takes msgId and timestamp from the packet. A caller must call setListener
 * before submit, which registers that listener under msgId and then hands the message to the
 * socket connector.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * 获取我的联系人
 */
public class UserInMyContactListRequest extends Message2 {

    /**
     * submit registers this listener under msgId and throws a RuntimeException while it is null.
     */
    protected TimeoutListener<UserInMyContactListResponse> listener = null;

    /**
     * 联系人版本
     */
    protected int contactListVersion;

    public UserInMyContactListRequest() {
    }

    public UserInMyContactListRequest(int contactListVersion) {
        msgId = generateId();
        this.contactListVersion = contactListVersion;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 bb, int packetLength) {
        // The packet ends with two longs, msgId and timestamp (16 bytes), so the body fields
        // occupy everything before endPos. An empty body leaves the version at 0. Moving to endPos
        // skips any extra fields this class does not read.
        int endPos = bb.position + packetLength - 16;
        if (bb.position < endPos) {
            contactListVersion = bb.readInt();
        }
        bb.position = endPos;
        msgId = bb.readLong();
        timestamp = bb.readLong();
    }

    public void setListener(TimeoutListener<UserInMyContactListResponse> l) {
        listener = l;
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{").
                append("\"UserInMyContactListRequest\":").
                append("{").
                append("\"contactListVersion\":").append(contactListVersion)
                .append("}").
                append("}");
    }

    /**
     * Frame layout is an int type, an int body length, then the body (version, msgId, timestamp).
     * The body is deflated when rawData is false and 33 is a key of compressedTypes; the
     * compressed type word is then Integer.MIN_VALUE + 33 = -2147483615. The length is written as
     * 0 first and patched at offset 4 once the bytes exist.
     */
    public byte[] encode(boolean rawData) throws IOException {

        boolean forEncryption = !rawData && compressedTypes.containsKey(33);

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // the high bit of the type marks a compressed body
        ByteBuffer2.writeInt(bo, forEncryption ? -2147483615 : 33);
        ByteBuffer2.writeInt(bo, 0);
        OutputStream os = bo;

        DeflaterOutputStream dos = null;
        if (forEncryption) {
            dos = new DeflaterOutputStream(bo);
            os = dos;
        }

        ByteBuffer2.writeInt(os, contactListVersion);

        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (forEncryption) {
            // finish pushes the deflater's remaining output into bo before toByteArray; without it
            // the compressed body would be cut short.
            dos.finish();
            dos.close();
        }
        byte[] result = bo.toByteArray();
        bo.close();
        // The length is the total size minus the 8 header bytes, so for a deflated body it is the
        // compressed size.
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 33;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public TimeoutListener<UserInMyContactListResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        if (listener == null) {
            throw new RuntimeException(
                    "Null listener, should call setListener(Listener<UserInMyContactListResponse> l) first !");
        }
        MessageHandler.getInstance().addAckListener(msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "UserInMyContactListRequest<contactListVersion:" + contactListVersion + ">";
    }
}
