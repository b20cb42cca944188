/*
 * Encodes, decodes and sends a type-82 message with one string field, types, using a
 * ClearPushBadgeResponse listener. A caller builds it with the one-argument constructor, sets the
 * listener with setListener and calls submit. serialize writes the header, the string, msgId and
 * timestamp, and parseBody reads the same layout back.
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

public class ClearPushBadgeRequest extends Message2 {
    protected String types;
    protected TimeoutListener<ClearPushBadgeResponse> listener = null;

    /**
     * Leaves types and msgId at their defaults until parseBody assigns them.
     */
    public ClearPushBadgeRequest() {
    }

    public ClearPushBadgeRequest(String types) {
        // msgId comes from generateId only on this path.
        super.msgId = super.generateId();
        this.types = types;
    }

    public void setListener(TimeoutListener<ClearPushBadgeResponse> l) {
        this.listener = l;
    }

    @Override
    public String toJson() {
        StringBuilder jsonBuilder = new StringBuilder();
        appendJson(jsonBuilder);
        return jsonBuilder.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 buffer2, int bodyLength) throws UnsupportedEncodingException {
        // Example: bodyLength 16 holds only the trailer, so realEndIndex equals position, types
        // stays as it was, and the two longs are read at once.
        int realEndIndex = buffer2.position + bodyLength - 16;
        if (buffer2.position < realEndIndex) {
            types = buffer2.readString();
        }
        buffer2.position = realEndIndex;
        msgId = buffer2.readLong();
        timestamp = buffer2.readLong();
    }


    public void appendJson(StringBuilder jsonBuilder) {
        jsonBuilder.append("{");
        jsonBuilder.append("\"ClearPushBadgeRequest\"").append(":").append("{");
        jsonBuilder.append("\"types\"").append(":").append(Message2.quoteJson(types));
        jsonBuilder.append("}");
        jsonBuilder.append("}");
    }

    public byte[] serialize(boolean ifCompress) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = null;
        OutputStream outputStream = null;
        DeflaterOutputStream deflaterOutputStream = null;
        // Passing true turns compression off; the compressed type word -2147483566 is
        // Integer.MIN_VALUE + 82.
        boolean compress = !ifCompress && compressedTypes.containsKey(82);
        if (compress) {
            byteArrayOutputStream = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(byteArrayOutputStream, -2147483566);
            ByteBuffer2.writeInt(byteArrayOutputStream, 0);
            deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream);
            outputStream = deflaterOutputStream;
        } else {
            byteArrayOutputStream = new ByteArrayOutputStream();
            outputStream = byteArrayOutputStream;
            ByteBuffer2.writeInt(outputStream, 82);
            ByteBuffer2.writeInt(outputStream, 0);
        }
        ByteBuffer2.writeString(outputStream, types);
        ByteBuffer2.writeLong(outputStream, msgId);
        ByteBuffer2.writeLong(outputStream, timestamp);
        if (compress) {
            deflaterOutputStream.finish();
            deflaterOutputStream.close();
        }
        byte[] result = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        // Example, uncompressed with types "ab": 4 + 2 body bytes plus the 16-byte trailer make
        // 22, so the array is 30 bytes and the length field is 22.
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 82;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.serialize(false);
    }

    @Override
    public TimeoutListener<ClearPushBadgeResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        if (null == listener) {
            throw new RuntimeException("Null listener, should call " + "setListener" + "(" + "Listener" + "<" + "ClearPushBadgeResponse" + ">" + " l) first !");
        }
        MessageHandler.getInstance().addAckListener(msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ClearPushBadgeRequest");
        b.append("<");
        // A null types value prints as null.
        b.append("types").append(":").append(types);
        b.append(">");
        return b.toString();
    }
}
