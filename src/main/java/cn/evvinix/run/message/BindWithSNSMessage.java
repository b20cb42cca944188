/*
 * Encodes, decodes and sends a type-12 message holding a nested SNSUserIdentity, a login id and a
 * password, with a listener typed for LoginResponseMessage. serialize and parseBody use the shared
 * frame of header, fields and a 16-byte msgId and timestamp trailer. submit registers the listener
 * with MessageHandler under msgId before handing the message to SocketConnector.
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

public class BindWithSNSMessage extends Message2 {
    protected SNSUserIdentity snsUserId;
    protected String loginId;
    protected String password;
    protected TimeoutListener<LoginResponseMessage> listener = null;

    @Override
    public String toJson() {
        StringBuilder jsonBuilder = new StringBuilder();
        appendJson(jsonBuilder);
        return jsonBuilder.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 buffer2, int bodyLength) throws UnsupportedEncodingException {
        int realEndIndex = buffer2.position + bodyLength - 16;
        if (buffer2.position < realEndIndex) {
            snsUserId = SNSUserIdentity.read(buffer2);
            if (buffer2.position < realEndIndex) {
                loginId = buffer2.readString();
                if (buffer2.position < realEndIndex) {
                    password = buffer2.readString();
                }
            }
        }
        buffer2.position = realEndIndex;
        msgId = buffer2.readLong();
        timestamp = buffer2.readLong();
    }


    /**
     * The password field is written under the key pass and snsUserId under snsUserID, and a null
     * identity becomes {}.
     */
    public void appendJson(StringBuilder jsonBuilder) {
        jsonBuilder.append("{");
        jsonBuilder.append("\"BindWithSNSMessage\"").append(":").append("{");
        jsonBuilder.append("\"snsUserID\"").append(":");
        if (snsUserId == null) {
            jsonBuilder.append("{}");
        } else {
            snsUserId.appendJson(jsonBuilder);
        }
        jsonBuilder.append(",\"loginID\"").append(":").append(Message2.quoteJson(loginId));
        jsonBuilder.append(",\"pass\"").append(":").append(Message2.quoteJson(password));
        jsonBuilder.append("}");
        jsonBuilder.append("}");
    }

    public byte[] serialize(boolean ifCompress) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = null;
        OutputStream outputStream = null;
        DeflaterOutputStream deflaterOutputStream = null;
        // Passing true turns compression off. Otherwise key 12 is looked up in compressedTypes,
        // and the compressed type word -2147483636 is Integer.MIN_VALUE + 12.
        boolean compress = !ifCompress && compressedTypes.containsKey(12);
        if (compress) {
            byteArrayOutputStream = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(byteArrayOutputStream, -2147483636);
            ByteBuffer2.writeInt(byteArrayOutputStream, 0);
            deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream);
            outputStream = deflaterOutputStream;
        } else {
            byteArrayOutputStream = new ByteArrayOutputStream();
            outputStream = byteArrayOutputStream;
            ByteBuffer2.writeInt(outputStream, 12);
            ByteBuffer2.writeInt(outputStream, 0);
        }
        // A null identity is written as one zero int, which parseBody passes to
        // SNSUserIdentity.read like any other encoding.
        if (snsUserId == null) {
            ByteBuffer2.writeInt(outputStream, 0);
        } else {
            snsUserId.write(outputStream);
        }
        ByteBuffer2.writeString(outputStream, loginId);
        ByteBuffer2.writeString(outputStream, password);
        ByteBuffer2.writeLong(outputStream, msgId);
        ByteBuffer2.writeLong(outputStream, timestamp);
        if (compress) {
            // finish must run before toByteArray so the deflater's remaining output reaches the
            // byte buffer.
            deflaterOutputStream.finish();
            deflaterOutputStream.close();
        }
        byte[] result = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        // Example, uncompressed with a null identity and null strings: 12 body bytes plus 16
        // trailer bytes give a 36-byte array with length 28.
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 12;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.serialize(false);
    }

    @Override
    public TimeoutListener<LoginResponseMessage> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        // Throws a RuntimeException and sends nothing while listener is null.
        if (null == listener) {
            throw new RuntimeException("Null listener, should call " + "setListener" + "(" + "Listener" + "<" + "LoginResponseMessage" + ">" + " l) first !");
        }
        MessageHandler.getInstance().addAckListener(msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BindWithSNSMessage");
        b.append("<");
        b.append("snsUserID").append(":").append(snsUserId);
        b.append(", ");
        b.append("loginID").append(":").append(loginId);
        b.append(", ");
        b.append("pass").append(":").append(password);
        b.append(">");
        return b.toString();
    }
}
