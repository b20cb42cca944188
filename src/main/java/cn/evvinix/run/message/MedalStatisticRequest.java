/*
 * Asks for medal statistics for one user, identified by userId; the reply is read as
 * MedalStatisticResponse. The usual flow is to construct with a userId, call setListener and then
 * submit, which registers the listener under msgId and hands the message to the socket connector.
 * encode and parseBody share one body layout: userId, msgId, timestamp, three longs behind the
 * type and length header. The body is deflated when the type is in compressedTypes.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

/**
 * @Class MedalStatisticRequest
 * @Description 用户勳章统计请求
 */
public class MedalStatisticRequest extends Message2{

    /**
     * Must be set before submit, which throws otherwise; the ack listener is registered under this
     * request's msgId.
     */
    protected TimeoutListener<MedalStatisticResponse> listener = null;
    protected long userId;

    /**
     * Leaves msgId unset; a message built this way gets its fields from parseBody.
     */
    public MedalStatisticRequest(){}

    public  MedalStatisticRequest(long userId)
    {
        // Gives the request the id under which submit registers its listener.
        msgId = super.generateId();
        this.userId = userId;
    }

    /**
     * Javascript Object Notation String
     */
    @Override
    public String toJson()
    {
        StringBuilder json  = new StringBuilder();
        appendJson(json);
        return json.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 buf, int bodyLen) {

        // The final 16 bytes hold msgId and timestamp, so userId is read only when the body is
        // longer than that.
        int ret = buf.position + bodyLen;
        ret -= 16;

        if(buf.position < ret){
            userId = buf.readLong();
        }
        // Extra payload beyond userId is skipped here, and a 16-byte body leaves userId unchanged.
        buf.position = ret;

        msgId = buf.readLong();
        timestamp = buf.readLong();
    }

    public void setListener(TimeoutListener<MedalStatisticResponse> listener){
        this.listener = listener;
    }

    public void appendJson (StringBuilder json) {

        json.append("{\"MedalStatisticRequest\":{")

                .append("\"userID\":").append("\"").append(this.userId).append("\"")

                .append("}}");

    }

    /**
     * 编码消息
     * @param ignoreCompress true:忽略压缩
     */
    public byte[] encode(boolean ignoreCompress) throws IOException	{

        boolean serverCompress = false;

        // ignoreCompress true always gives the plain form; false compresses only types found in
        // compressedTypes.
        if(!ignoreCompress && compressedTypes.containsKey(this.getType()))
            serverCompress = true;

        ByteArrayOutputStream bodyBuffer = null;
        OutputStream bufStream = null;
        DeflaterOutputStream compressStream = null;

        if(serverCompress){
            bodyBuffer = new ByteArrayOutputStream();
            // write flag header
            ByteBuffer2.writeInt(bodyBuffer, this.getType() | 0x80000000);
            // write body length placeholder
            ByteBuffer2.writeInt(bodyBuffer, 0);

            // The type, with its high bit set, and the zero length were written before this
            // wrapper, so the header stays readable while the body is deflated.
            compressStream = new DeflaterOutputStream(bodyBuffer);
            bufStream = compressStream;
        } else {
            bodyBuffer = new ByteArrayOutputStream();
            // write msgType
            ByteBuffer2.writeInt(bodyBuffer, this.getType());
            // write body length placeholder
            ByteBuffer2.writeInt(bodyBuffer, 0);
            bufStream = bodyBuffer;
        }
        // write body
        ByteBuffer2.writeLong(bufStream, this.userId);
        // Body order must match parseBody: userId, then msgId, then timestamp.
        ByteBuffer2.writeLong(bufStream, this.msgId);
        ByteBuffer2.writeLong(bufStream, this.timestamp);

        if(serverCompress){
            compressStream.finish();
            compressStream.close();
        }

        // Uncompressed this is 32 bytes, and the length patched in at offset 4 is 32 - 8 = 24.
        byte[] bytes = bodyBuffer.toByteArray();
        bodyBuffer.close();

        // write body length in header
        ByteBuffer2.writeInt(bytes, 4, bytes.length - 8);

        return bytes;
    }

    @Override
    public int getType() {
        return 0x9e;
    }

    /**
     * Transform message to byte array
     */
    @Override
    public byte[] serialize() throws IOException	{
        return this.encode(false);
    }

    @Override
    public TimeoutListener<MedalStatisticResponse> getListener() {
        return this.listener ;
    }

    @Override
    public void submit() {
        // Order matters: the listener is registered by msgId before the message leaves, so a reply
        // with that id finds it.
        if(this.listener == null)
            throw new RuntimeException("Null listener, should call setListener(Listener<MedalStatisticResponse> l) first !");
        // register ack listener
        MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
        // send message
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString()
    {
        return "MedalStatisticRequest<userID:" + this.userId + ">";
    }

}
