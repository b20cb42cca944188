/*
 * Builds, encodes and sends a type 101 request carrying a 64-bit activity id and a one-byte
 * visibility, and it can decode the same layout from a body. The public constructor assigns a
 * fresh msgId. submit first files the listener under that msgId with MessageHandler and then hands
 * the message to SocketConnector. The field order in encode must mirror parseBody, and both end
 * with msgId and timestamp.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.*;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class UpdateActivityRequest extends Message2 {

    protected long activityId;
    protected byte visibility;

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 body, int datalen) {
        // msgId and timestamp take the last 16 bytes
        int restend = body.position + datalen - 16;
        // Fields are optional from the end. A body with only the activity id before the trailer
        // sets activityId and leaves visibility at 0.
        if (body.position < restend) {
            activityId = body.readLong();
            if (body.position < restend) {
                visibility = body.readByte();
            }
        }
        // Moving to restend skips any fields this reader does not know, so the trailer is found
        // even when the body is longer than expected.
        body.position = restend;

        this.msgId = body.readLong();
        this.timestamp = body.readLong();
    }

    /**
     * This is the callback for the matching UpdateActivityResponse. It must be set before submit,
     * or submit throws.
     */
    protected TimeoutListener<UpdateActivityResponse> listener = null;

    public void appendJson(StringBuilder sb) {
        sb.append("{\"UpdateActivityRequest\":");
        sb.append("{\"activityID\":");
        // The id is written as a JSON string rather than a number, so readers get its exact 64-bit
        // digits.
        sb.append("\"").append(activityId).append("\"");
        sb.append(",\"visibility\":").append(visibility);
        sb.append("}");
        sb.append("}");
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    public byte[] encode(boolean disableCompress) throws IOException {
        ByteArrayOutputStream bao = null;
        boolean useCompress = false;
        // Compression applies only when the type is listed in compressedTypes and the caller has
        // not disabled it.
        if (!disableCompress && compressedTypes.containsKey(TYPE))
            useCompress = true;

        OutputStream out = null;
        DeflaterOutputStream compressor = null;
        if (useCompress) {
            bao = new ByteArrayOutputStream();
            // high bit flags a compressed body
            ByteBuffer2.writeInt(bao, 0x80000000 | TYPE);
            // This is a placeholder for the body length, filled in at offset 4 once the bytes are
            // known.
            ByteBuffer2.writeInt(bao, 0);
            compressor = new DeflaterOutputStream(bao);
            out = compressor;
        } else {
            bao = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bao, TYPE);
            ByteBuffer2.writeInt(bao, 0);
            out = bao;
        }

        ByteBuffer2.writeLong(out, activityId);
        ByteBuffer2.writeByte(out, visibility);

        ByteBuffer2.writeLong(out, msgId);
        ByteBuffer2.writeLong(out, timestamp);

        if (useCompress) {
            // The deflater must be finished before toByteArray, or its last compressed bytes would
            // be missing.
            compressor.finish();
            compressor.close();
        }

        byte[] data = bao.toByteArray();
        bao.close();
        // Uncompressed, the body is the id, the visibility byte and the 16-byte trailer. If those
        // take the 8 and 1 bytes that parseBody reads, 25 is written at offset 4.
        ByteBuffer2.writeInt(data, 4, data.length - 8);

        return data;
    }

    @Override
    public TimeoutListener<UpdateActivityResponse> getListener() {
        return listener;
    }

    public void setListener(TimeoutListener<UpdateActivityResponse> listener) {
        this.listener = listener;
    }

    @Override
    public void submit() {
        // The check runs before anything is registered or sent, so a missing listener leaves no
        // state behind.
        if (listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<UpdateActivityResponse> l) first !");
        }
        // The listener is keyed by msgId before the send, so it is in place before any reply to
        // this message can be matched.
        MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "UpdateActivityRequest<activityID:" + activityId + ", visibility:" + visibility + ">";
    }

    public UpdateActivityRequest(long activityId, byte visibility) {
        // Only this constructor calls generateId. A no-arg instance therefore submits under
        // whatever msgId it already holds.
        this.msgId = super.generateId();
        this.activityId = activityId;
        this.visibility = visibility;
    }

    /**
     * All fields stay at their defaults until parseBody fills them.
     */
    public UpdateActivityRequest() {

    }

    public static final int TYPE = 101;

}
