/*
 * Builds a request that has no payload of its own: its body is only the msgId and timestamp
 * trailer that these messages end with. A caller sets a TimeoutListener and then calls submit.
 * submit registers that listener with MessageHandler under this msgId and hands the message to
 * SocketConnector. serialize produces the wire bytes through encode, and parseBody reads the same
 * layout back from a ByteBuffer2.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class GetNotifyMessagedRequest extends Message2 {
    protected TimeoutListener<GetNotifyMessagedResponse> listener = null;

    public GetNotifyMessagedRequest() {
        // Each new request gets a fresh id from generateId. submit keys the reply listener on this
        // id.
        super.msgId = super.generateId();
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 buf, int bodyLen) {
        // The body ends with two 8-byte longs, so the reader jumps to 16 bytes before the end and
        // skips anything before them. For example, a 40-byte body starting at position 8 gives
        // endPos 48, msgId read at 32 and timestamp at 40.
        int endPos = buf.position + bodyLen;
        int posToMsgId = endPos - 16;
        buf.position = posToMsgId;
        this.msgId = buf.readLong();
        this.timestamp = buf.readLong();
    }

    public void setListener(TimeoutListener<GetNotifyMessagedResponse> l) {
        this.listener = l;
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"").append("GetNotifyMessagedRequest").append("\":{");
        sb.append("}}");
    }

    public byte[] encode(boolean noCompress) throws IOException {
        boolean compress = false;
        // The body is deflated only when the caller allows it and this type is listed as a key in
        // compressedTypes.
        if (!noCompress && compressedTypes.containsKey(getType())) {
            compress = true;
        }
        ByteArrayOutputStream baos = null;
        DeflaterOutputStream dos = null;
        OutputStream os = null;
        if (compress) {
            baos = new ByteArrayOutputStream();
            // The header stays uncompressed. It holds the type with its high bit set to flag a
            // deflated body, then a zero placeholder for the length that is patched at the end.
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
        ByteBuffer2.writeLong(os, this.msgId);
        ByteBuffer2.writeLong(os, this.timestamp);
        if (compress) {
            // finish flushes the deflater's buffered output into baos. Without it, toByteArray
            // would miss the compressed tail.
            dos.finish();
            dos.close();
        }
        byte[] result = baos.toByteArray();
        baos.close();
        // The length word counts everything after the 8-byte header. Uncompressed, this message is
        // 8 + 16 = 24 bytes and 16 is written at offset 4.
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 0x000000b6;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.encode(false);
    }

    @Override
    public TimeoutListener<GetNotifyMessagedResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        if (listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<GetNotifyMessagedResponse> l) first !");
        }
        // The listener is registered before sending, so a reply that arrives quickly still finds
        // it.
        MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "GetNotifyMessagedRequest<>";
    }
}
