/*
 * Outgoing request of type 47 with a byte activityType, a string currentrainID and an int
 * exerciseID, then the inherited msgId and timestamp. It is built with the three-argument
 * constructor and needs setListener before submit. submit files the listener under msgId with the
 * MessageHandler singleton and then sends via the SocketConnector singleton. The listener is typed
 * for a CreateActivityResponse.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class CreateActivityRequest extends Message2 {

    protected TimeoutListener<CreateActivityResponse> listener = null;
    protected byte activityType;
    protected String currentrainID;
    protected int exerciseID;

    /**
     * Leaves msgId unset; parseBody fills it from the trailer of a received body.
     */
    public CreateActivityRequest(){}

    public CreateActivityRequest(byte activityType, String currentrainID, int exerciseID) {
        super.msgId = super.generateId();
        this.activityType = activityType;
        this.currentrainID = currentrainID;
        this.exerciseID = exerciseID;
    }

    @Override
    public String toJson(){
        StringBuilder builder = new StringBuilder();
        appendJson(builder);
        return builder.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 stream, int size) throws UnsupportedEncodingException {
        int start = stream.position;
        // end stops before the 16-byte trailer; a body of 1 + 16 bytes yields only activityType,
        // leaving currentrainID null and exerciseID 0. readString can throw
        // UnsupportedEncodingException, which parseBody passes on.
        int end = start + size - 16;

        if (stream.position < end) {
                activityType = stream.readByte();
            if (stream.position < end) {
                    currentrainID = stream.readString();
                if (stream.position < end) {
                        exerciseID = stream.readInt();
                }
            }
        }
        // Jumping to end skips unknown trailing fields so msgId and timestamp are read from their
        // fixed place.
        stream.position = end;
        super.msgId = stream.readLong();
        super.timestamp = stream.readLong();

    }

    public void setListener(TimeoutListener<CreateActivityResponse> listener) {
        this.listener = listener;
    }


    public void appendJson(StringBuilder sb){
        sb.append("{\"CreateActivityRequest\":{");

        sb.append("\"activityType\":").append(activityType);
        sb.append(",");
        sb.append("\"currentrainID\":").append(quoteJson(currentrainID));
        sb.append(",");
        sb.append("\"exerciseID\":").append(exerciseID);
        sb.append("}}");
    }

    public byte[] encode(boolean compress) throws IOException {
        OutputStream out;
        ByteArrayOutputStream bytesOut;
        DeflaterOutputStream deOut = null;

        boolean doCompress = false;
        // Compresses only when the argument is false and type 47 is in compressedTypes; serialize
        // always passes false.
        if (!compress && compressedTypes.containsKey(47)) {
            doCompress = true;
        }

        if (doCompress) {
            bytesOut = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bytesOut, -2147483601); //type
            ByteBuffer2.writeInt(bytesOut, 0); // length pending
            deOut = new DeflaterOutputStream(bytesOut);
            out = deOut;
        } else {
            bytesOut = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bytesOut, 47); //type
            ByteBuffer2.writeInt(bytesOut, 0); // length pending
            out = bytesOut;
        }

        ByteBuffer2.writeByte(out, activityType);
        ByteBuffer2.writeString(out, currentrainID);
        ByteBuffer2.writeInt(out, exerciseID);
        ByteBuffer2.writeLong(out, super.msgId);
        ByteBuffer2.writeLong(out, super.timestamp);

        if (doCompress) {
            deOut.finish();
            deOut.close();
        }

        byte[] allBytes = bytesOut.toByteArray();
        bytesOut.close();
        // The length at offset 4 counts every byte after the 8-byte header, so it varies with the
        // encoded size of currentrainID.
        ByteBuffer2.writeInt(allBytes, 4, allBytes.length - 8);
        return allBytes;
    }

    @Override
    public int getType() {
        return 47;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public TimeoutListener<CreateActivityResponse> getListener() {
        return listener;
    }

    @Override
    public void submit(){
        // The listener check comes first, so nothing is registered or sent without one;
        // registering before sendMsg keys the listener to msgId before any reply.
        if(listener == null) throw new RuntimeException("Null listener, should call setListener(Listener<CreateActivityResponse> l) first !");

        MessageHandler.getInstance().addAckListener(msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString(){
        return "CreateActivityRequest<activityType:" + activityType + ", currentrainID:" + currentrainID + ", exerciseID:" + exerciseID + ">";
    }
}
