/*
 * Builds and sends the type-55 request carrying a liveID and an emotionTS, and decodes it back
 * from the wire. A caller creates it with both values, sets a TimeoutListener, then calls submit.
 * submit registers the listener under this msgId with MessageHandler and then hands the message to
 * SocketConnector. encode and parseBody use the shared layout: an 8-byte header, the fields, then
 * the 16-byte msgId and timestamp trailer.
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

public class LiveEmotionsForRunnerRequest extends Message2 {
    protected String liveID;
    protected long emotionTS;
    /**
     * Null until setListener is called; submit refuses to send without it.
     */
    protected TimeoutListener<LiveEmotionsForRunnerResponse> listener = null;

    /**
     * The no-argument form leaves msgId unset; parseBody fills it from the wire.
     */
    public LiveEmotionsForRunnerRequest() {
    }

    public LiveEmotionsForRunnerRequest(String liveID, long emotionTS) {
        // Only this constructor draws a fresh msgId, which submit uses as the key for the reply
        // listener.
        this.msgId = super.generateId();
        this.liveID = liveID;
        this.emotionTS = emotionTS;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 ps, int bodyLength) throws UnsupportedEncodingException {
        // the last 16 bytes of the body hold msgId and timestamp
        int end = ps.position + bodyLength - 16;
        // A short body leaves liveID null and emotionTS 0.
        if (ps.position < end) {
            this.liveID = ps.readString();
        }
        if (ps.position < end) {
            this.emotionTS = ps.readLong();
        }
        ps.position = end;
        this.msgId = ps.readLong();
        this.timestamp = ps.readLong();
    }

    public void setListener(TimeoutListener<LiveEmotionsForRunnerResponse> l) {
        this.listener = l;
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"LiveEmotionsForRunnerRequest\":{");
        sb.append("\"liveID\":").append(Message2.quoteJson(this.liveID));
        // emotionTS is quoted, so it appears as a JSON string.
        sb.append(",\"emotionTS\":").append("\"").append(this.emotionTS).append("\"");
        sb.append("}}");
    }

    public byte[] encode(boolean asDirectMessage) throws IOException {
        DeflaterOutputStream dos = null;
        boolean useCompress;
        if (!asDirectMessage && compressedTypes.containsKey(55)) {
            useCompress = true;
        } else {
            useCompress = false;
        }
        ByteArrayOutputStream bao;
        OutputStream lo;
        if (useCompress) {
            bao = new ByteArrayOutputStream();
            // the high bit of the type marks a compressed body
            ByteBuffer2.writeInt(bao,-2147483593);
            ByteBuffer2.writeInt(bao, 0);
            lo = dos = new DeflaterOutputStream(bao);
        } else {
            bao = new ByteArrayOutputStream();
            lo = bao;
            ByteBuffer2.writeInt(lo,55);
            ByteBuffer2.writeInt(lo, 0);
        }

        ByteBuffer2.writeString(lo, this.liveID);
        ByteBuffer2.writeLong(lo, this.emotionTS);
        ByteBuffer2.writeLong(lo, this.msgId);
        ByteBuffer2.writeLong(lo, this.timestamp);
        if (useCompress) {
            dos.finish();
            dos.close();
        }

        byte[] buff = bao.toByteArray();
        bao.close();
        // fill in the length placeholder
        ByteBuffer2.writeInt(buff, 4, buff.length - 8);
        return buff;
    }

    @Override
    public int getType() {
        return 55;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public TimeoutListener<LiveEmotionsForRunnerResponse> getListener() {
        return this.listener;
    }

    @Override
    public void submit() {
        // The check runs before anything is registered or sent, so a missing listener sends
        // nothing.
        if (this.listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<LiveEmotionsForRunnerResponse> l) first !");
        }
        // The listener is registered before sending, so it is already in place if the reply
        // arrives quickly.
        MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "LiveEmotionsForRunnerRequest<liveID:" + this.liveID + ", emotionTS:" + this.emotionTS + ">";
    }

}
