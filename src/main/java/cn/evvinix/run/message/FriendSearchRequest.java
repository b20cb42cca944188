/*
 * Message type 32 searches for friends by keyword. It sends a keyword string, a numeric user id
 * and an encrypted user id string, and a FriendSearchResponse comes back to the listener
 * registered in submit. encode and parseBody share one field order (keyWord, userId,
 * encryptedUserId, then msgId and timestamp). Each decoded field is read only while the body still
 * has bytes before its final 16.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class FriendSearchRequest extends Message2{
 // 32
    protected String keyWord;
    protected long userId;
    protected String encryptedUserId;
    protected TimeoutListener<FriendSearchResponse> listener = null;
    public FriendSearchRequest(){
    }

    /**
     * Assigns a new msgId, which submit uses as the key for the ack listener.
     */
    public FriendSearchRequest(String keyWord,long userId,String encryptedUserId){
        this.msgId = generateId();
        this.keyWord = keyWord;
        this.userId = userId;
        this.encryptedUserId = encryptedUserId;
    }

    @Override
    public String toJson() {
        StringBuilder buf = new StringBuilder();
        appendJson(buf);
        return buf.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 in, int bodyLen) throws UnsupportedEncodingException {
        // endPos stops before the 16-byte tail of msgId and timestamp.
        int endPos = in.position + bodyLen - 16;
        if (in.position < endPos) {
            this.keyWord = in.readString();
            if (in.position < endPos) {
                this.userId = in.readLong();
                // encryptedUserId is read only if bytes remain after the long userId; otherwise it
                // stays null.
                if (in.position < endPos) {
                    this.encryptedUserId = in.readString();
                }
            }
        }
        // Setting position directly skips any unread trailing bytes, so the tail is read from the
        // right place.
        in.position = endPos;
        this.msgId = in.readLong();
        this.timestamp = in.readLong();
    }

    public void setListener(TimeoutListener<FriendSearchResponse> l) {
        this.listener = l;
    }

    public void appendJson(StringBuilder buf) {
        buf.append("{\"FriendSearchRequest\":{");
        buf.append("\"keyWord\":").append(Message2.quoteJson(keyWord));
        // The numeric userId is quoted by hand, while the two strings go through quoteJson.
        buf.append(",\"userID\":").append("\"").append(userId).append("\"");
        buf.append(",\"encryptedUserID\":").append(Message2.quoteJson(encryptedUserId));
        buf.append("}}");
    }

    public byte[] encode(boolean bypassZip) throws IOException {
        ByteArrayOutputStream baos;
        DeflaterOutputStream dos = null;
        OutputStream os;
        boolean needDeflate = !bypassZip && compressedTypes.containsKey(32);
        if (needDeflate) {            baos = new ByteArrayOutputStream();
            // 0x20 is 32 with the top bit set, marking the body as deflated.
            ByteBuffer2.writeInt(baos, 0x8000_0020);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            os = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, 32);
            ByteBuffer2.writeInt(baos, 0);
            os = baos;
        }

        // This order must match parseBody, which reads fields purely by position.
        ByteBuffer2.writeString(os, this.keyWord);
        ByteBuffer2.writeLong(os, userId);
        ByteBuffer2.writeString(os, this.encryptedUserId);
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (needDeflate) {
            dos.finish();
            dos.close();
        }

        byte[] data = baos.toByteArray();
        baos.close();
        // The patched length counts the body bytes after the 8-byte header, whether or not they
        // are compressed.
        ByteBuffer2.writeInt(data, 4, data.length - 8);


        return data;
    }

    @Override
    public int getType() {
        return 32;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.encode(false);
    }

    @Override
    public TimeoutListener<FriendSearchResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        // Without a listener, the request is rejected before it is registered or sent.
        if (listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<FriendSearchResponse> l) first !");
        }
        MessageHandler.getInstance().addAckListener(msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        return "FriendSearchRequest<keyWord:" + keyWord + ", userID:" + userId + ", encryptedUserID:" + encryptedUserId + ">";
    }

}
