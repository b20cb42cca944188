/*
 * Wire message of type 184 whose body is one long, msgID, followed by the inherited msgId and
 * timestamp. encode writes that layout behind an 8-byte header of type and length, and serialize
 * calls it. parseBody reads the same layout back. submit hands the message to the SocketConnector
 * singleton without registering any reply listener.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.SocketConnector;

/**客户端主动通知服务器已经收到该NotifyMsg**/
public class ConfirmNotifyRequest extends Message2 {

    protected long msgID;

    public ConfirmNotifyRequest(){}

    /**
     * Only this constructor draws a new msgId from generateId; the empty one leaves it for
     * parseBody to fill. msgID and the inherited msgId are separate fields that differ only by
     * case.
     */
    public ConfirmNotifyRequest(long msgID) {
        super.msgId = super.generateId();
        this.msgID = msgID;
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
        // size covers the whole body, so end stops 16 bytes short, before the msgId and timestamp
        // trailer; with size 24, end is start + 8, leaving room for msgID alone.
        int end = start + size - 16;

        if (stream.position < end) {
                msgID = stream.readLong();
        }
        // Jumping to end skips any extra bytes a longer body carries, and a body too short for
        // msgID leaves it at 0.
        stream.position = end;
        super.msgId = stream.readLong();
        super.timestamp = stream.readLong();

    }

    public void appendJson(StringBuilder sb){
        sb.append("{\"ConfirmNotifyRequest\":{");

        sb.append("\"msgID\":").append("\"").append(msgID).append("\"");

        sb.append("}}");
    }

    public byte[] encode(boolean compress) throws IOException {
        OutputStream out;
        ByteArrayOutputStream bytesOut;
        DeflaterOutputStream deOut = null;

        boolean doCompress = false;
        if (!compress && compressedTypes.containsKey(184)) {
            doCompress = true;
        }

        if (doCompress) {
            bytesOut = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bytesOut, -2147483464); //type
            ByteBuffer2.writeInt(bytesOut, 0); // length pending
            deOut = new DeflaterOutputStream(bytesOut);
            out = deOut;
        } else {
            bytesOut = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bytesOut, 184); //type
            ByteBuffer2.writeInt(bytesOut, 0); // length pending
            out = bytesOut;
        }

        ByteBuffer2.writeLong(out, msgID);
        ByteBuffer2.writeLong(out, super.msgId);
        ByteBuffer2.writeLong(out, super.timestamp);

        if (doCompress) {
            deOut.finish();
            deOut.close();
        }

        byte[] allBytes = bytesOut.toByteArray();
        bytesOut.close();
        // Fills the pending length at offset 4 with the count of bytes after the 8-byte header: 24
        // for the three uncompressed longs, or the deflated size when compressed.
        ByteBuffer2.writeInt(allBytes, 4, allBytes.length - 8);
        return allBytes;
    }

    @Override
    public int getType() {
        return 184;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public void submit() {
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString(){
        return "ConfirmNotifyRequest<msgID:" + msgID + ">";
    }
}
