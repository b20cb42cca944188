/*
 * Represents message type 76, the reply to a feedback request. Its body is a single short error
 * code followed by msgId and timestamp. Decoding sets errCode only when the body is longer than
 * the 16-byte tail, and encoding writes the same layout, deflated when compressedTypes lists the
 * type.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class FeedbackResponse extends Message2 {
    // 76
    protected short errCode;

    @Override
    public String toJson() {
        StringBuilder buf = new StringBuilder();
        appendJson(buf);
        return buf.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 in, int bodyLen) {
        int endPos = in.position + bodyLen - 16;
        if (in.position < endPos) {
            // With a 16-byte body, errCode stays 0.
            this.errCode = in.readShort();
        }
        // Moving to endPos skips any extra bytes after errCode, so msgId and timestamp are always
        // taken from the last 16 bytes.
        in.position = endPos;
        this.msgId = in.readLong();
        this.timestamp = in.readLong();
    }

    public void appendJson(StringBuilder buf) {
        buf.append("{\"FeedbackResponse\":{");
        buf.append("\"errCode\":").append(errCode);
        buf.append("}}");
    }

    public byte[] encode(boolean bypassZip) throws IOException {
        ByteArrayOutputStream baos;
        DeflaterOutputStream dos = null;
        OutputStream os;
        boolean needDeflate = !bypassZip && compressedTypes.containsKey(76);
        if (needDeflate) {
            baos = new ByteArrayOutputStream();
            // 0x4c is 76 with the top bit set, marking a compressed body.
            ByteBuffer2.writeInt(baos, 0x8000_004c);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            os = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, 76);
            ByteBuffer2.writeInt(baos, 0);
            os = baos;
        }

        // errCode goes first, matching the single optional read in parseBody.
        ByteBuffer2.writeShort(os, this.errCode);
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (needDeflate) {
            dos.finish();
            dos.close();
        }

        byte[] data = baos.toByteArray();
        baos.close();
        // Writes the size of everything after the 8-byte header into the placeholder at offset 4.
        ByteBuffer2.writeInt(data, 4, data.length - 8);


        return data;
    }

    @Override
    public int getType() {
        return 76;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.encode(false);
    }

    @Override
    public short getErrCode() {
        // Overrides the base accessor, so code holding a Message2 can read this reply's error
        // code.
        return errCode;
    }


    @Override
    public String toString() {
        return "FeedbackResponse<errCode:" + errCode + ">";
    }

}
