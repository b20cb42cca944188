/*
 * Holds the type 151 reply to an email verification request: an error code, a message and an
 * optional EnterpriseEntryInfo record. parseBody reads them in that order, each only while the
 * body has room before its trailing msgId and timestamp longs. encode writes the same order behind
 * an 8-byte header, deflating when compressedTypes holds 151 and forClient is false. appendJson
 * and toString render the same fields, and JSON shows an absent record as {}.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class EnterpriseUserVerifyResponse extends Message2 {
    protected short errCode;
    protected String msg;
    protected EnterpriseEntryInfo enterpriseBean;

    @Override
    public String toJson() {
        StringBuilder ret = new StringBuilder();
        appendJson(ret);
        return ret.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 in, int bodyLen) throws UnsupportedEncodingException {
        // e.g. position 8 and bodyLen 26 give maxPos 18: errCode takes bytes 8 to 10, and msg must
        // end by byte 18.
        int maxPos = in.position + bodyLen - 16; // msgId(long) + timestamp(long) = 16

        // Because the reads are nested, a body that ends early leaves every later field at 0 or
        // null.
        if (in.position < maxPos) {
            errCode = in.readShort();
            if (in.position < maxPos) {
                msg = in.readString();
                if (in.position < maxPos) {
                    enterpriseBean = EnterpriseEntryInfo.parse(in);
                }
            }
        }

        // Realigning to maxPos lets the trailer be read even when extra fields follow the record.
        in.position = maxPos;
        msgId = in.readLong();
        timestamp = in.readLong();
    }

    public void appendJson(StringBuilder out) {
        out.append("{\"EnterpriseUserVeriyResponse\":{\"errCode\":").append(errCode)
                .append(",\"msg\":").append(quoteJson(msg))
                .append(",\"enterpriseBean\":");
        if (enterpriseBean == null) {
            out.append("{}");
        } else {
            enterpriseBean.appendJson(out);
        }

        out.append("}}");
    }

    public byte[] encode(boolean forClient) throws IOException {
        boolean needCompress = !forClient && Message2.compressedTypes.containsKey(151);
        OutputStream buf;
        ByteArrayOutputStream bo = null;
        DeflaterOutputStream dos = null;
        if (needCompress) {
            bo = new ByteArrayOutputStream();
            // message type with the high bit set marks a deflated body
            ByteBuffer2.writeInt(bo, -2147483497);
            ByteBuffer2.writeInt(bo, 0);
            dos = new DeflaterOutputStream(bo);
            buf = dos;
        } else {
            bo = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bo, 151);
            ByteBuffer2.writeInt(bo, 0);
            buf = bo;
        }

        ByteBuffer2.writeShort(buf, this.errCode);
        ByteBuffer2.writeString(buf, this.msg);

        // A null record is written as a zero length prefix.
        if (enterpriseBean == null) {
            ByteBuffer2.writeInt(buf, 0);
        } else {
            enterpriseBean.writeTo(buf);
        }
        ByteBuffer2.writeLong(buf, msgId);
        ByteBuffer2.writeLong(buf, timestamp);

        // Closing dos also closes bo, which has no effect on a ByteArrayOutputStream, so
        // toByteArray still returns the bytes.
        if (needCompress) {
            dos.finish();
            dos.close();
        }
        // The length excludes the header and, when compressed, counts the deflated bytes.
        byte[] data = bo.toByteArray();
        bo.close();

        // writer packet's length in advance
        ByteBuffer2.writeInt(data, 4, data.length - 8);
        return data;
    }


    @Override
    public int getType() {
        return 151;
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
        return "EnterpriseUserVeriyResponse<errCode:" + errCode + ", msg:" + msg
                + ", enterpriseBean:" + enterpriseBean + ">";
    }
}
