/*
 * Outgoing request of type 109 with width, height and a second long, timestamp2, before the
 * inherited msgId and timestamp. The caller builds it with the three-argument constructor, which
 * also draws a new msgId, then sets a listener for CoopenAdvertisingResponse. submit registers
 * that listener under msgId with the MessageHandler singleton and then sends through the
 * SocketConnector singleton. parseBody and encode share the same field order.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class CoopenAdvertisingRequest extends Message2 {

    protected TimeoutListener<CoopenAdvertisingResponse> listener = null;
    protected int width;
    protected int height;
    /**
     * Separate from the inherited timestamp; appendJson and toString label it timestamp, so the
     * same key name shows up in output for this field.
     */
    protected long timestamp2;

    public CoopenAdvertisingRequest(){}

    public CoopenAdvertisingRequest(int width, int height, long timestamp2) {
        super.msgId = super.generateId();
        this.width = width;
        this.height = height;
        this.timestamp2 = timestamp2;
    }

    @Override
    public String toJson(){
        StringBuilder builder = new StringBuilder();
        appendJson(builder);
        return builder.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 stream, int size){
        int start = stream.position;
        // end stops before the 16-byte trailer; size 32 puts end at start + 16, room for both ints
        // and timestamp2, while a shorter body leaves the missing fields at 0.
        int end = start + size - 16;

        if (stream.position < end) {
                width = stream.readInt();
            if (stream.position < end) {
                    height = stream.readInt();
                if (stream.position < end) {
                        timestamp2 = stream.readLong();
                }
            }
        }
        stream.position = end;
        super.msgId = stream.readLong();
        super.timestamp = stream.readLong();

    }

    public void setListener(TimeoutListener<CoopenAdvertisingResponse> listener) {
        this.listener = listener;
    }


    public void appendJson(StringBuilder sb){
        sb.append("{\"CoopenAdvertisingRequest\":{");

        sb.append("\"width\":").append(width);
        sb.append(",");
        sb.append("\"height\":").append(height);
        sb.append(",");
        // timestamp2 is written as a quoted JSON string, not a number.
        sb.append("\"timestamp\":").append("\"").append(timestamp2).append("\"");
        sb.append("}}");
    }

    public byte[] encode(boolean compress) throws IOException {
        OutputStream out;
        ByteArrayOutputStream bytesOut;
        DeflaterOutputStream deOut = null;

        boolean doCompress = false;
        if (!compress && compressedTypes.containsKey(109)) {
            doCompress = true;
        }

        if (doCompress) {
            bytesOut = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bytesOut, -2147483539); //type
            ByteBuffer2.writeInt(bytesOut, 0); // length pending
            deOut = new DeflaterOutputStream(bytesOut);
            out = deOut;
        } else {
            bytesOut = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bytesOut, 109); //type
            ByteBuffer2.writeInt(bytesOut, 0); // length pending
            out = bytesOut;
        }

        ByteBuffer2.writeInt(out, width);
        ByteBuffer2.writeInt(out, height);
        ByteBuffer2.writeLong(out, timestamp2);
        ByteBuffer2.writeLong(out, super.msgId);
        ByteBuffer2.writeLong(out, super.timestamp);

        if (doCompress) {
            deOut.finish();
            deOut.close();
        }

        byte[] allBytes = bytesOut.toByteArray();
        bytesOut.close();
        // Uncompressed, the length written at offset 4 is 32: two ints and three longs after the
        // 8-byte header.
        ByteBuffer2.writeInt(allBytes, 4, allBytes.length - 8);
        return allBytes;
    }

    @Override
    public int getType() {
        return 109;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public TimeoutListener<CoopenAdvertisingResponse> getListener() {
        return listener;
    }

    @Override
    public void submit(){
        // submit refuses to send without a listener, and registers it before sendMsg so the
        // listener is keyed to this msgId before any reply can arrive.
        if(listener == null) throw new RuntimeException("Null listener, should call setListener(Listener<CoopenAdvertisingResponse> l) first !");

        MessageHandler.getInstance().addAckListener(msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString(){
        return "CoopenAdvertisingRequest<width:" + width + ", height:" + height + ", timestamp:" + timestamp2 + ">";
    }
}
