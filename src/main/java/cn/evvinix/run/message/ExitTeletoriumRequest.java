/*
 * Encodes and decodes message type 104, which carries a single live id string, and sends it
 * through SocketConnector without registering any reply listener. The frame has the same layout as
 * the other messages: a type and length header, the string, then msgId and timestamp as the final
 * 16 bytes.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.SocketConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class ExitTeletoriumRequest extends Message2{
 // 104
    protected String liveId;

    public ExitTeletoriumRequest(){
    }

    public ExitTeletoriumRequest(String liveId){
        // Only this constructor draws a new msgId; the empty constructor leaves it for parseBody
        // to fill.
        this.msgId = generateId();
        this.liveId = liveId;
    }

    @Override
    public String toJson() {
        StringBuilder buf = new StringBuilder();
        appendJson(buf);
        return buf.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 in, int bodyLen) throws UnsupportedEncodingException {
        int endPos = in.position + bodyLen - 16;
        // If the body holds only the 16-byte tail, liveId stays null.
        if (in.position < endPos) {
            this.liveId = in.readString();
        }
        in.position = endPos;
        this.msgId = in.readLong();
        this.timestamp = in.readLong();
    }

    public void appendJson(StringBuilder buf) {
        buf.append("{\"ExitTeletoriumRequest\":{");
        // quoteJson supplies the whole value, so no extra quotes are added around liveId here.
        buf.append("\"liveID\":").append(Message2.quoteJson(liveId));
        buf.append("}}");
    }

    public byte[] encode(boolean bypassZip) throws IOException {
        ByteArrayOutputStream baos;
        DeflaterOutputStream dos = null;
        OutputStream os;
        boolean needDeflate = !bypassZip && compressedTypes.containsKey(104);
        if (needDeflate) {            baos = new ByteArrayOutputStream();
            // 0x68 is 104; the top bit tells the reader that the body after the 8-byte header is
            // deflated.
            ByteBuffer2.writeInt(baos, 0x8000_0068);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            os = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, 104);
            ByteBuffer2.writeInt(baos, 0);
            os = baos;
        }

        ByteBuffer2.writeString(os, this.liveId);
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (needDeflate) {
            // finish flushes the deflater's buffered output into baos. Without it, toByteArray
            // would return an incomplete stream.
            dos.finish();
            dos.close();
        }

        byte[] data = baos.toByteArray();
        baos.close();
        // The length leaves out the 8-byte header. When the body is compressed, it counts the
        // deflated bytes rather than the raw fields.
        ByteBuffer2.writeInt(data, 4, data.length - 8);


        return data;
    }

    @Override
    public int getType() {
        return 104;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.encode(false);
    }

    @Override
    public void submit() {
        // No ack listener is registered, so no reply is tracked for this message.
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "ExitTeletoriumRequest<liveID:" + liveId + ">";
    }

}
