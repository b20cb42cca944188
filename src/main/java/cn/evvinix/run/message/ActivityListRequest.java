/*
 * Builds, encodes and decodes the type-13 activity-list request, and sends it with a reply
 * listener. A caller uses the three-field constructor, calls setListener, then submit, which
 * registers the listener with MessageHandler under msgId and passes the message to
 * SocketConnector. serialize produces the wire frame through encode. Received bytes take the
 * reverse path through parseBody, which fills the fields and the inherited msgId and timestamp.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

/**
 * Type 13. The body is startIdx, requestLength and userId, then the trailer. The field
 * constructor assigns a fresh msgId; parseBody reads it from the trailer.
 */
public class ActivityListRequest extends Message2 {
    /**
     * Receives the ActivityListResponse matched to this msgId; submit refuses to run while it is
     * null.
     */
    protected TimeoutListener<ActivityListResponse> listener = null;

    protected int startIdx;

    protected int requestLength;

    protected long userId;

    /**
     * Leaves every field and msgId for parseBody to fill.
     */
    public ActivityListRequest() {
    }

    public ActivityListRequest(int startIdx, int requestLength, long userId) {
        super.msgId = super.generateId();
        this.startIdx = startIdx;
        this.requestLength = requestLength;
        this.userId = userId;
    }

    public void setListener(TimeoutListener<ActivityListResponse> l) {
        this.listener = l;
    }

    @Override
    public String toJson() {
        StringBuilder j = new StringBuilder();
        appendJson(j);
        return j.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 buffer, int length) {
        // Stops the field reads 16 bytes early, before the two-long trailer; with position 100 and
        // length 32, the fields end at 116 and the trailer runs from 116 to 132.
        int messageEndPos = buffer.position + length - 16;

        // startIdx field
        if (buffer.position < messageEndPos) {
            // Each field is read only while bytes remain before the trailer, so a shorter body
            // leaves the later fields at their current values.
            this.startIdx = buffer.readInt();
            // requestLength field
            if (buffer.position < messageEndPos) {
                this.requestLength = buffer.readInt();
                // userID field
                if (buffer.position < messageEndPos) {
                    this.userId = buffer.readLong();
                }
            }
        }

        // Set position correctly if read beyond special field position or didn't read full length
        buffer.position = messageEndPos;

        // read standard ending fields
        msgId = buffer.readLong();
        timestamp = buffer.readLong();
    }


    public void appendJson(StringBuilder s) {
        s.append("{\"ActivityListRequest\":{");
        s.append("\"startIdx\":").append(startIdx).append(",");
        s.append("\"requestLength\":").append(requestLength).append(",");
        // userId is emitted as a JSON string rather than a number, under the key userID.
        s.append("\"userID\":").append("\"").append(userId).append("\"").append("}}");
    }

    public byte[] encode(boolean compressed) throws IOException {
        ByteArrayOutputStream byteOut;
        OutputStream dataOut;

        // The flag is recomputed here: serialize passes false, which compresses exactly when
        // compressedTypes has key 13, while passing true always yields the plain frame.
        compressed = !compressed && this.compressedTypes.containsKey(13);

        DeflaterOutputStream deflater = null;
        if (compressed) {
            byteOut = new ByteArrayOutputStream();
            // Type 13 with its top bit set stands in place of the plain getType() header; the zero
            // int after it is patched with the length at the end.
            ByteBuffer2.writeInt(byteOut, 0x8000000D);
            ByteBuffer2.writeInt(byteOut, 0);
            deflater = new DeflaterOutputStream(byteOut);
            dataOut = deflater;
        } else {
            // Serialize msg body
            byteOut = new ByteArrayOutputStream();

            ByteBuffer2.writeInt(byteOut, getType());

            // Place holder for length
            ByteBuffer2.writeInt(byteOut, 0);
            dataOut = byteOut;
        }

        // Body fields go out in the order parseBody reads them, followed by the trailer.
        ByteBuffer2.writeInt(dataOut, startIdx);
        ByteBuffer2.writeInt(dataOut, requestLength);
        ByteBuffer2.writeLong(dataOut, userId);

        ByteBuffer2.writeLong(dataOut, msgId);
        ByteBuffer2.writeLong(dataOut, timestamp);

        // Need to call finish to ensure everything gets written to output stream
        if (compressed) {
            // finish pushes the remaining deflated data into byteOut, which must happen before
            // byteOut's bytes are taken.
            deflater.finish();
            deflater.close();
        }

        // The length later patched in at offset 4 is raw.length - 8, everything after the 8-byte
        // header; the plain frame is 8 + 32 = 40 bytes with length 32, while a compressed frame
        // counts only its deflated bytes.
        byte[] raw = byteOut.toByteArray();
        byteOut.close();

        // Set length of body
        ByteBuffer2.writeInt(raw, 4, raw.length - 8);
        return raw;
    }

    @Override
    public int getType() {
        return 13;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public TimeoutListener<ActivityListResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        // Fails before anything is registered or sent.
        if (listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<ActivityListResponse> l) first !");
        }
        // The listener is registered before the send, so a reply that arrives at once already
        // finds it.
        MessageHandler.getInstance().addAckListener(msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "ActivityListRequest<startIdx:" + startIdx
                + ", requestLength:" + requestLength
                + ", userID:" + userId + ">";
    }
}
