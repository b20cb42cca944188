/*
 * Requests activity data for a user, given a client-side activity timestamp. A caller builds the
 * request with both values, sets a TimeoutListener and calls submit. submit registers the listener
 * under msgId and sends the message, and the reply is typed as IncrementalActivityListResponse.
 * encode writes activityTs, userId and then the msgId and timestamp trailer after an 8-byte
 * header, and parseBody reads them back, treating each body field as optional.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class IncrementalActivityListRequest extends Message2 {
    protected long activityTs;
    protected long userId;
    protected TimeoutListener<IncrementalActivityListResponse> listener = null;

    /**
     * This form does not call generateId, so msgId stays at Message2's starting value until
     * parseBody reads it from the trailer.
     */
    public IncrementalActivityListRequest() {
    }

    public IncrementalActivityListRequest(long activityTs, long userId) {
        super.msgId = super.generateId();
        this.activityTs = activityTs;
        this.userId = userId;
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
        // For example, a 32-byte body starting at 0 has its trailer at 16: activityTs is read at 0
        // and userId at 8. A 24-byte body has its trailer at 8, so only activityTs is read and
        // userId stays 0.
        if (buf.position < endPos - 16) {
            this.activityTs = buf.readLong();
            if (buf.position < endPos - 16) {
                this.userId = buf.readLong();
            }
        }
        buf.position = endPos - 16;
        this.msgId = buf.readLong();
        this.timestamp = buf.readLong();
    }

    public void setListener(TimeoutListener<IncrementalActivityListResponse> l) {
        this.listener = l;
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"").append("IncrementalActivityListRequest").append("\":{");
        // The JSON keys activityTSClient and userID differ from the field names, and both longs
        // are written as quoted strings.
        sb.append("\"activityTSClient\":").append("\"").append(this.activityTs).append("\"").append(",");
        sb.append("\"userID\":").append("\"").append(this.userId).append("\"");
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
        // The write order must match parseBody: activityTs, userId, then the trailer.
        ByteBuffer2.writeLong(os, this.activityTs);
        ByteBuffer2.writeLong(os, this.userId);
        ByteBuffer2.writeLong(os, this.msgId);
        ByteBuffer2.writeLong(os, this.timestamp);
        if (compress) {
            dos.finish();
            dos.close();
        }
        byte[] result = baos.toByteArray();
        baos.close();
        // Uncompressed, this message is 8 + 32 = 40 bytes, so 32 is written at offset 4.
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 0x00000042;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.encode(false);
    }

    @Override
    public TimeoutListener<IncrementalActivityListResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        // The listener is required because submit registers it for the reply before sending.
        if (listener == null) {
            throw new RuntimeException(
                    "Null listener, should call setListener(Listener<IncrementalActivityListResponse> l) first !");
        }
        MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "IncrementalActivityListRequest<activityTSClient:" + this.activityTs + ", userID:" + this.userId + ">";
    }
}
