/*
 * Holds the reply to the stop-run request, whose only payload field is errCode, followed on the
 * wire by the inherited msgId and timestamp. parseBody reads it from a ByteBuffer2 body, encode
 * and serialize produce the framed bytes, and getErrCode exposes the code. It is the type that
 * StopActivityRequest's listener receives.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * (0x3e) 停止跑步记录 应答
 **/
public class StopActivityResponse extends Message2 {

    /**
     * 错误码
     */
    protected short errCode;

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

        // Any bytes between errCode and the trailing 16 are skipped by this jump.
        in.position = endPos;
        msgId = in.readLong();
        timestamp = in.readLong();
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"StopActivityResponse\":{");
        sb.append("\"errCode\":").append(errCode);
        sb.append("}}");
    }

    public byte[] encode(boolean noCompress) throws IOException {
        // The body is compressed only when noCompress is false and MSG_TYPE is a key of
        // compressedTypes.
        boolean compress = !noCompress && compressedTypes.containsKey(MSG_TYPE);
        ByteArrayOutputStream baos;
        OutputStream os;
        DeflaterOutputStream dos = null;
        if (compress) {
            baos = new ByteArrayOutputStream();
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
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        // finish flushes the remaining deflated bytes into baos, and toByteArray below depends on
        // them.
        if (compress) {
            dos.finish();
            dos.close();
        }

        byte[] data = baos.toByteArray();
        baos.close();

        // Offset 4 holds the body length: the total size minus the 8-byte header.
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

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("StopActivityResponse<");
        sb.append("errCode:").append(errCode);
        sb.append(">");
        return sb.toString();
    }

    public static final int MSG_TYPE = 62;
    private static final int COMPRESS_MSG_TYPE = 62 | 0x80000000;

}
