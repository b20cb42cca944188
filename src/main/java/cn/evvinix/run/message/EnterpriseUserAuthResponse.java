/*
 * Holds the type 153 reply: an error code, a message and two optional nested records, with
 * conversion to and from the wire frame and to JSON. parseBody reads errCode, msg, an
 * EnterpriseEntryInfo and an EnterpriseUserBean in that order, stopping at whichever field the
 * body runs out before. It then takes msgId and timestamp from the last 16 bytes. encode writes
 * the same sequence behind an 8-byte type-and-length header, deflating it when compressedTypes
 * holds 153 and forClient is false, and fills in the body length at the end. Getters expose the
 * parsed fields.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class EnterpriseUserAuthResponse extends Message2 {
    protected short errCode;
    protected String msg;
    protected EnterpriseEntryInfo enterpriseBean;
    protected EnterpriseUserBean enterpriseUserBean;


    @Override
    public String toJson() {
        StringBuilder ret = new StringBuilder();
        appendJson(ret);
        return ret.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 in, int bodyLen) throws UnsupportedEncodingException {
        // Everything before maxPos is optional; because the reads are nested, a body that ends
        // early leaves that field and all later ones at 0 or null.
        int maxPos = in.position + bodyLen - 16; // msgId(long) + timestamp(long) = 16

        if (in.position < maxPos) {
            errCode = in.readShort();
            if (in.position < maxPos) {
                msg = in.readString();
                if (in.position < maxPos) {
                    enterpriseBean = EnterpriseEntryInfo.parse(in);
                    if (in.position < maxPos) {
                        enterpriseUserBean  = EnterpriseUserBean.parse(in);
                    }
                }
            }
        }
        // Forcing position to maxPos keeps msgId and timestamp aligned even when the body holds
        // fields this class does not read.
        in.position = maxPos;
        msgId = in.readLong();
        timestamp = in.readLong();
    }

    public void appendJson(StringBuilder out) {
        out.append("{\"EnterpriseUserAuthReponse\":{\"errCode\":").append(errCode)
                .append(",\"msg\":").append(quoteJson(msg))
                .append(",\"enterpriseBean\":");
        // A missing record is rendered as an empty object rather than null, so both keys are
        // always present in the JSON.
        if (enterpriseBean == null) {
            out.append("{}");
        } else {
            enterpriseBean.appendJson(out);
        }
        out.append(",\"enterpriseUserBean\":");
        if (enterpriseUserBean == null) {
            out.append("{}");
        } else {
            enterpriseUserBean.appendJson(out);
        }
        out.append("}}");
    }

    public byte[] encode(boolean forClient) throws IOException {
        // A forClient frame is always uncompressed, whatever compressedTypes holds.
        boolean needCompress = !forClient && Message2.compressedTypes.containsKey(153);
        OutputStream buf;
        ByteArrayOutputStream bo = null;
        DeflaterOutputStream dos = null;
        if (needCompress) {
            bo = new ByteArrayOutputStream();
            // message type with the high bit set marks a deflated body
            ByteBuffer2.writeInt(bo, -2147483495);
            // Zero placeholder for the length, written before the body so the body starts at
            // offset 8.
            ByteBuffer2.writeInt(bo, 0);
            dos = new DeflaterOutputStream(bo);
            buf = dos;
        } else {
            bo = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bo, 153);
            ByteBuffer2.writeInt(bo, 0);
            buf = bo;
        }

        ByteBuffer2.writeShort(buf, this.errCode);
        ByteBuffer2.writeString(buf, this.msg);

        // A null record is sent as a bare zero length prefix; EnterpriseUserBean.parse reads that
        // form back as null.
        if (enterpriseBean == null) {
            ByteBuffer2.writeInt(buf, 0);
        } else {
            enterpriseBean.writeTo(buf);
        }

        if (enterpriseUserBean == null) {
            ByteBuffer2.writeInt(buf, 0);
        } else {
            enterpriseUserBean.writeTo(buf);
        }

        ByteBuffer2.writeLong(buf, msgId);
        ByteBuffer2.writeLong(buf, timestamp);

        if (needCompress) {
            // finish must run before toByteArray, otherwise the deflater's buffered tail is lost.
            dos.finish();
            dos.close();
        }
        // The stored length is data.length - 8, which excludes the header; with compression it
        // counts the deflated bytes.
        byte[] data = bo.toByteArray();
        bo.close();

        // writer packet's length in advance
        ByteBuffer2.writeInt(data, 4, data.length - 8);
        return data;
    }


    @Override
    public int getType() {
        return 153;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public short getErrCode() {
        return errCode;
    }

    public String getMsg() {
        return msg;
    }
    public EnterpriseEntryInfo getEnterpriseBean() {
        return enterpriseBean;
    }
    public EnterpriseUserBean getEnterpriseUserBean() {
        return enterpriseUserBean;
    }

    @Override
    public String toString() {
        return "EnterpriseUserAuthReponse<errCode:" + errCode + ", msg:" + msg
                + ", enterpriseBean:" + enterpriseBean
                + ", enterpriseUserBean:" + enterpriseUserBean + ">";
    }
}
