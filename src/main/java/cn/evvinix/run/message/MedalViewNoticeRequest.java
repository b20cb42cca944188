/*
 * Sends a list of medal ids as a Long array. The body is an int count, that many longs, then msgId
 * and timestamp. parseBody reads this layout back, checking the count against the bytes available.
 * encode writes it behind the type and length header, deflating the body when the type is in
 * compressedTypes. submit hands the message straight to the socket connector without registering
 * any listener.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.SocketConnector;

/**
 * @Class MedalViewNoticeRequest
 */
public class MedalViewNoticeRequest extends Message2 {

    /**
     * Null when built with the no-arg constructor or when a count of 0 is parsed.
     */
    protected Long[] medalIds;

    public MedalViewNoticeRequest(){}

    /**
     * The array reference is stored as given, and encode later requires every element to be
     * non-null.
     */
    public  MedalViewNoticeRequest(Long[] medalIds)
    {
        msgId = super.generateId();
        this.medalIds = medalIds;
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

        // Subtracting 16 reserves the trailing msgId and timestamp, so the count and ids must fit
        // before ret.
        int ret = buf.position + bodyLen;
        ret -= 16;

        if(buf.position < ret){
            int idCount = buf.readInt();
            // Each id takes 8 bytes, so the count cannot exceed the remaining bytes divided by 8;
            // with 40 bytes left, at most 5 ids are accepted.
            if (idCount < 0 || idCount > (ret - buf.position) / 8) {
                throw new IllegalArgumentException("Invalid medal id count: " + idCount);
            }
            // A count of 0 gives null, not an empty array, and encode writes null back as count 0.
            this.medalIds = (idCount == 0) ? null : new Long[idCount];
            for(int i = 0; i < idCount; i++){
                this.medalIds[i] = buf.readLong();
            }
        }
        buf.position = ret;

        msgId = buf.readLong();
        timestamp = buf.readLong();
    }

    public void appendJson (StringBuilder json) {

        json.append("{\"MedalViewNoticeRequest\":{")

                .append("\"madalIDs\":");
        Message2.appendNumbers(this.medalIds, json);

        json.append("}}");

    }

    /**
     * 编码消息
     * @param ignoreCompress true:忽略压缩
     */
    public byte[] encode(boolean ignoreCompress) throws IOException	{

        boolean serverCompress = false;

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
        int idCount = (this.medalIds != null) ? this.medalIds.length : 0;
        // A count of 0 is written for a null array, so the body is then 4 + 16 = 20 bytes.
        ByteBuffer2.writeInt(bufStream, idCount);
        for(int i = 0; i < idCount; i++){
            // Each Long is unboxed to a primitive here, so a null element throws
            // NullPointerException.
            ByteBuffer2.writeLong(bufStream, this.medalIds[i]);
        }
        ByteBuffer2.writeLong(bufStream, this.msgId);
        ByteBuffer2.writeLong(bufStream, this.timestamp);

        if(serverCompress){
            compressStream.finish();
            compressStream.close();
        }

        byte[] bytes = bodyBuffer.toByteArray();
        bodyBuffer.close();

        // write body length in header
        ByteBuffer2.writeInt(bytes, 4, bytes.length - 8);

        return bytes;
    }

    @Override
    public int getType() {
        return 0x8c;
    }

    /**
     * Transform message to byte array
     */
    @Override
    public byte[] serialize() throws IOException	{
        return this.encode(false);
    }

    /**
     * No listener is registered and none is required; the message is only sent.
     */
    @Override
    public void submit() {
        // send message
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString()
    {
        return "MedalViewNoticeRequest<madalIDs:" + this.medalIds + ">";
    }

}
