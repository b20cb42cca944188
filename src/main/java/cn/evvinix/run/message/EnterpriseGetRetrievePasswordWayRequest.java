/*
 * Builds, encodes and decodes the message of type 0xB2, which carries a credentials code and its
 * type as a short, and sends it with a listener for the reply. The frame is an 8-byte header of
 * type and body length, then the two fields, then the msgId and timestamp longs. encode and
 * parseBody walk this layout in the same order. Callers use the two-argument constructor, then
 * setListener, then submit. submit registers the listener under msgId before handing the message
 * to SocketConnector.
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

public class EnterpriseGetRetrievePasswordWayRequest extends Message2 {

    /**
     * Stays null until setListener runs; submit throws if it is still null.
     */
    protected TimeoutListener<EnterpriseGetRetrievePasswordWayResponse> listener = null;

    protected String credentialsCode;
    protected short credentialsType;

    /**
     * Leaves msgId and timestamp at 0, to be filled later by parseBody.
     */
    public EnterpriseGetRetrievePasswordWayRequest() {
    }

    /**
     * Assigns a new msgId from Message2, which becomes the key submit uses when it registers the
     * listener.
     */
    public EnterpriseGetRetrievePasswordWayRequest(String credentialsCode, short credentialsType) {
        this.msgId = super.generateId();
        this.credentialsCode = credentialsCode;
        this.credentialsType = credentialsType;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        this.appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 ps, int len) throws UnsupportedEncodingException {
        // Reserves the final 16 bytes for msgId and timestamp; position 50 with len 28 gives bound
        // 62.
        int bound = ps.position + len - 16;
        // A field is read only while it falls before bound, so a body without it keeps the default
        // value.
        if (ps.position < bound) this.credentialsCode = ps.readString();
        if (ps.position < bound) this.credentialsType = ps.readShort();
        // Moves to bound even if fields remain unread, so the trailing longs are read at their
        // fixed offset.
        ps.position = bound;
        this.msgId = ps.readLong();
        this.timestamp = ps.readLong();
    }

    public void setListener(TimeoutListener<EnterpriseGetRetrievePasswordWayResponse> listener) {
        this.listener = listener;
    }

    /**
     * Emits the fields inside an object named after the class; the two braces close the inner and
     * outer objects.
     */
    public void appendJson(StringBuilder fb) {
        fb.append("{\"EnterpriseGetRetrievePasswordWayRequest\":{");
        fb.append("\"credentialsCode\":");
        fb.append(Message2.quoteJson(this.credentialsCode));
        fb.append(",\"credentialsType\":");
        fb.append(this.credentialsType);
        {
            fb.append('}');
        }
        {
            fb.append('}');
        }
    }

    public byte[] encode(boolean compress) throws IOException {
        // serialize passes false, so the body is deflated only when compressedTypes holds 0xB2.
        compress = (!compress) && Message2.compressedTypes
                .containsKey(0xB2);

        ByteArrayOutputStream baos = null;
        DeflaterOutputStream dos = null;
        OutputStream ps = null;
        if (compress) {
            baos = new ByteArrayOutputStream();
            // Sets the high bit of the type to mark compression and writes a zero placeholder for
            // the length.
            ByteBuffer2.writeInt(baos, 0x800000B2);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            ps = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, 0xB2);
            ByteBuffer2.writeInt(baos, 0);
            ps = baos;
        }

        // The field order here must match parseBody, because the receiver reads fields by position
        // only.
        ByteBuffer2.writeString(ps, this.credentialsCode);
        ByteBuffer2.writeShort(ps, this.credentialsType);
        ByteBuffer2.writeLong(ps, this.msgId);
        ByteBuffer2.writeLong(ps, this.timestamp);
        if (compress) {
            // finish must run before toByteArray so that baos holds the complete deflated stream.
            dos.finish();
            dos.close();
        }
        byte[] data = baos.toByteArray();
        baos.close();
        // Writes the number of bytes following the header into offset 4; a 30-byte frame gets 22.
        ByteBuffer2.writeInt(data, 4, data.length - 8);
        return data;
    }

    @Override
    public int getType() {
        return 0xB2;
    }

    @Override
    public byte[] serialize() throws java.io.IOException {
        return this.encode(false);
    }

    @Override
    public TimeoutListener<EnterpriseGetRetrievePasswordWayResponse> getListener() {
        return this.listener;
    }

    @Override
    public void submit() {
        if (this.listener == null) {
            throw new RuntimeException(
                    "Null listener, should call setListener(Listener<EnterpriseGetRetrievePasswordWayResponse> l) first !");
        }
        // The ack listener is registered before sendMsg, so it is ready under this msgId once the
        // message is out.
        MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("EnterpriseGetRetrievePasswordWayRequest<");
        sb.append("credentialsCode:");
        sb.append(this.credentialsCode);
        sb.append(", credentialsType:");
        sb.append(this.credentialsType);
        sb.append(">");
        return sb.toString();
    }
}
