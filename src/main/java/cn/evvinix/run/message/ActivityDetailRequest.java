/*
 * Builds, encodes and decodes the type-15 request that carries an activity id and a user id. The
 * arguments constructor takes a new msgId from generateId. encode writes an 8-byte header, a type
 * int followed by a length int that is patched in last, and then activityId, userId, msgId and
 * timestamp, deflating only that body when compression applies. parseBody reads the same order
 * back. submit needs setListener to have been called first: it registers the listener with
 * MessageHandler under msgId and then passes the message to SocketConnector.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class ActivityDetailRequest extends Message2 {
    protected TimeoutListener<ActivityDetailResponse> listener = null;
    protected long activityId;
    protected long userId;

    public ActivityDetailRequest() {
    }

    /**
     * Only this constructor gives the message a fresh msgId. The empty constructor leaves msgId
     * for parseBody to fill.
     */
    public ActivityDetailRequest(long activityId, long userId) {
        this.msgId = super.generateId();
        this.activityId = activityId;
        this.userId = userId;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 is, int bodyLen) {
        // 末尾16字节为msgId和timestamp
        int bodyEnd = is.position + bodyLen - 16;
        // A field is read only while the cursor is still before the 16-byte trailer, so a short
        // body leaves later fields at their current values. For example, bodyLen 24 puts bodyEnd 8
        // bytes ahead, so activityId is read and userId is not.
        if (is.position < bodyEnd) {
            activityId = is.readLong();
        }
        if (is.position < bodyEnd) {
            userId = is.readLong();
        }
        // Jumping to bodyEnd skips any extra bytes after the known fields, so msgId and timestamp
        // are always taken from the last 16 bytes.
        is.position = bodyEnd;
        msgId = is.readLong();
        timestamp = is.readLong();
    }

    public void setListener(TimeoutListener<ActivityDetailResponse> l) {
        this.listener = l;
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"ActivityDetailRequest\":{");
        sb.append("\"activityID\":").append("\"").append(activityId).append("\"");
        sb.append(",\"userID\":").append("\"").append(userId).append("\"");
        sb.append("}}");
    }

    public byte[] encode(boolean print) throws IOException {
        // When print is true the plain form is always used; otherwise the body is compressed only
        // if type 15 is a key of compressedTypes.
        boolean compress = false == print && compressedTypes.containsKey(15);
        OutputStream os = null;
        ByteArrayOutputStream bos = null;
        DeflaterOutputStream dos = null;
        if (compress) {
            bos = new ByteArrayOutputStream();
            // 类型最高位置1表示消息体已压缩
            ByteBuffer2.writeInt(bos, -2147483633);
            // The constant written just before is Integer.MIN_VALUE + 15, which is type 15 with
            // bit 31 set. This zero is the length placeholder. Both header ints go straight to
            // bos, so only what follows passes through the deflater.
            ByteBuffer2.writeInt(bos, 0);
            dos = new DeflaterOutputStream(bos);
            os = dos;
        } else {
            bos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bos, 15);
            ByteBuffer2.writeInt(bos, 0);
            os = bos;
        }

        ByteBuffer2.writeLong(os, activityId);
        ByteBuffer2.writeLong(os, userId);
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (compress) {
            // finish pushes the remaining deflated data into bos. Without it, toByteArray would
            // return a truncated stream.
            dos.finish();
            dos.close();
        }

        byte[] packet = bos.toByteArray();
        bos.close();
        // Replaces the placeholder at offset 4 with the number of bytes after the 8-byte header.
        // When the body is compressed, this is the compressed size.
        ByteBuffer2.writeInt(packet, 4, packet.length - 8);
        return packet;
    }

    @Override
    public int getType() {
        return 15;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public TimeoutListener<ActivityDetailResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        if (null == listener) {
            throw new RuntimeException("Null listener, should call setListener(Listener<ActivityDetailResponse> l) first !");
        }
        // The listener is keyed by msgId and registered before sendMsg, so it is already in place
        // when the message leaves.
        MessageHandler.getInstance().addAckListener(this.msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "ActivityDetailRequest<activityID:" + activityId + ", userID:" + userId + ">";
    }
}
