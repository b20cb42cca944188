/*
 * Encodes, decodes and sends a type-30 message made of a login id, a verification code and a
 * nested BindIdentityLoginMessage, with a BindIdentityResponse listener. To send it, a caller uses
 * the three-argument constructor, sets the listener with setListener4 and calls submit. submit
 * registers the listener with MessageHandler under msgId and passes the message to
 * SocketConnector. For incoming data, parseBody fills the same fields from a buffer positioned at
 * the body.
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

public class BindIdentityRequest extends Message2 {
    protected String loginId;
    protected String veriCode;
    protected BindIdentityLoginMessage bindLoginMessage;
    protected TimeoutListener<BindIdentityResponse> listener = null;

    /**
     * Leaves every field at its default; parseBody later fills msgId and timestamp from the
     * trailer.
     */
    public BindIdentityRequest(){}

    public BindIdentityRequest(String loginId, String veriCode, BindIdentityLoginMessage bindLoginMessage) {
        this.msgId = super.generateId();
        this.loginId = loginId;
        this.veriCode = veriCode;
        this.bindLoginMessage = bindLoginMessage;
    }

    @Override
    public String toJson() {
        StringBuilder jsonBuilder = new StringBuilder();
        appendJson(jsonBuilder);
        return jsonBuilder.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 buffer2, int bodyLength) throws UnsupportedEncodingException {
        // bodyLength includes a 16-byte trailer holding msgId and timestamp, so realEndIndex is
        // where the fields end. The nested checks read each field only while bytes remain, and a
        // later field is never read once an earlier one is missing. Example: position 8 and
        // bodyLength 28 give realEndIndex 20, leaving 12 bytes for the fields.
        int realEndIndex = buffer2.position + bodyLength - 16;
        if (buffer2.position < realEndIndex) {
            loginId = buffer2.readString();
            if (buffer2.position < realEndIndex) {
                veriCode = buffer2.readString();
                if (buffer2.position < realEndIndex) {
                    bindLoginMessage = BindIdentityLoginMessage.readFrom(buffer2);
                }
            }
        }
        // Setting the position here skips any field bytes not consumed above, so the two longs
        // always come from the last 16 bytes of the body.
        buffer2.position = realEndIndex;
        msgId = buffer2.readLong();
        timestamp = buffer2.readLong();
    }

    public void setListener4(TimeoutListener<BindIdentityResponse> l) {
        this.listener = l;
    }

    public void appendJson(StringBuilder jsonBuilder) {
        jsonBuilder.append("{");
        jsonBuilder.append("\"BindIdentityRequest\"").append(":").append("{");
        jsonBuilder.append("\"loginID\"").append(":").append(Message2.quoteJson(loginId));
        jsonBuilder.append(",\"veriCode\"").append(":").append(Message2.quoteJson(veriCode));
        jsonBuilder.append(",\"bindLoginMessage\"").append(":");
        if (bindLoginMessage == null) {
            jsonBuilder.append("{}");
        } else {
            bindLoginMessage.appendJson(jsonBuilder);
        }
        jsonBuilder.append("}");
        jsonBuilder.append("}");
    }

    /**
     * Builds an 8-byte header, made of a type word and a length placeholder, then the body, then
     * the msgId and timestamp trailer. Passing true turns compression off. With false, compression
     * is used only when compressedTypes has the key 30, and the type word becomes -2147483618,
     * which is Integer.MIN_VALUE + 30, that is 30 with the sign bit set.
     */
    public byte[] serialize(boolean ifCompress) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = null;
        OutputStream outputStream = null;
        DeflaterOutputStream deflaterOutputStream = null;
        boolean compress = !ifCompress && compressedTypes.containsKey(30);
        if (compress) {
            byteArrayOutputStream = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(byteArrayOutputStream, -2147483618);
            ByteBuffer2.writeInt(byteArrayOutputStream, 0);
            // In compressed mode the header is written straight to the byte buffer, and only what
            // follows passes through the deflater.
            outputStream = deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream);
        } else {
            outputStream = byteArrayOutputStream = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(outputStream, 30);
            ByteBuffer2.writeInt(outputStream, 0);
        }
        ByteBuffer2.writeString(outputStream, loginId);
        ByteBuffer2.writeString(outputStream, veriCode);
        if (bindLoginMessage == null) {
            ByteBuffer2.writeInt(outputStream, 0);
        } else {
            bindLoginMessage.writeTo(outputStream);
        }
        ByteBuffer2.writeLong(outputStream, msgId);
        ByteBuffer2.writeLong(outputStream, timestamp);
        if (compress) {
            // finish flushes the last deflated bytes into byteArrayOutputStream; calling
            // toByteArray before it would lose the tail of the stream.
            deflaterOutputStream.finish();
            deflaterOutputStream.close();
        }
        byte[] result = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        // Patches offset 4 with the byte count after the header, which is the compressed size when
        // compressing. Example, uncompressed with null strings and a null bindLoginMessage: 12
        // body bytes plus the 16-byte trailer make 28, so the array is 36 bytes and the length
        // field is 28.
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 30;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.serialize(false);
    }

    @Override
    public TimeoutListener<BindIdentityResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        // Throws and sends nothing when no listener has been set.
        if (null == listener) {
            throw new RuntimeException("Null listener, should call " + "setListener" + "(" + "Listener" + "<" + "BindIdentityResponse" + ">" + " l) first !");
        }
        MessageHandler.getInstance().addAckListener(msgId,listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BindIdentityRequest");
        b.append("<");
        b.append("loginID").append(":").append(loginId);
        b.append(", ");
        b.append("veriCode").append(":").append(veriCode);
        b.append(", ");
        b.append("bindLoginMessage").append(":").append(bindLoginMessage);
        b.append(">");
        return b.toString();
    }
}
