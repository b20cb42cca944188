/*
 * Requests the current user's medal list. The request carries one long, medalTs, and its reply is
 * read as MedalListResponse. Callers build it with the medalTs constructor, set a listener, and
 * then call submit, which registers the listener under msgId and hands the message to the socket
 * connector. encode writes a type and length header and then the body, which is deflated when the
 * type is listed in compressedTypes. parseBody reads the same body back.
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
 * @Class MedalListRequest
 * @Description 用戶勳章列表
 */
public class MedalListRequest extends Message2{

    /**
     * Receives the MedalListResponse matched to this request's msgId; submit refuses to send while
     * it is null.
     */
    protected TimeoutListener<MedalListResponse> listener = null;
    protected long medalTs;

    /**
     * Leaves msgId unassigned; parseBody fills it from the last bytes of the body.
     */
    public MedalListRequest(){}

    public  MedalListRequest(long medalTs)
    {
        // The generated id is what the ack listener is keyed by in submit, so it must be set
        // before submit is called.
        msgId = super.generateId();
        this.medalTs = medalTs;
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

        // The body always ends with msgId and timestamp, two longs or 16 bytes, so ret marks where
        // the payload fields stop; for bodyLen 24, ret = position + 8, which leaves room for
        // medalTs.
        int ret = buf.position + bodyLen;
        ret -= 16;

        if(buf.position < ret){
            medalTs = buf.readLong();
        }
        // With bodyLen 16 there is no payload, so medalTs keeps its current value and this jump
        // does nothing; any extra payload beyond medalTs is skipped here.
        buf.position = ret;

        msgId = buf.readLong();
        timestamp = buf.readLong();
    }

    public void setListener(TimeoutListener<MedalListResponse> listener){
        this.listener = listener;
    }

    public void appendJson (StringBuilder json) {

        json.append("{\"MedalListRequest\":{")

                .append("\"medalTS\":").append("\"").append(this.medalTs).append("\"")

                .append("}}");

    }

    /**
     * 编码消息
     * @param ignoreCompress true:忽略压缩
     */
    public byte[] encode(boolean ignoreCompress) throws IOException	{

        boolean serverCompress = false;

        // Compression applies only to types registered in compressedTypes, and passing true forces
        // the plain form even for those types.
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

            // The 8 header bytes were written straight to bodyBuffer before this wrapper was
            // created, so only the body is deflated and a reader can still see the type and length
            // in clear.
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
        ByteBuffer2.writeLong(bufStream, this.medalTs);
        ByteBuffer2.writeLong(bufStream, this.msgId);
        ByteBuffer2.writeLong(bufStream, this.timestamp);

        if(serverCompress){
            // finish() writes the rest of the deflate stream into bodyBuffer; without it the bytes
            // taken below would be cut short. close() also closes bodyBuffer, but closing a
            // ByteArrayOutputStream has no effect, so toByteArray still works.
            compressStream.finish();
            compressStream.close();
        }

        // The placeholder at offset 4 is then overwritten with everything after the header;
        // uncompressed this is 32 bytes in total and a stored length of 24.
        byte[] bytes = bodyBuffer.toByteArray();
        bodyBuffer.close();

        // write body length in header
        ByteBuffer2.writeInt(bytes, 4, bytes.length - 8);

        return bytes;
    }

    @Override
    public int getType() {
        return 0x8a;
    }

    /**
     * Transform message to byte array
     */
    @Override
    public byte[] serialize() throws IOException	{
        return this.encode(false);
    }

    @Override
    public TimeoutListener<MedalListResponse> getListener() {
        return this.listener ;
    }

    @Override
    public void submit() {
        // The listener is registered before the message is sent, so a reply carrying this msgId
        // finds it already in place.
        if(this.listener == null)
            throw new RuntimeException("Null listener, should call setListener(Listener<MedalListResponse> l) first !");
        // register ack listener
        MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
        // send message
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString()
    {
        return "MedalListRequest<medalTS:" + this.medalTs + ">";
    }

}
