/*
 * Carries the result of an invitation code check as a single error code, followed by the msgId and
 * timestamp trailer. parseBody reads errCode only when the body is longer than the trailer, then
 * reads the trailer. encode writes errCode and the trailer behind an 8-byte header whose length
 * word is filled in last.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class InvitationCodeVerifyResponse extends Message2 {
    protected short errCode;

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 buf, int bodyLen) {
        int endPos = buf.position + bodyLen;
        // For example, a body at position 8 with bodyLen 18 gives endPos 26 and a trailer at 10,
        // so errCode is read. With bodyLen 16 the trailer sits at 8, the check 8 < 8 fails, and
        // errCode stays 0.
        if (buf.position < endPos - 16) {
            this.errCode = buf.readShort();
        }
        buf.position = endPos - 16;
        this.msgId = buf.readLong();
        this.timestamp = buf.readLong();
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"").append("InvitationCodeVerifyResponse").append("\":{");
        sb.append("\"errCode\":").append(this.errCode);
        sb.append("}}");
    }

    public byte[] encode(boolean noCompress) throws IOException {
        boolean compress = false;
        // Compression applies only when allowed and this type is a key in compressedTypes.
        // Otherwise the plain header and body are written.
        if (!noCompress && compressedTypes.containsKey(getType())) {
            compress = true;
        }
        ByteArrayOutputStream baos = null;
        DeflaterOutputStream dos = null;
        OutputStream os = null;
        if (compress) {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, getType() | 0x80000000);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            os = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, getType());
            ByteBuffer2.writeInt(baos, 0);
            os = baos;
        }
        ByteBuffer2.writeShort(os, this.errCode);
        ByteBuffer2.writeLong(os, this.msgId);
        ByteBuffer2.writeLong(os, this.timestamp);
        if (compress) {
            dos.finish();
            dos.close();
        }
        byte[] result = baos.toByteArray();
        baos.close();
        // The length word is the body size after the header, whether the body is plain or
        // deflated.
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 0x0000004a;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.encode(false);
    }

    @Override
    public short getErrCode() {
        return errCode;
    }

    @Override
    public String toString() {
        return "InvitationCodeVerifyResponse<errCode:" + errCode + ">";
    }
}
