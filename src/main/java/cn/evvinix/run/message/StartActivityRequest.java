/*
 * Builds, encodes and decodes the type-50 request that carries a live id, an image URL, post text
 * and two flags. encode writes a type int and a placeholder length, then liveId, imgUrl,
 * postContent, receiveCheers, ended, msgId and timestamp, deflating that body when compression is
 * enabled for type 50, and finally patches the length. parseBody reads the same order, stopping
 * each field at the 16-byte trailer. submit throws without a listener; otherwise it registers the
 * listener under msgId with MessageHandler and then sends through SocketConnector.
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

public class StartActivityRequest extends Message2 {
    protected TimeoutListener<StartActivityResponse> listener = null;
    protected String liveId;
    protected String imgUrl;
    protected String postContent;
    protected boolean receiveCheers;
    protected boolean ended;

    public StartActivityRequest() {
    }

    /**
     * Draws a fresh msgId; the empty constructor leaves it to parseBody.
     */
    public StartActivityRequest(String liveId, String imgUrl, String postContent, boolean receiveCheers, boolean ended) {
        this.msgId = super.generateId();
        this.liveId = liveId;
        this.imgUrl = imgUrl;
        this.postContent = postContent;
        this.receiveCheers = receiveCheers;
        this.ended = ended;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 is, int bodyLen) throws UnsupportedEncodingException {
        // 末尾16字节为msgId和timestamp
        int bodyEnd = is.position + bodyLen - 16;
        // Fields are taken in order while bytes remain before the trailer. For example, if the
        // body holds only liveId and imgUrl, postContent and both flags keep their current values.
        if (is.position < bodyEnd) {
            liveId = is.readString();
        }
        if (is.position < bodyEnd) {
            imgUrl = is.readString();
        }
        if (is.position < bodyEnd) {
            postContent = is.readString();
        }
        if (is.position < bodyEnd) {
            receiveCheers = is.readBoolean();
        }
        if (is.position < bodyEnd) {
            ended = is.readBoolean();
        }
        // Moving to bodyEnd skips any unknown fields, so msgId and timestamp are always read from
        // the final 16 bytes.
        is.position = bodyEnd;
        msgId = is.readLong();
        timestamp = is.readLong();
    }

    public void setListener(TimeoutListener<StartActivityResponse> l) {
        this.listener = l;
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"StartActivityRequest\":{");
        // The three strings pass through quoteJson, and the two flags are written as bare JSON
        // booleans.
        sb.append("\"liveID\":").append(quoteJson(liveId));
        sb.append(",\"imgURL\":").append(quoteJson(imgUrl));
        sb.append(",\"postContent\":").append(quoteJson(postContent));
        sb.append(",\"receiveCheers\":").append(receiveCheers);
        sb.append(",\"ended\":").append(ended);
        sb.append("}}");
    }

    public byte[] encode(boolean print) throws IOException {
        // print true always produces the uncompressed form, whatever compressedTypes holds.
        boolean compress = false == print && compressedTypes.containsKey(50);
        OutputStream os = null;
        ByteArrayOutputStream bos = null;
        DeflaterOutputStream dos = null;
        if (compress) {
            bos = new ByteArrayOutputStream();
            // 类型最高位置1表示消息体已压缩
            ByteBuffer2.writeInt(bos, -2147483598);
            // The preceding constant equals Integer.MIN_VALUE + 50, which is type 50 with bit 31
            // set. This zero holds the length slot.
            ByteBuffer2.writeInt(bos, 0);
            dos = new DeflaterOutputStream(bos);
            os = dos;
        } else {
            bos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bos, 50);
            ByteBuffer2.writeInt(bos, 0);
            os = bos;
        }

        // The three strings come before the two booleans. parseBody depends on this exact
        // sequence.
        ByteBuffer2.writeString(os, liveId);
        ByteBuffer2.writeString(os, imgUrl);
        ByteBuffer2.writeString(os, postContent);
        ByteBuffer2.writeBoolean(os, receiveCheers);
        ByteBuffer2.writeBoolean(os, ended);
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (compress) {
            // finish writes the deflater's remaining output into bos, so the packet contains a
            // complete compressed stream.
            dos.finish();
            dos.close();
        }

        byte[] packet = bos.toByteArray();
        bos.close();
        // The length at offset 4 counts only the bytes after the header ints, whether or not they
        // are compressed.
        ByteBuffer2.writeInt(packet, 4, packet.length - 8);
        return packet;
    }

    @Override
    public int getType() {
        return 50;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public TimeoutListener<StartActivityResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        if (null == listener) {
            throw new RuntimeException("Null listener, should call setListener(Listener<StartActivityResponse> l) first !");
        }
        // The listener is tied to this msgId and added before sendMsg, so it is registered before
        // the message is handed to the connector.
        MessageHandler.getInstance().addAckListener(this.msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "StartActivityRequest<liveID:" + liveId + ", imgURL:" + imgUrl + ", postContent:" + postContent + ", receiveCheers:" + receiveCheers + ", ended:" + ended + ">";
    }
}
