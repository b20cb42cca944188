/*
 * Message of type 0x89 whose only payload is a medalTs long. parseBody reads it and then the
 * trailing msgId and timestamp. encode writes the same three longs behind the type and length
 * header and deflates the body when the type is in compressedTypes. It has no listener and no
 * submit override, and getMedalTs exposes the parsed value.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * @Class MedalNotifyMessage
 */
public class MedalNotifyMessage extends Message2{

    /**
     * Stays 0 on a new instance unless parseBody finds it in the body.
     */
    protected long medalTs;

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

        // The last 16 bytes are msgId and timestamp, so medalTs is read only if the body is longer
        // than 16 bytes; at 24 bytes it is read, at 16 it is not.
        int ret = buf.position + bodyLen;
        ret -= 16;

        if(buf.position < ret){
            medalTs = buf.readLong();
        }
        // Any payload bytes past medalTs are skipped so that the trailing longs are read from
        // their fixed offset.
        buf.position = ret;

        msgId = buf.readLong();
        timestamp = buf.readLong();
    }

    public void appendJson (StringBuilder json) {

        json.append("{\"MedalNotifyMessage\":{")

                .append("\"medalTS\":").append("\"").append(this.medalTs).append("\"")

                .append("}}");

    }

    /**
     * 编码消息
     * @param ignoreCompress true:忽略压缩
     */
    public byte[] encode(boolean ignoreCompress) throws IOException	{

        boolean serverCompress = false;

        // Whether to compress depends only on the type being registered in compressedTypes, unless
        // ignoreCompress forces the plain form.
        if(!ignoreCompress && compressedTypes.containsKey(this.getType()))
            serverCompress = true;

        ByteArrayOutputStream bodyBuffer = null;
        OutputStream bufStream = null;
        DeflaterOutputStream compressStream = null;

        // The deflater wraps bodyBuffer only after the 8 header bytes are written, so those stay
        // uncompressed.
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
        ByteBuffer2.writeLong(bufStream, this.medalTs);
        // Uncompressed, the result is 8 header bytes plus 24 body bytes, and 24 is what is later
        // patched in at offset 4.
        ByteBuffer2.writeLong(bufStream, this.msgId);
        ByteBuffer2.writeLong(bufStream, this.timestamp);

        if(serverCompress){
            compressStream.finish();
            compressStream.close();
        }

        // Read only after finish() has flushed the deflate data, so the compressed body is
        // complete in the array.
        byte[] bytes = bodyBuffer.toByteArray();
        bodyBuffer.close();

        // write body length in header
        ByteBuffer2.writeInt(bytes, 4, bytes.length - 8);

        return bytes;
    }

    @Override
    public int getType() {
        return 0x89;
    }

    /**
     * Transform message to byte array
     */
    @Override
    public byte[] serialize() throws IOException	{
        return this.encode(false);
    }

    public long getMedalTs() {
        return this.medalTs;
    }

    @Override
    public String toString()
    {
        return "MedalNotifyMessage<medalTS:" + this.medalTs + ">";
    }

}
