/*
 * Sends a verification code together with a GeneralLoginInfo block and expects an
 * InvitationCodeVerifyResponse. The two-argument constructor assigns a new msgId and the payload.
 * A caller must call setListener before submit, which registers the listener with MessageHandler
 * under that msgId and sends the message through SocketConnector. encode writes the login block,
 * the code string and the trailer behind an 8-byte header, and parseBody reads that layout back
 * with each body field optional.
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

public class InvitationCodeVerifyRequest extends Message2 {
    protected GeneralLoginInfo generalInfo;
    protected String veriCode;
    protected TimeoutListener<InvitationCodeVerifyResponse> listener = null;

    /**
     * This form does not call generateId. On such an instance, msgId is set here only when
     * parseBody reads the trailer.
     */
    public InvitationCodeVerifyRequest() {
    }

    public InvitationCodeVerifyRequest(GeneralLoginInfo generalInfo, String veriCode) {
        super.msgId = super.generateId();
        this.generalInfo = generalInfo;
        this.veriCode = veriCode;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 buf, int bodyLen) throws UnsupportedEncodingException {
        int endPos = buf.position + bodyLen;
        // A body that holds only the 16-byte trailer leaves both generalInfo and veriCode null.
        if (buf.position < endPos - 16) {
            // GeneralLoginInfo.read advances the buffer past its own bytes. The position it leaves
            // decides whether veriCode is read.
            this.generalInfo = GeneralLoginInfo.read(buf);
            if (buf.position < endPos - 16) {
                this.veriCode = buf.readString();
            }
        }
        buf.position = endPos - 16;
        this.msgId = buf.readLong();
        this.timestamp = buf.readLong();
    }

    public void setListener(TimeoutListener<InvitationCodeVerifyResponse> l) {
        this.listener = l;
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"").append("InvitationCodeVerifyRequest").append("\":{");
        sb.append("\"generalInfo\":");
        // A missing login block is rendered as an empty object, so the JSON keeps the generalInfo
        // key.
        if (this.generalInfo == null) {
            sb.append("{}");
        } else {
            this.generalInfo.appendJson(sb);
        }
        sb.append(",");
        sb.append("\"veriCode\":").append(quoteJson(this.veriCode));
        sb.append("}}");
    }

    public byte[] encode(boolean noCompress) throws IOException {
        boolean compress = false;
        if (!noCompress && compressedTypes.containsKey(getType())) {
            compress = true;
        }
        ByteArrayOutputStream baos = null;
        DeflaterOutputStream dos = null;
        OutputStream os = null;
        if (compress) {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, getType() | 0x80000000);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            os = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, getType());
            ByteBuffer2.writeInt(baos, 0);
            os = baos;
        }
        // A null block is written as an int 0 in its slot, so veriCode still follows right after
        // it.
        if (this.generalInfo == null) {
            ByteBuffer2.writeInt(os, 0);
        } else {
            this.generalInfo.writeTo(os);
        }
        ByteBuffer2.writeString(os, this.veriCode);
        ByteBuffer2.writeLong(os, this.msgId);
        ByteBuffer2.writeLong(os, this.timestamp);
        if (compress) {
            dos.finish();
            dos.close();
        }
        byte[] result = baos.toByteArray();
        baos.close();
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 0x00000049;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.encode(false);
    }

    @Override
    public TimeoutListener<InvitationCodeVerifyResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        // Fails before anything is sent when no listener has been set.
        if (listener == null) {
            throw new RuntimeException(
                    "Null listener, should call setListener(Listener<InvitationCodeVerifyResponse> l) first !");
        }
        // The listener is registered before the message goes out, so an early reply is still
        // matched by msgId.
        MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "InvitationCodeVerifyRequest<generalInfo:" + generalInfo + ", veriCode:" + veriCode + ">";
    }
}
