/*
 * Builds and parses the type 5 message that carries a login ID together with a GeneralLoginInfo
 * block. The argument constructor gives it a new msgId. Callers must call setListener before
 * submit, which registers that listener under msgId with the message handler and then passes the
 * message to the socket connector. On the wire the body is the login ID string, the info block (or
 * a zero length when it is null), then msgId and timestamp.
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

public class VeriCodeMessage extends Message2 {

    /**
     * Typed for VeriCodeResponseMessage; submit throws a RuntimeException while this is null.
     */
    protected TimeoutListener<VeriCodeResponseMessage> listener = null;

    protected String loginID;
    protected GeneralLoginInfo generalInfo;

    public VeriCodeMessage() {
    }

    public VeriCodeMessage(String loginID, GeneralLoginInfo generalInfo) {
        msgId = generateId();
        this.loginID = loginID;
        this.generalInfo = generalInfo;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 bb, int packetLength) throws UnsupportedEncodingException {
        // Because the checks are nested, generalInfo is read only after loginID was present and
        // bytes still remain before the trailing 16 bytes of msgId and timestamp.
        int endPos = bb.position + packetLength - 16;
        if (bb.position < endPos) {
            loginID = bb.readString();
            if (bb.position < endPos) {
                generalInfo = GeneralLoginInfo.read(bb);
            }
        }
        bb.position = endPos;
        msgId = bb.readLong();
        timestamp = bb.readLong();
    }

    public void setListener(TimeoutListener<VeriCodeResponseMessage> l) {
        listener = l;
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{").
                append("\"VeriCodeMessage\":").
                append("{").
                append("\"loginID\":").append(Message2.quoteJson(loginID)).
                append(",\"generalInfo\":");
        // A null info block is shown as an empty object rather than JSON null.
        if (generalInfo == null) {
            sb.append("{}");
        } else {
            generalInfo.appendJson(sb);
        }
        sb.append("}").
                append("}");
    }

    public byte[] encode(boolean rawData) throws IOException {

        // With compression the type word is Integer.MIN_VALUE + 5 = -2147483643, and without it
        // the plain 5.
        boolean forEncryption = !rawData && compressedTypes.containsKey(5);

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // the high bit of the type marks a compressed body
        ByteBuffer2.writeInt(bo, forEncryption ? -2147483643 : 5);
        ByteBuffer2.writeInt(bo, 0);
        OutputStream os = bo;

        DeflaterOutputStream dos = null;
        if (forEncryption) {
            dos = new DeflaterOutputStream(bo);
            os = dos;
        }

        ByteBuffer2.writeString(os, loginID);
        // A zero int marks an absent info block in place of its length-prefixed record.
        if (generalInfo == null) {
            ByteBuffer2.writeInt(os, 0);
        } else {
            generalInfo.writeTo(os);
        }
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (forEncryption) {
            dos.finish();
            dos.close();
        }
        byte[] result = bo.toByteArray();
        bo.close();
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public TimeoutListener<VeriCodeResponseMessage> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        if (listener == null) {
            throw new RuntimeException(
                    "Null listener, should call setListener(Listener<VeriCodeResponseMessage> l) first !");
        }
        // The listener is registered before the send, so a reply that arrives at once can still be
        // matched by msgId.
        MessageHandler.getInstance().addAckListener(msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "VeriCodeMessage<loginID:" + loginID + ", generalInfo:" + generalInfo + ">";
    }
}
