/*
 * Carries a training plan id in a type-133 request, encoded as one string before the msgId and
 * timestamp trailer and decoded back by parseBody. Callers build it with the id, set a
 * TrainSuccResultResponse listener and call submit, which registers that listener under msgId
 * before handing the message to SocketConnector.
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

public class TrainSuccResultRequest extends Message2 {
    protected TimeoutListener<TrainSuccResultResponse> listener = null;

    protected String trainId;

    /**
     * Draws a fresh msgId, so the listener registered on submit is keyed to this request.
     */
    public TrainSuccResultRequest(String tId) {
        msgId = generateId();
        trainId = tId;
    }

    /**
     * Leaves trainId, msgId and timestamp for parseBody to fill.
     */
    public TrainSuccResultRequest() {
    }

    @Override
    public String toJson() {
        StringBuilder j = new StringBuilder();
        appendJson(j);
        return j.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 buffer, int length) throws UnsupportedEncodingException {
        // length includes the 16-byte trailer, so the id string must start before length - 16
        // bytes from the current position.
        int messageEndPos = buffer.position + length - 16;

        // trainID field
        if (buffer.position < messageEndPos) {
            // Read only when the body has room before the trailer; otherwise trainId keeps its
            // current value.
            this.trainId = buffer.readString();
        }

        // Set position correctly if read beyond special field position or didn't read full length
        buffer.position = messageEndPos;

        // read standard ending fields
        msgId = buffer.readLong();
        timestamp = buffer.readLong();
    }

    public void setListener(TimeoutListener<TrainSuccResultResponse> l) {
        this.listener = l;
    }

    public void appendJson(StringBuilder s) {
        s.append("{\"TrainSuccResultRequest\":{");

        // The id is emitted under the key currentrainID, quoted through quoteJson.
        s.append("\"currentrainID\":").append(quoteJson(trainId)).append("}}");
    }

    public byte[] encode(boolean compressed) throws IOException {
        ByteArrayOutputStream byteOut;
        OutputStream dataOut;

        // serialize passes false, so compression happens only when compressedTypes contains 133;
        // passing true always gives the plain frame.
        compressed = !compressed && this.compressedTypes.containsKey(133);

        DeflaterOutputStream deflater = null;
        if (compressed) {
            byteOut = new ByteArrayOutputStream();
            // Type 133 with the top bit set replaces the plain header, and the zero int after it
            // is patched with the length later.
            ByteBuffer2.writeInt(byteOut, 0x80000085);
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

        // Written through dataOut, so in the compressed branch the id and trailer are deflated
        // together.
        ByteBuffer2.writeString(dataOut, trainId);

        ByteBuffer2.writeLong(dataOut, msgId);
        ByteBuffer2.writeLong(dataOut, timestamp);

        // Need to call finish to ensure everything gets written to output stream
        if (compressed) {
            // Deflated data reaches byteOut only after finish, which is why this precedes
            // toByteArray.
            deflater.finish();
            deflater.close();
        }

        // The length patched at offset 4 is raw.length - 8, counting every byte after the type and
        // length ints.
        byte[] raw = byteOut.toByteArray();
        byteOut.close();

        // Set length of body
        ByteBuffer2.writeInt(raw, 4, raw.length - 8);
        return raw;
    }

    @Override
    public int getType() {
        return 133;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public TimeoutListener<TrainSuccResultResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        // Nothing is registered or sent without a listener.
        if (listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<TrainSuccResultResponse> l) first !");
        }
        // Registering first means a quick reply already finds its listener under msgId.
        MessageHandler.getInstance().addAckListener(msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "TrainSuccResultRequest<currentrainID:" + trainId + ">";
    }
}
