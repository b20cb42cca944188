/*
 * Asks for a list with no body parameters, so the message is only the 8-byte header plus the msgId
 * and timestamp trailer. The constructor assigns a new msgId, and setListener stores the
 * TimeoutListener for the JoinTrainProgramListResponse. submit registers that listener under msgId
 * before handing the message to SocketConnector. encode produces the bytes for serialize, and
 * parseBody reads only the trailer.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class JoinTrainProgramListRequest extends Message2 {
    protected TimeoutListener<JoinTrainProgramListResponse> listener = null;

    public JoinTrainProgramListRequest() {
        // submit keys the reply listener on this generated id.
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
        int endPos = buf.position + bodyLen;
        // Only the trailer is meaningful here, so the reader seeks straight to 16 bytes before the
        // body's end.
        int posToMsgId = endPos - 16;
        buf.position = posToMsgId;
        this.msgId = buf.readLong();
        this.timestamp = buf.readLong();
    }

    public void setListener(TimeoutListener<JoinTrainProgramListResponse> l) {
        this.listener = l;
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"").append("JoinTrainProgramListRequest").append("\":{");
        sb.append("}}");
    }

    public byte[] encode(boolean noCompress) throws IOException {
        boolean compress = false;
        // The body is deflated only if noCompress is false and this type is a key in
        // compressedTypes.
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
        ByteBuffer2.writeLong(os, this.msgId);
        ByteBuffer2.writeLong(os, this.timestamp);
        if (compress) {
            // close also closes baos, but closing a ByteArrayOutputStream has no effect, so
            // toByteArray still works afterwards.
            dos.finish();
            dos.close();
        }
        byte[] result = baos.toByteArray();
        baos.close();
        // Uncompressed, this message is 24 bytes and 16 is patched in at offset 4. When deflated,
        // the value is the compressed size instead.
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 0x00000083;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.encode(false);
    }

    @Override
    public TimeoutListener<JoinTrainProgramListResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        // submit cannot register a reply handler without a listener, so it throws instead of
        // sending.
        if (listener == null) {
            throw new RuntimeException(
                    "Null listener, should call setListener(Listener<JoinTrainProgramListResponse> l) first !");
        }
        // Registering first means a reply arriving right after sendMsg still finds its listener.
        MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "JoinTrainProgramListRequest<>";
    }
}
