/*
 * Outgoing request of type 129 carrying one string, currentrainID, before the inherited msgId and
 * timestamp. The one-argument constructor sets that string and a fresh msgId. setListener must
 * come before submit, which registers the listener for a DelTrainProgramResponse under msgId with
 * the MessageHandler singleton and then sends through the SocketConnector singleton.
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

public class DelTrainProgramRequest extends Message2 {

    protected TimeoutListener<DelTrainProgramResponse> listener = null;
    protected String currentrainID;

    public DelTrainProgramRequest(){}

    public DelTrainProgramRequest(String currentrainID) {
        super.msgId = super.generateId();
        this.currentrainID = currentrainID;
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
        // end excludes the 16-byte trailer; if the body holds nothing but the trailer,
        // currentrainID stays null and position is already at end.
        int end = start + size - 16;

        if (stream.position < end) {
                currentrainID = stream.readString();
        }
        stream.position = end;
        super.msgId = stream.readLong();
        super.timestamp = stream.readLong();

    }

    public void setListener(TimeoutListener<DelTrainProgramResponse> listener) {
        this.listener = listener;
    }


    public void appendJson(StringBuilder sb){
        sb.append("{\"DelTrainProgramRequest\":{");

        sb.append("\"currentrainID\":").append(quoteJson(currentrainID));
        sb.append("}}");
    }

    public byte[] encode(boolean compress) throws IOException {
        OutputStream out;
        ByteArrayOutputStream bytesOut;
        DeflaterOutputStream deOut = null;

        boolean doCompress = false;
        // Compresses only when the argument is false and type 129 is in compressedTypes; serialize
        // always passes false.
        if (!compress && compressedTypes.containsKey(129)) {
            doCompress = true;
        }

        if (doCompress) {
            bytesOut = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bytesOut, -2147483519); //type
            ByteBuffer2.writeInt(bytesOut, 0); // length pending
            deOut = new DeflaterOutputStream(bytesOut);
            out = deOut;
        } else {
            bytesOut = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bytesOut, 129); //type
            ByteBuffer2.writeInt(bytesOut, 0); // length pending
            out = bytesOut;
        }

        ByteBuffer2.writeString(out, currentrainID);
        ByteBuffer2.writeLong(out, super.msgId);
        ByteBuffer2.writeLong(out, super.timestamp);

        if (doCompress) {
            deOut.finish();
            deOut.close();
        }

        byte[] allBytes = bytesOut.toByteArray();
        bytesOut.close();
        // Offset 4 receives the count of bytes after the 8-byte header, which depends on the
        // encoded length of currentrainID.
        ByteBuffer2.writeInt(allBytes, 4, allBytes.length - 8);
        return allBytes;
    }

    @Override
    public int getType() {
        return 129;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public TimeoutListener<DelTrainProgramResponse> getListener() {
        return listener;
    }

    @Override
    public void submit(){
        // A missing listener stops the send with an exception before any registration; registering
        // before sendMsg means the listener is already keyed to msgId when a reply comes back.
        if(listener == null) throw new RuntimeException("Null listener, should call setListener(Listener<DelTrainProgramResponse> l) first !");

        MessageHandler.getInstance().addAckListener(msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString(){
        return "DelTrainProgramRequest<currentrainID:" + currentrainID + ">";
    }
}
