/*
 * Requests the details of one training group with a type-115 message whose body is a single int,
 * followed by the msgId and timestamp trailer. A caller constructs it with the group, sets a
 * TrainingPlanDetailsResponse listener and calls submit; submit registers the listener under msgId
 * and then sends through SocketConnector. parseBody and encode mirror each other field for field.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class TrainingPlanDetailsRequest extends Message2 {
    protected TimeoutListener<TrainingPlanDetailsResponse> listener = null;

    /**
     * The only body field, 4 bytes, making the plain frame 8 + 4 + 16 = 28 bytes with length 20.
     */
    protected int trainGroup;

    /**
     * A fresh msgId ties the reply listener to this request.
     */
    public TrainingPlanDetailsRequest(int tGroup) {
        msgId = generateId();
        trainGroup = tGroup;
    }

    /**
     * Leaves trainGroup and msgId for parseBody to fill.
     */
    public TrainingPlanDetailsRequest() {
    }

    @Override
    public String toJson() {
        StringBuilder j = new StringBuilder();
        appendJson(j);
        return j.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 buffer, int length) {
        // With length 20, only the first 4 bytes lie before the trailer, exactly room for
        // trainGroup.
        int messageEndPos = buffer.position + length - 16;

        // trainGroup field
        if (buffer.position < messageEndPos) {
            this.trainGroup = buffer.readInt();
        }

        // Set position correctly if read beyond special field position or didn't read full length
        buffer.position = messageEndPos;

        // read standard ending fields
        msgId = buffer.readLong();
        timestamp = buffer.readLong();
    }

    public void setListener(TimeoutListener<TrainingPlanDetailsResponse> l) {
        this.listener = l;
    }

    public void appendJson(StringBuilder s) {
        s.append("{\"TrainingPlanDetailsRequest\":{");

        s.append("\"trainGroup\":").append(trainGroup).append("}}");
    }

    public byte[] encode(boolean compressed) throws IOException {
        ByteArrayOutputStream byteOut;
        OutputStream dataOut;

        // Only serialize's false can enable compression, and then only when compressedTypes
        // contains 115.
        compressed = !compressed && this.compressedTypes.containsKey(115);

        DeflaterOutputStream deflater = null;
        if (compressed) {
            byteOut = new ByteArrayOutputStream();
            // Type 115 with its top bit set, the compressed counterpart of the getType() header.
            ByteBuffer2.writeInt(byteOut, 0x80000073);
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

        // trainGroup precedes the trailer, in the order parseBody expects.
        ByteBuffer2.writeInt(dataOut, trainGroup);

        ByteBuffer2.writeLong(dataOut, msgId);
        ByteBuffer2.writeLong(dataOut, timestamp);

        // Need to call finish to ensure everything gets written to output stream
        if (compressed) {
            // The deflater must finish before byteOut holds the complete compressed body.
            deflater.finish();
            deflater.close();
        }

        // The length field at offset 4 becomes raw.length - 8, which is 20 for the plain frame.
        byte[] raw = byteOut.toByteArray();
        byteOut.close();

        // Set length of body
        ByteBuffer2.writeInt(raw, 4, raw.length - 8);
        return raw;
    }

    @Override
    public int getType() {
        return 115;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public TimeoutListener<TrainingPlanDetailsResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        // Refuses to register or send without a listener.
        if (listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<TrainingPlanDetailsResponse> l) first !");
        }
        // The listener is registered before the send, so an early reply can be delivered.
        MessageHandler.getInstance().addAckListener(msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "TrainingPlanDetailsRequest<trainGroup:" + trainGroup + ">";
    }
}
