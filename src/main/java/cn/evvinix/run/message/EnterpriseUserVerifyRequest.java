/*
 * Builds, serializes and parses the type 150 request carrying one email address, answered with an
 * EnterpriseUserVerifyResponse. The one-argument constructor assigns a new msgId; the empty
 * constructor serves parseBody. encode writes the email, msgId and timestamp behind an 8-byte
 * type-and-length header, deflating the body when compressedTypes holds 150 and forClient is
 * false, and parseBody reads the same order. setListener must come before submit, which registers
 * the listener under msgId before passing the message to SocketConnector.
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

public class EnterpriseUserVerifyRequest extends  Message2 {

    /**
     * \brief 邮箱
     */
    protected String email;

    protected TimeoutListener<EnterpriseUserVerifyResponse> listener = null;

    public EnterpriseUserVerifyRequest() {
    }

    public EnterpriseUserVerifyRequest(String email) {
        // generateId gives this outgoing request the key its acknowledgement listener is stored
        // under.
        super.msgId = super.generateId();
        this.email = email;
    }

    public void setListener(TimeoutListener<EnterpriseUserVerifyResponse> l) {
        this.listener = l;
    }

    @Override
    public String toJson() {
        StringBuilder ret = new StringBuilder();
        appendJson(ret);
        return ret.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 in, int bodyLen) throws UnsupportedEncodingException {
        // maxPos stops before the trailing msgId and timestamp longs, so a body of exactly 16
        // bytes leaves email null.
        int maxPos = in.position + bodyLen - 16; // msgId(long) + timestamp(long) = 16

        if (in.position < maxPos) {
            email = in.readString();
        }
        // The jump skips any extra fields after email, so the trailer is read at the right offset.
        in.position = maxPos;
        msgId = in.readLong();
        timestamp = in.readLong();
    }


    public void appendJson(StringBuilder out) {
        out.append("{\"EnterpriseUserVerifyRequest\":{\"email\":").append(quoteJson(email))
                .append("}}");
    }

    public byte[] encode(boolean forClient) throws IOException {
        // Only frames not meant for a client can be compressed.
        boolean needCompress = !forClient && Message2.compressedTypes.containsKey(150);
        OutputStream buf;
        ByteArrayOutputStream bo = null;
        DeflaterOutputStream dos = null;
        if (needCompress) {
            bo = new ByteArrayOutputStream();
            // message type with the high bit set marks a deflated body
            ByteBuffer2.writeInt(bo, -2147483498);
            ByteBuffer2.writeInt(bo, 0);
            dos = new DeflaterOutputStream(bo);
            buf = dos;
        } else {
            bo = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bo, 150);
            // Zero placeholder for the body length, overwritten after the body is encoded.
            ByteBuffer2.writeInt(bo, 0);
            buf = bo;
        }

        ByteBuffer2.writeString(buf, this.email);
        ByteBuffer2.writeLong(buf, msgId);
        ByteBuffer2.writeLong(buf, timestamp);

        if (needCompress) {
            // finish writes the deflater's remaining output; skipping it would truncate the body.
            dos.finish();
            dos.close();
        }
        // The stored length is data.length - 8; e.g. a 40-byte frame records 32.
        byte[] data = bo.toByteArray();
        bo.close();

        // writer packet's length in advance
        ByteBuffer2.writeInt(data, 4, data.length - 8);
        return data;
    }


    @Override
    public int getType() {
        return 150;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }


    @Override
    public TimeoutListener<EnterpriseUserVerifyResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        // Sending without a listener is refused with an exception before anything is registered or
        // sent.
        if (listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<EnterpriseUserVeriyResponse> l) first !");
        }
        MessageHandler.getInstance().addAckListener(super.msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }


    @Override
    public String toString() {
        return "EnterpriseUserVerifyRequest<email:" + email + '>';
    }
}
