/*
 * Reply to MedalListRequest with an error code, the medal entries and a medalTs value. parseBody
 * reads errCode, a medal count, that many MedalInfo entries and medalTs, each only while bytes
 * remain before the trailing msgId and timestamp. encode writes the same fields in the same order,
 * behind the type and length header, and deflates the body when the type is in compressedTypes.
 * The getters expose the parsed values, and toJson renders them.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * @Class MedalListResponse
 */
public class MedalListResponse extends Message2{

    /**
     * Read as a short; it stays 0 when the body has no payload.
     */
    protected short errCode;
    /**
     * Null when no list was parsed or the count was 0; when present it may contain null elements
     * for entries sent with length 0.
     */
    protected List<MedalInfo> medalList;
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
    public void parseBody(ByteBuffer2 buf, int bodyLen) throws UnsupportedEncodingException {
        // The last 16 bytes are msgId and timestamp, so ret is where errCode, the medals and
        // medalTs must end.
        int ret = buf.position + bodyLen;
        ret -= 16;

        // The nested checks let a body stop after any field; for example, a body holding only
        // errCode leaves medalList null and medalTs unchanged.
        if(buf.position < ret){
            this.errCode = buf.readShort();

            if(buf.position < ret){
                int medalCount = buf.readInt();
                // every medal entry carries at least its 4-byte length field
                if (medalCount < 0 || medalCount > (ret - buf.position) / 4) {
                    throw new IllegalArgumentException("Invalid medal count: " + medalCount);
                }
                // A count of 0 stores null rather than an empty list, so callers of getMedalList
                // must handle null.
                this.medalList = (medalCount == 0) ? null : new ArrayList<>(medalCount);
                for(int i = 0; i < medalCount; i++){
                    this.medalList.add(MedalInfo.readMedal(buf));
                }

                // medalTs follows the last medal entry and is read only if bytes remain before the
                // trailing 16.
                if(buf.position < ret){
                    this.medalTs = buf.readLong();
                }
            }
        }
        // Skips any bytes between the last read field and msgId, so the trailing longs are always
        // read from their fixed place.
        buf.position = ret;

        this.msgId = buf.readLong();
        this.timestamp = buf.readLong();
    }

    public void appendJson (StringBuilder json) {

        json.append("{\"MedalListResponse\":{")

                .append("\"errCode\":").append(errCode)

                .append(",\"medal\":");
        // The list, including a null list, is rendered by Message2.appendList.
        Message2.appendList(this.medalList, json);

        json.append(",\"medalTS\":").append("\"").append(this.medalTs).append("\"")

                .append("}}");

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
        // A null list is written as count 0, which parseBody reads back as null, so null survives
        // a round trip.
        int medalCount = (this.medalList != null) ? this.medalList.size() : 0;
        ByteBuffer2.writeInt(bufStream, medalCount);
        for(int i = 0; i < medalCount; i++){
            // A null element becomes a zero length prefix, and MedalInfo.readMedal turns that back
            // into null.
            if(this.medalList.get(i) == null){
                ByteBuffer2.writeInt(bufStream, 0);
            } else {
                this.medalList.get(i).writeTo(bufStream);
            }
        }
        // Always written, even with no medals, so the field order is errCode, count, entries,
        // medalTs, msgId, timestamp.
        ByteBuffer2.writeLong(bufStream, this.medalTs);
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
        return 0x8b;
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

    public List<MedalInfo> getMedalList() {
        return this.medalList;
    }

    public long getMedalTs() {
        return this.medalTs;
    }

    @Override
    public String toString()
    {
        return "MedalListResponse<" + "errCode:" + this.errCode + ", medal:" + this.medalList + ", medalTS:" + this.medalTs + ">";
    }

}
