/*
 * Builds, encodes and decodes the message of type 0xB4, which carries an identification code, its
 * type as a short and a verification code, and sends it with a listener for the reply. On the wire
 * it is an 8-byte header (type int, then body length int), then the three fields, then two longs,
 * msgId and timestamp. encode writes this layout and parseBody reads it back in the same order.
 * Callers build it with the three-argument constructor, call setListener, then submit. submit
 * registers the listener under msgId with MessageHandler before SocketConnector sends the message.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class EnterpriseConfirmRetrievePasswordRequest extends Message2 {

    /**
     * Stays null until setListener is called, and submit throws while it is null.
     */
    protected TimeoutListener<EnterpriseConfirmRetrievePasswordResponse> listener = null;

    protected String identificationCode; // 注册code
    protected short identificationCodeType; // 注册code类型
    protected String veriCode; // 验证码

    public EnterpriseConfirmRetrievePasswordRequest() {
    }

    /**
     * Draws a fresh msgId from Message2, which submit later uses as the key for the ack listener;
     * timestamp is not set here.
     */
    public EnterpriseConfirmRetrievePasswordRequest(String identificationCode, short identificationCodeType,
                                                    String veriCode) {
        this.msgId = super.generateId();
        this.identificationCode = identificationCode;
        this.identificationCodeType = identificationCodeType;
        this.veriCode = veriCode;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        this.appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 ps, int len) throws UnsupportedEncodingException {
        // The last 16 bytes of the body are the msgId and timestamp longs, so bound marks where
        // the fields end; for example, position 100 and len 40 give bound 124, with msgId at 124
        // and timestamp at 132.
        int bound = ps.position + len - 16;
        // Each field is read only while bytes remain before bound, so a shorter body leaves the
        // later fields at their Java defaults.
        if (ps.position < bound) this.identificationCode = ps.readString();
        if (ps.position < bound) this.identificationCodeType = ps.readShort();
        if (ps.position < bound) this.veriCode = ps.readString();
        // Jumping to bound skips any trailing field bytes this class does not read, so the two
        // longs are always read from their fixed place.
        ps.position = bound;
        this.msgId = ps.readLong();
        this.timestamp = ps.readLong();
    }

    public void setListener(TimeoutListener<EnterpriseConfirmRetrievePasswordResponse> listener) {
        this.listener = listener;
    }

    /**
     * Nests the fields in an object keyed by the class name; the two closing braces close the
     * inner and then the outer object.
     */
    public void appendJson(StringBuilder fb) {
        fb.append("{\"EnterpriseConfirmRetrievePasswordRequest\":{");
        fb.append("\"identificationCode\":");
        fb.append(Message2.quoteJson(this.identificationCode));
        fb.append(",\"identificationCodeType\":");
        fb.append(this.identificationCodeType);
        fb.append(",\"veriCode\":");
        fb.append(Message2.quoteJson(this.veriCode));
        {
            fb.append('}');
        }
        {
            fb.append('}');
        }
    }

    public byte[] encode(boolean compress) throws IOException {
        // serialize passes false, so on that path the body is deflated exactly when
        // compressedTypes has an entry for 0xB4.
        compress = (!compress) && Message2.compressedTypes
                .containsKey(0xB4);

        ByteArrayOutputStream baos = null;
        DeflaterOutputStream dos = null;
        OutputStream ps = null;
        if (compress) {
            baos = new ByteArrayOutputStream();
            // The compressed form sets the high bit of the type, and the zero int reserves the
            // length slot that is patched at the end.
            ByteBuffer2.writeInt(baos, 0x800000B4);
            ByteBuffer2.writeInt(baos, 0);
            // Only the body goes through the deflater; the 8-byte header is already written plain
            // into baos.
            dos = new DeflaterOutputStream(baos);
            ps = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, 0xB4);
            ByteBuffer2.writeInt(baos, 0);
            ps = baos;
        }

        ByteBuffer2.writeString(ps, this.identificationCode);
        ByteBuffer2.writeShort(ps, this.identificationCodeType);
        ByteBuffer2.writeString(ps, this.veriCode);
        // msgId and timestamp go last, matching the 16 bytes parseBody reads at bound.
        ByteBuffer2.writeLong(ps, this.msgId);
        ByteBuffer2.writeLong(ps, this.timestamp);
        if (compress) {
            // finish pushes the remaining deflated bytes into baos; without it, toByteArray would
            // return a cut-off body.
            dos.finish();
            dos.close();
        }
        byte[] data = baos.toByteArray();
        baos.close();
        // Patches offset 4 with the byte count after the header; a 38-byte array gets 30. For a
        // compressed message this is the deflated size.
        ByteBuffer2.writeInt(data, 4, data.length - 8);
        return data;
    }

    @Override
    public int getType() {
        return 0xB4;
    }

    @Override
    public byte[] serialize() throws java.io.IOException {
        return this.encode(false);
    }

    @Override
    public TimeoutListener<EnterpriseConfirmRetrievePasswordResponse> getListener() {
        return this.listener;
    }

    @Override
    public void submit() {
        if (this.listener == null) {
            throw new RuntimeException(
                    "Null listener, should call setListener(Listener<EnterpriseConfirmRetrievePasswordResponse> l) first !");
        }
        // The listener is registered under msgId before the send, so it is already in place when
        // the message leaves.
        MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("EnterpriseConfirmRetrievePasswordRequest<");
        sb.append("identificationCode:");
        sb.append(this.identificationCode);
        sb.append(", identificationCodeType:");
        sb.append(this.identificationCodeType);
        sb.append(", veriCode:");
        sb.append(this.veriCode);
        sb.append(">");
        return sb.toString();
    }
}
