/*
 * Message type 37 is a request with no fields of its own: its body is only msgId and timestamp,
 * and FriendApplyListResponse is the listener's reply type. submit registers the listener under
 * msgId with MessageHandler before SocketConnector sends the message, and throws if listener is
 * null.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class FriendApplyListRequest extends Message2 {
    // 37
    protected TimeoutListener<FriendApplyListResponse> listener = null;

    public FriendApplyListRequest() {
        // The only constructor draws a msgId, so a decoded instance also gets one until parseBody
        // overwrites it.
        this.msgId = generateId();
    }


    @Override
    public String toJson() {
        StringBuilder buf = new StringBuilder();
        appendJson(buf);
        return buf.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 in, int bodyLen) {
        // The body is expected to be just the 16-byte tail. Setting position to endPos skips
        // anything placed before it.
        int endPos = in.position + bodyLen - 16;

        in.position = endPos;
        this.msgId = in.readLong();
        this.timestamp = in.readLong();
    }


    public void appendJson(StringBuilder buf) {
        buf.append("{\"FriendApplyListRequest\":{");

        // The resulting JSON is an empty object under the class key:
        // {"FriendApplyListRequest":{}}.
        buf.append("}}");
    }


    public byte[] encode(boolean bypassZip) throws IOException {
        ByteArrayOutputStream baos;
        DeflaterOutputStream dos = null;
        OutputStream os;
        boolean needDeflate = !bypassZip && compressedTypes.containsKey(37);
        if (needDeflate) {
            baos = new ByteArrayOutputStream();
            // 0x25 is 37 with the top bit set, used when the body is deflated.
            ByteBuffer2.writeInt(baos, 0x8000_0025);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            os = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, 37);
            ByteBuffer2.writeInt(baos, 0);
            os = baos;
        }


        // Uncompressed, the whole frame is 24 bytes and the patched length is 16.
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (needDeflate) {
            dos.finish();
            dos.close();
        }

        byte[] data = baos.toByteArray();
        baos.close();
        ByteBuffer2.writeInt(data, 4, data.length - 8);


        return data;
    }

    @Override
    public int getType() {
        return 37;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.encode(false);
    }


    @Override
    public TimeoutListener<FriendApplyListResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        // If listener is null, the request is refused before anything is registered or sent.
        if (this.listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<FriendApplyListResponse> l) first !");
        }
        MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "FriendApplyListRequest<>";
    }

}
