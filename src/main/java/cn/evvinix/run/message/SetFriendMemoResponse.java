/*
 * Holds and encodes the type-41 reply to the memo request: an error code followed by two version
 * numbers. parseBody reads errCode, version and contactListVersion in order, each only while bytes
 * remain before the 16-byte msgId and timestamp trailer. encode writes the same fields behind a
 * type and length header, deflating the body when compression is enabled for type 41. This class
 * has no listener or submit, and the decoded values are exposed through the getters.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class SetFriendMemoResponse extends Message2 {
    protected short errCode;
    protected int version;
    protected int contactListVersion;

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 is, int bodyLen) {
        // 末尾16字节为msgId和timestamp
        int bodyEnd = is.position + bodyLen - 16;
        // errCode, version and contactListVersion are read one by one while the cursor is before
        // bodyEnd. Any field the body does not reach keeps its current value, which is 0 for a
        // fresh instance.
        if (is.position < bodyEnd) {
            errCode = is.readShort();
        }
        if (is.position < bodyEnd) {
            version = is.readInt();
        }
        if (is.position < bodyEnd) {
            contactListVersion = is.readInt();
        }
        // Moving to bodyEnd discards any extra fields between the last known field and the
        // trailer.
        is.position = bodyEnd;
        msgId = is.readLong();
        timestamp = is.readLong();
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"SetFriendMemoResponse\":{");
        sb.append("\"errCode\":").append(errCode);
        sb.append(",\"version\":").append(version);
        sb.append(",\"contactListVersion\":").append(contactListVersion);
        sb.append("}}");
    }

    public byte[] encode(boolean print) throws IOException {
        // Compression is used only when print is false and 41 is a key of compressedTypes.
        boolean compress = false == print && compressedTypes.containsKey(41);
        OutputStream os = null;
        ByteArrayOutputStream bos = null;
        DeflaterOutputStream dos = null;
        if (compress) {
            bos = new ByteArrayOutputStream();
            // 类型最高位置1表示消息体已压缩
            ByteBuffer2.writeInt(bos, -2147483607);
            // The constant above is Integer.MIN_VALUE + 41, which marks a compressed type 41. The
            // zero is the length slot filled in at the end.
            ByteBuffer2.writeInt(bos, 0);
            dos = new DeflaterOutputStream(bos);
            os = dos;
        } else {
            bos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bos, 41);
            ByteBuffer2.writeInt(bos, 0);
            os = bos;
        }

        // The write order short, int, int matches the read order in parseBody.
        ByteBuffer2.writeShort(os, errCode);
        ByteBuffer2.writeInt(os, version);
        ByteBuffer2.writeInt(os, contactListVersion);
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (compress) {
            dos.finish();
            dos.close();
        }

        byte[] packet = bos.toByteArray();
        bos.close();
        // The length stored at offset 4 is the packet size minus the 8 header bytes.
        ByteBuffer2.writeInt(packet, 4, packet.length - 8);
        return packet;
    }

    @Override
    public int getType() {
        return 41;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    /**
     * Exposes the decoded errCode through the method declared on the base type.
     */
    @Override
    public short getErrCode() {
        return errCode;
    }

    public int getVersion() {
        return version;
    }

    public int getContactListVersion() {
        return contactListVersion;
    }

    @Override
    public String toString() {
        return "SetFriendMemoResponse<errCode:" + errCode + ", version:" + version + ", contactListVersion:" + contactListVersion + ">";
    }
}
