/*
 * Carries one string, the device token, as message type 63. The public constructor assigns a fresh
 * msgId. submit hands the message to SocketConnector without registering any ack listener, so no
 * reply is tracked here. encode and parseBody share one layout: the string, then msgId and
 * timestamp, behind an 8-byte header.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.*;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class UpdateDeviceTokenRequest extends Message2{
    protected String deviceToken;

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 body, int datalen) throws UnsupportedEncodingException {
        // msgId and timestamp take the last 16 bytes
        int restend = body.position + datalen - 16;
        // A body with no bytes before the trailer leaves deviceToken null.
        if (body.position < restend) {
            deviceToken = body.readString();
        }
        // Moving to restend skips unknown trailing fields so the msgId and timestamp reads line
        // up.
        body.position = restend;

        this.msgId = body.readLong();
        this.timestamp = body.readLong();
    }


    public void appendJson(StringBuilder sb) {
        sb.append("{\"UpdateDeviceTokenRequest\":");
        // The token goes through Message2.quoteJson rather than being appended raw.
        sb.append("{\"deviceToken\":")
                .append(Message2.quoteJson(deviceToken));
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
        // Compression depends on compressedTypes unless the caller disables it.
        if (!disableCompress && compressedTypes.containsKey(TYPE))
            useCompress = true;

        OutputStream out = null;
        DeflaterOutputStream compressor = null;
        if (useCompress) {
            bao = new ByteArrayOutputStream();
            // high bit flags a compressed body
            ByteBuffer2.writeInt(bao, 0x80000000 | TYPE);
            // This is a placeholder for the body length, filled in below.
            ByteBuffer2.writeInt(bao, 0);
            compressor = new DeflaterOutputStream(bao);
            out = compressor;
        } else {
            bao = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bao, TYPE);
            ByteBuffer2.writeInt(bao, 0);
            out = bao;
        }

        // deviceToken is passed as it is, even when null. How a null is encoded is left to
        // ByteBuffer2.writeString.
        ByteBuffer2.writeString(out, deviceToken);

        ByteBuffer2.writeLong(out, msgId);
        ByteBuffer2.writeLong(out, timestamp);

        if (useCompress) {
            // The deflater must finish before bao is copied, or the tail of the stream is lost.
            compressor.finish();
            compressor.close();
        }

        byte[] data = bao.toByteArray();
        bao.close();
        // The byte count after the 8-byte header goes into offset 4.
        ByteBuffer2.writeInt(data, 4, data.length - 8);

        return data;
    }

    @Override
    public void submit() {
        // There is no listener check or registration here; the message is only sent.
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "UpdateDeviceTokenRequest<deviceToken:" + deviceToken + ">";
    }

    public static final int TYPE = 63;

    public UpdateDeviceTokenRequest(String deviceToken) {
        // A fresh msgId is assigned here; the no-arg constructor leaves it untouched.
        this.msgId = super.generateId();
        this.deviceToken = deviceToken;
    }

    /**
     * Fields stay at their defaults, msgId included, until parseBody sets them.
     */
    public UpdateDeviceTokenRequest() {

    }
}
