/*
 * Decodes and encodes message type 43, a reply holding an error code and a list of
 * SimpleUserInfoBean entries. The list is written as an int count followed by each bean's own
 * write output, and read back by calling SimpleUserInfoBean.read count times. msgId and timestamp
 * close the body, as in every frame here.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class FriendApplyListResponse extends Message2 {
    // 43
    protected short errCode;
    protected List<SimpleUserInfoBean> items;

    @Override
    public String toJson() {
        StringBuilder buf = new StringBuilder();
        appendJson(buf);
        return buf.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 in, int bodyLen) throws UnsupportedEncodingException {
        int endPos = in.position + bodyLen - 16;
        if (in.position < endPos) {
            this.errCode = in.readShort();
            if (in.position < endPos) {
                int i, len;
                len = in.readInt();
                // A count of zero or less leaves items null rather than empty. The initial
                // capacity is capped by the bytes left before the tail: a count of 1,000,000 with
                // 40 bytes remaining reserves room for 40, and the list grows beyond that if
                // needed.
                this.items = len <= 0 ? null : new ArrayList<>(Math.max(0, Math.min(len, endPos - in.position)));
                // The loop runs for the full count read from the body and does not check endPos
                // between beans.
                for (i = 0; i < len; i++) {
                    this.items.add(SimpleUserInfoBean.read(in));
                }
            }
        }
        // Resetting to endPos reads the tail at its fixed place, whatever number of bytes the
        // beans consumed.
        in.position = endPos;
        this.msgId = in.readLong();
        this.timestamp = in.readLong();
    }

    public void appendJson(StringBuilder buf) {
        buf.append("{\"FriendApplyListResponse\":{");
        buf.append("\"errCode\":").append(errCode);
        buf.append(",\"items\":");
        // appendList receives items as is, including the null list produced when the count was
        // zero.
        Message2.appendList(items, buf);
        buf.append("}}");
    }


    public byte[] encode(boolean bypassZip) throws IOException {
        ByteArrayOutputStream baos;
        DeflaterOutputStream dos = null;
        OutputStream os;
        boolean needDeflate = !bypassZip && compressedTypes.containsKey(43);
        if (needDeflate) {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, 0x8000_002b);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            os = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, 43);
            ByteBuffer2.writeInt(baos, 0);
            os = baos;
        }


        int i, len;
        ByteBuffer2.writeShort(os, this.errCode);
        // A null list is encoded as a count of 0, which parseBody turns back into a null list.
        len = this.items != null ? this.items.size() : 0;
        ByteBuffer2.writeInt(os, len);
        for (i = 0 ; i < len ; i++) {
            if (this.items.get(i) == null) {
                // A null entry is written as a single 0 int in place of a bean's encoding.
                ByteBuffer2.writeInt(os, 0);
            } else {
                this.items.get(i).write(os);
            }
        }
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (needDeflate) {
            dos.finish();
            dos.close();
        }

        byte[] data = baos.toByteArray();
        baos.close();
        ByteBuffer2.writeInt(data, 4, data.length - 8);


        return data;
    }

    @Override
    public int getType() {
        return 43;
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
        return "FriendApplyListResponse<errCode:" + errCode + ", items:" + items + ">";
    }

}
