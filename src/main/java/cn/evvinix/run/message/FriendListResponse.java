/*
 * Message type 27 is the reply to FriendListRequest: an error code, a list of SimpleUserInfoBean
 * friends and a version int. encode writes errCode, the item count, each item and version, then
 * the msgId/timestamp tail. parseBody reads the same sequence but stops wherever the body runs out
 * before the tail. getItems and getVersion expose the decoded data.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class FriendListResponse extends Message2{
 // 27
    protected short errCode;
    protected List<SimpleUserInfoBean> items;
    protected int version;
    public FriendListResponse(){
    }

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
                // A non-positive count gives a null list. The capacity is bounded by the remaining
                // bytes, and if endPos - in.position is negative, Math.max turns the capacity into
                // 0.
                this.items = len <= 0 ? null : new ArrayList<SimpleUserInfoBean>(Math.max(0, Math.min(len, endPos - in.position)));
                for(i = 0; i < len; i++) {
                    this.items.add(SimpleUserInfoBean.read(in));
                }
                // version is optional: a body that ends right after the items leaves it 0.
                if (in.position < endPos) {
                    this.version = in.readInt();
                }
            }
        }
        // Moving to endPos finds the 16-byte tail regardless of how much of the optional data was
        // read.
        in.position = endPos;
        this.msgId = in.readLong();
        this.timestamp = in.readLong();
    }

    public void appendJson(StringBuilder buf) {
        buf.append("{\"FriendListResponse\":{");
        buf.append("\"errCode\":").append(errCode);
        buf.append(",\"items\":");
        Message2.appendList(items, buf);
        // In the JSON, version comes after items, the same order as in the binary layout.
        buf.append(",\"version\":").append(version);
        buf.append("}}");
    }

    public byte[] encode(boolean bypassZip) throws IOException {
        ByteArrayOutputStream baos;
        DeflaterOutputStream dos = null;
        OutputStream os;
        boolean needDeflate = !bypassZip && compressedTypes.containsKey(27);
        if (needDeflate) {            baos = new ByteArrayOutputStream();
            // 0x1b is 27 with the top bit set, used for a deflated body.
            ByteBuffer2.writeInt(baos, 0x8000_001b);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            os = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, 27);
            ByteBuffer2.writeInt(baos, 0);
            os = baos;
        }


        int i, len;
        ByteBuffer2.writeShort(os, this.errCode);
        // A null or empty list gives a count of 0, which the decoder turns back into null. With
        // two items, the count 2 comes before the two bean encodings.
        len = this.items != null ? this.items.size() : 0;
        ByteBuffer2.writeInt(os, len);
        for (i = 0 ; i < len ; i++) {
            if (this.items.get(i) == null) {
                // A null entry is encoded as a 0 int rather than as a bean.
                ByteBuffer2.writeInt(os, 0);
            } else {
                this.items.get(i).write(os);
            }
        }
        ByteBuffer2.writeInt(os, this.version);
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
        return 27;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.encode(false);
    }

    @Override
    public short getErrCode(){
        return this.errCode;
    }
    public List<SimpleUserInfoBean> getItems(){
        // Returns the stored list itself, which is null when the decoded count was not positive.
        return this.items;
    }
    public int getVersion(){
        return this.version;
    }
    @Override
    public String toString() {
        return "FriendListResponse<errCode:" + errCode + ", items:" + items + ", version:" + version + ">";
    }

}
