/*
 * Encodes and decodes a type-83 message holding a short error code and an int badge. It uses the
 * shared frame of an 8-byte header, the fields, and a 16-byte msgId and timestamp trailer.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class ClearPushBadgeResponse extends Message2 {
    protected short errCode;
    protected int badge;

    @Override
    public String toJson() {
        StringBuilder jsonBuilder = new StringBuilder();
        appendJson(jsonBuilder);
        return jsonBuilder.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 buffer2, int bodyLength) {
        int realEndIndex = buffer2.position + bodyLength - 16;
        if (buffer2.position < realEndIndex) {
            errCode = buffer2.readShort();
            if (buffer2.position < realEndIndex) {
                badge = buffer2.readInt();
            }
        }
        buffer2.position = realEndIndex;
        msgId = buffer2.readLong();
        timestamp = buffer2.readLong();
    }


    public void appendJson(StringBuilder jsonBuilder) {
        jsonBuilder.append("{");
        jsonBuilder.append("\"ClearPushBadgeResponse\"").append(":").append("{");
        jsonBuilder.append("\"errCode\"").append(":").append(errCode);
        jsonBuilder.append(",\"badge\"").append(":").append(badge);
        jsonBuilder.append("}");
        jsonBuilder.append("}");
    }

    public byte[] serialize(boolean ifCompress) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = null;
        OutputStream outputStream = null;
        DeflaterOutputStream deflaterOutputStream = null;
        // Passing true turns compression off; the compressed type word -2147483565 is
        // Integer.MIN_VALUE + 83.
        boolean compress = !ifCompress && compressedTypes.containsKey(83);
        if (compress) {
            byteArrayOutputStream = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(byteArrayOutputStream, -2147483565);
            ByteBuffer2.writeInt(byteArrayOutputStream, 0);
            deflaterOutputStream = new DeflaterOutputStream(byteArrayOutputStream);
            outputStream = deflaterOutputStream;
        } else {
            byteArrayOutputStream = new ByteArrayOutputStream();
            outputStream = byteArrayOutputStream;
            ByteBuffer2.writeInt(outputStream, 83);
            ByteBuffer2.writeInt(outputStream, 0);
        }
        ByteBuffer2.writeShort(outputStream, errCode);
        ByteBuffer2.writeInt(outputStream, badge);
        ByteBuffer2.writeLong(outputStream, msgId);
        ByteBuffer2.writeLong(outputStream, timestamp);
        if (compress) {
            // finish must precede toByteArray, or the last compressed bytes would be missing from
            // the array.
            deflaterOutputStream.finish();
            deflaterOutputStream.close();
        }
        byte[] result = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        // An uncompressed frame is always 8 + 2 + 4 + 16 = 30 bytes, so the patched length is 22.
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 83;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.serialize(false);
    }

    @Override
    public short getErrCode() {
        return errCode;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ClearPushBadgeResponse");
        b.append("<");
        b.append("errCode").append(":").append(errCode);
        b.append(", ");
        b.append("badge").append(":").append(badge);
        b.append(">");
        return b.toString();
    }
}
