/*
 * Holds the server's reply to starting a run record: an error code, a record-time cap and a flag
 * byte, plus the msgId and timestamp inherited from Message2. parseBody fills these fields from a
 * ByteBuffer2 body, and encode builds the framed bytes that serialize returns, optionally
 * deflated. Both directions use one field order: errCode, recordTimeMax, saveAccelerometerDatum,
 * msgId, timestamp.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * ( 0x33) 开始跑步记录 响应
 **/
public class StartActivityResponse extends Message2 {

    /**
     * 错误码
     */
    protected short errCode;

    /**
     * 跑步记录时间上限
     */
    protected short recordTimeMax;

    /**
     * 是否保存加速度传感器数据
     */
    protected byte saveAccelerometerDatum;

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        this.appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 in, int endPos) {
        // 末尾的 msgId 与 timestamp 共 16 字节
        endPos = in.position + (endPos - 16);
        if (in.position < endPos)
            errCode = in.readShort();
        if (in.position < endPos)
            recordTimeMax = in.readShort();
        if (in.position < endPos)
            saveAccelerometerDatum = in.readByte();

        // The jump skips any extra fields a longer body carries, so msgId and timestamp are read
        // from the boundary whatever was consumed above.
        in.position = endPos;
        msgId = in.readLong();
        timestamp = in.readLong();
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"StartActivityResponse\":{");
        sb.append("\"errCode\":").append(errCode).append(",");
        sb.append("\"recordTimeMax\":").append(recordTimeMax).append(",");
        sb.append("\"saveAccelerometerDatum\":").append(saveAccelerometerDatum);
        sb.append("}}");
    }

    public byte[] encode(boolean noCompress) throws IOException {
        // Compression needs noCompress to be false and MSG_TYPE to be a key of the inherited
        // compressedTypes map; serialize passes false, so only the map decides.
        boolean compress = !noCompress && compressedTypes.containsKey(MSG_TYPE);
        ByteArrayOutputStream baos;
        OutputStream os;
        DeflaterOutputStream dos = null;
        if (compress) {
            baos = new ByteArrayOutputStream();
            // The type and a zero length placeholder go into baos before the deflater wraps it, so
            // the 8-byte header stays uncompressed and only the body is deflated.
            ByteBuffer2.writeInt(baos, COMPRESS_MSG_TYPE);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            os = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, MSG_TYPE);
            ByteBuffer2.writeInt(baos, 0);
            os = baos;
        }

        ByteBuffer2.writeShort(os, errCode);
        ByteBuffer2.writeShort(os, recordTimeMax);
        ByteBuffer2.writeByte(os, saveAccelerometerDatum);
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (compress) {
            // finish must run before toByteArray, or the deflater's buffered output would be
            // missing from data.
            dos.finish();
            dos.close();
        }

        byte[] data = baos.toByteArray();
        baos.close();

        // Fills the placeholder at offset 4 with the size of everything after the header, which is
        // the deflated size when compressing.
        ByteBuffer2.writeInt(data, 4, data.length - 8);

        return data;
    }

    @Override
    public int getType() {
        return MSG_TYPE;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public short getErrCode() {
        return errCode;
    }

    public short getRecordTimeMax() {
        return recordTimeMax;
    }

    public byte getSaveAccelerometerDatum() {
        return saveAccelerometerDatum;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("StartActivityResponse<");
        sb.append("errCode:").append(errCode).append(", ");
        sb.append("recordTimeMax:").append(recordTimeMax).append(", ");
        sb.append("saveAccelerometerDatum:").append(saveAccelerometerDatum);
        sb.append(">");
        return sb.toString();
    }

    public static final int MSG_TYPE = 51;
    /**
     * Sets the top bit of the int while the low bits still equal MSG_TYPE, marking a frame whose
     * body is deflated.
     */
    private static final int COMPRESS_MSG_TYPE = 51 | 0x80000000;

}
