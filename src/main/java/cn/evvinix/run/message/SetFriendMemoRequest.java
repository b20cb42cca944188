/*
 * Builds, encodes and decodes the type-40 request that sets a friend's memo together with two
 * timeline flags. The wire body holds friendId, memo, ignoreHisTimeLine, blockHimFromTimeLine,
 * msgId and timestamp in that order, and encode and parseBody must keep that order in step. encode
 * puts a type int and a patched length int in front of the body and deflates the body when type 40
 * is a key of compressedTypes and print is false. submit throws unless setListener was called,
 * then registers the listener under msgId with MessageHandler before sending through
 * SocketConnector.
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

public class SetFriendMemoRequest extends Message2 {
    protected TimeoutListener<SetFriendMemoResponse> listener = null;
    protected long friendId;
    protected String memo;
    protected boolean ignoreHisTimeLine;
    protected boolean blockHimFromTimeLine;

    public SetFriendMemoRequest() {
    }

    /**
     * Assigns a new msgId from generateId. Instances built with the empty constructor get their
     * msgId from parseBody instead.
     */
    public SetFriendMemoRequest(long friendId, String memo, boolean ignoreHisTimeLine, boolean blockHimFromTimeLine) {
        this.msgId = super.generateId();
        this.friendId = friendId;
        this.memo = memo;
        this.ignoreHisTimeLine = ignoreHisTimeLine;
        this.blockHimFromTimeLine = blockHimFromTimeLine;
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
        // Each field is read only if the cursor has not reached the trailer, so a body that stops
        // early leaves the remaining fields unchanged. For example, if the body ends after
        // friendId and memo, both flags keep whatever values they already had.
        if (is.position < bodyEnd) {
            friendId = is.readLong();
        }
        if (is.position < bodyEnd) {
            memo = is.readString();
        }
        if (is.position < bodyEnd) {
            ignoreHisTimeLine = is.readBoolean();
        }
        if (is.position < bodyEnd) {
            blockHimFromTimeLine = is.readBoolean();
        }
        // Skips any unread bytes up to bodyEnd, so the trailer is read from its fixed place 16
        // bytes before the end of the body.
        is.position = bodyEnd;
        msgId = is.readLong();
        timestamp = is.readLong();
    }

    public void setListener(TimeoutListener<SetFriendMemoResponse> l) {
        this.listener = l;
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"SetFriendMemoRequest\":{");
        sb.append("\"friendID\":").append("\"").append(friendId).append("\"");
        // memo goes through quoteJson, while friendId is written as a quoted decimal string rather
        // than a bare number.
        sb.append(",\"memo\":").append(quoteJson(memo));
        sb.append(",\"igoreHisTimeLine\":").append(ignoreHisTimeLine);
        sb.append(",\"blockHimFromTimeLine\":").append(blockHimFromTimeLine);
        sb.append("}}");
    }

    public byte[] encode(boolean print) throws IOException {
        // print true forces an uncompressed packet, whatever compressedTypes holds.
        boolean compress = false == print && compressedTypes.containsKey(40);
        OutputStream os = null;
        ByteArrayOutputStream bos = null;
        DeflaterOutputStream dos = null;
        if (compress) {
            bos = new ByteArrayOutputStream();
            // 类型最高位置1表示消息体已压缩
            ByteBuffer2.writeInt(bos, -2147483608);
            // The value written just before equals Integer.MIN_VALUE + 40, which is type 40 with
            // the top bit set. This zero reserves the length slot.
            ByteBuffer2.writeInt(bos, 0);
            dos = new DeflaterOutputStream(bos);
            os = dos;
        } else {
            bos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bos, 40);
            ByteBuffer2.writeInt(bos, 0);
            os = bos;
        }

        ByteBuffer2.writeLong(os, friendId);
        // memo is written with writeString and read back with readString in parseBody. Changing
        // the write order here without changing parseBody would shift every later field.
        ByteBuffer2.writeString(os, memo);
        ByteBuffer2.writeBoolean(os, ignoreHisTimeLine);
        ByteBuffer2.writeBoolean(os, blockHimFromTimeLine);
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (compress) {
            // finish completes the deflate stream inside bos before its bytes are taken.
            dos.finish();
            dos.close();
        }

        byte[] packet = bos.toByteArray();
        bos.close();
        // Patches offset 4 with the size of everything after the two header ints.
        ByteBuffer2.writeInt(packet, 4, packet.length - 8);
        return packet;
    }

    @Override
    public int getType() {
        return 40;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public TimeoutListener<SetFriendMemoResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        if (null == listener) {
            throw new RuntimeException("Null listener, should call setListener(Listener<SetFriendMemoResponse> l) first !");
        }
        // Registration under msgId comes before sendMsg, so the listener is already registered by
        // the time the message is handed over.
        MessageHandler.getInstance().addAckListener(this.msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "SetFriendMemoRequest<friendID:" + friendId + ", memo:" + memo + ", igoreHisTimeLine:" + ignoreHisTimeLine + ", blockHimFromTimeLine:" + blockHimFromTimeLine + ">";
    }
}
