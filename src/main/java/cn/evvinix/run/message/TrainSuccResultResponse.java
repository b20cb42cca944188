/*
 * Decodes and encodes the type-134 reply, a short error code and an info string followed by the
 * msgId and timestamp trailer. parseBody reads the two fields only while bytes remain before the
 * trailer, then always jumps to the trailer and reads it. getErrCode and getInfo expose the
 * decoded values, and encode writes them back in the same order.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class TrainSuccResultResponse extends Message2 {
    protected short errCode;
    protected String info;

    @Override
    public String toJson() {
        StringBuilder j = new StringBuilder();
        appendJson(j);
        return j.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 buffer, int length) throws UnsupportedEncodingException {
        // Subtracts the two trailing longs, so with length 30 the fields may use the first 14
        // bytes.
        int messageEndPos = buffer.position + length - 16;

        // errCode field
        if (buffer.position < messageEndPos) {
            // info is read only after errCode was read and room still remains, so a body holding
            // just the short leaves info unchanged.
            this.errCode = buffer.readShort();
            // info field
            if (buffer.position < messageEndPos) {
                this.info = buffer.readString();
            }
        }

        // Set position correctly if read beyond special field position or didn't read full length
        buffer.position = messageEndPos;

        // read standard ending fields
        msgId = buffer.readLong();
        // The trailer is read from the computed boundary, whatever the field reads consumed.
        timestamp = buffer.readLong();
    }

    public void appendJson(StringBuilder s) {
        s.append("{\"TrainSuccResultResponse\":{");
        s.append("\"errCode\":").append(errCode).append(",");
        s.append("\"info\":").append(quoteJson(info)).append("}}");
    }

    public byte[] encode(boolean compressed) throws IOException {
        ByteArrayOutputStream byteOut;
        OutputStream dataOut;

        // Compression is chosen only when serialize's false meets a compressedTypes entry for 134.
        compressed = !compressed && this.compressedTypes.containsKey(134);

        DeflaterOutputStream deflater = null;
        if (compressed) {
            byteOut = new ByteArrayOutputStream();
            // Type 134 with its top bit set marks this header apart from the plain getType() one.
            ByteBuffer2.writeInt(byteOut, 0x80000086);
            ByteBuffer2.writeInt(byteOut, 0);
            deflater = new DeflaterOutputStream(byteOut);
            dataOut = deflater;
        } else {
            // Serialize msg body
            byteOut = new ByteArrayOutputStream();

            ByteBuffer2.writeInt(byteOut, getType());

            // Place holder for length
            ByteBuffer2.writeInt(byteOut, 0);
            dataOut = byteOut;
        }

        // errCode takes 2 bytes, then the info string, matching the read order in parseBody.
        ByteBuffer2.writeShort(dataOut, errCode);
        ByteBuffer2.writeString(dataOut, info);

        ByteBuffer2.writeLong(dataOut, msgId);
        ByteBuffer2.writeLong(dataOut, timestamp);

        // Need to call finish to ensure everything gets written to output stream
        if (compressed) {
            // finish completes the deflate stream before its output is collected.
            deflater.finish();
            deflater.close();
        }

        // The length written at offset 4 is everything after the 8-byte header.
        byte[] raw = byteOut.toByteArray();
        byteOut.close();

        // Set length of body
        ByteBuffer2.writeInt(raw, 4, raw.length - 8);
        return raw;
    }

    @Override
    public int getType() {
        return 134;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    /**
     * Returns the decoded code; it stays 0 if the body was too short to hold it.
     */
    @Override
    public short getErrCode() {
        return errCode;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public String toString() {
        return "TrainSuccResultResponse<errCode:" + errCode
                + ", info:" + info + ">";
    }
}
