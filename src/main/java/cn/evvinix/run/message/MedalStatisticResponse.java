/*
 * Reply to MedalStatisticRequest with an error code and an optional MedalStatisticInfo. parseBody
 * reads errCode and then the statistics entry, each only while bytes remain before the trailing
 * msgId and timestamp. encode writes the same layout behind the type and length header, and
 * compresses the body when the type is in compressedTypes. appendJson renders a missing statistics
 * entry as an empty object.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

/**
 * @Class MedalStatisticResponse
 */
public class MedalStatisticResponse extends Message2{

    protected short errCode;
    /**
     * Null when the body stops after errCode or the entry was sent with length 0.
     */
    protected MedalStatisticInfo statisticInfo;	// 用户勋章统计信息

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
    public void parseBody(ByteBuffer2 buf, int bodyLen) throws UnsupportedEncodingException {
        // ret excludes the trailing 16 bytes, msgId and timestamp, so the payload reads cannot run
        // into them.
        int ret = buf.position + bodyLen;
        ret -= 16;

        if(buf.position < ret){
            this.errCode = buf.readShort();

            // MedalStatisticInfo.read returns null for a zero length prefix and otherwise leaves
            // the cursor at the entry's end.
            if(buf.position < ret){
                this.statisticInfo = MedalStatisticInfo.read(buf);
            }
        }
        // Skips any payload after the statistics entry so that the two trailing longs are read
        // from their fixed place.
        buf.position = ret;

        this.msgId = buf.readLong();
        this.timestamp = buf.readLong();
    }

    public void appendJson (StringBuilder json) {

        json.append("{\"MedalStatisticResponse\":{")

                .append("\"errCode\":").append(errCode)

                .append(",\"medalStatisticInfo\":");
        // Null becomes {} rather than null, so the key always holds an object.
        if (this.statisticInfo == null) {
            json.append("{}");
        } else {
            this.statisticInfo.appendJson(json);
        }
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
        ByteBuffer2.writeShort(bufStream, this.errCode);
        // A null entry is written as a single zero length, which read turns back into null.
        if (this.statisticInfo == null) {
            ByteBuffer2.writeInt(bufStream, 0);
        } else {
            this.statisticInfo.writeTo(bufStream);
        }
        // No medalTs here: msgId and timestamp follow directly after the statistics entry.
        ByteBuffer2.writeLong(bufStream, this.msgId);
        ByteBuffer2.writeLong(bufStream, this.timestamp);

        if(serverCompress){
            compressStream.finish();
            compressStream.close();
        }

        // Taken after finish() in the compressed case, so the array holds the whole deflated body.
        byte[] bytes = bodyBuffer.toByteArray();
        bodyBuffer.close();

        // write body length in header
        ByteBuffer2.writeInt(bytes, 4, bytes.length - 8);

        return bytes;
    }

    @Override
    public int getType() {
        return 0x9f;
    }

    /**
     * Transform message to byte array
     */
    @Override
    public byte[] serialize() throws IOException	{
        return this.encode(false);
    }

    @Override
    public short getErrCode() {
        return this.errCode;
    }

    public MedalStatisticInfo getStatisticInfo() {
        return this.statisticInfo;
    }

    @Override
    public String toString()
    {
        return "MedalStatisticResponse<" + "errCode:" + this.errCode + ", medalStatisticInfo:" + this.statisticInfo + ">";
    }

}
