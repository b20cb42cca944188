/*
 * Holds the reply of type 0xB5, an error code and message, and converts it to and from the same
 * framed layout as its request. The layout is an 8-byte header of type and body length, then
 * errCode and errorMsg, then the trailing msgId and timestamp longs.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class EnterpriseConfirmRetrievePasswordResponse extends Message2 {

    protected short errCode;
    protected String errorMsg;

    public EnterpriseConfirmRetrievePasswordResponse() {
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        this.appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 ps, int len) throws UnsupportedEncodingException {
        // Sets bound 16 bytes before the body end, where msgId and timestamp start; len 30 at
        // position 8 gives bound 22.
        int bound = ps.position + len - 16;
        // The guarded reads leave errCode 0 and errorMsg null when the body holds nothing before
        // bound.
        if (ps.position < bound) this.errCode = ps.readShort();
        if (ps.position < bound) this.errorMsg = ps.readString();
        // Moves to bound even if fields were skipped or extra bytes follow, so the two longs are
        // read from their fixed place.
        ps.position = bound;
        this.msgId = ps.readLong();
        this.timestamp = ps.readLong();
    }

    /**
     * Produces {"EnterpriseConfirmRetrievePasswordResponse":{...}}, and the two braces close the
     * inner and outer objects.
     */
    public void appendJson(StringBuilder fb) {
        fb.append("{\"EnterpriseConfirmRetrievePasswordResponse\":{");
        fb.append("\"errCode\":");
        fb.append(this.errCode);
        fb.append(",\"errorMsg\":");
        fb.append(Message2.quoteJson(this.errorMsg));
        {
            fb.append('}');
        }
        {
            fb.append('}');
        }
    }

    public byte[] encode(boolean compress) throws IOException {
        // Through serialize the flag arrives false, so compression depends only on whether
        // compressedTypes contains 0xB5.
        compress = (!compress) && Message2.compressedTypes
                .containsKey(0xB5);

        ByteArrayOutputStream baos = null;
        DeflaterOutputStream dos = null;
        OutputStream ps = null;
        if (compress) {
            baos = new ByteArrayOutputStream();
            // The high bit on the type marks a deflated body; the following zero is the length
            // placeholder.
            ByteBuffer2.writeInt(baos, 0x800000B5);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            ps = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, 0xB5);
            ByteBuffer2.writeInt(baos, 0);
            ps = baos;
        }

        ByteBuffer2.writeShort(ps, this.errCode);
        ByteBuffer2.writeString(ps, this.errorMsg);
        ByteBuffer2.writeLong(ps, this.msgId);
        ByteBuffer2.writeLong(ps, this.timestamp);
        if (compress) {
            // Flushes the deflater's pending output into baos before the bytes are taken.
            dos.finish();
            dos.close();
        }
        byte[] data = baos.toByteArray();
        baos.close();
        // Stores the length of everything after the 8-byte header at offset 4.
        ByteBuffer2.writeInt(data, 4, data.length - 8);
        return data;
    }

    @Override
    public int getType() {
        return 0xB5;
    }

    @Override
    public byte[] serialize() throws java.io.IOException {
        return this.encode(false);
    }

    /**
     * Overrides the Message2 accessor so code holding only a Message2 can read the reply's error
     * code.
     */
    @Override
    public short getErrCode() {
        return this.errCode;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("EnterpriseConfirmRetrievePasswordResponse<");
        sb.append("errCode:");
        sb.append(this.errCode);
        sb.append(", errorMsg:");
        sb.append(this.errorMsg);
        sb.append(">");
        return sb.toString();
    }
}
