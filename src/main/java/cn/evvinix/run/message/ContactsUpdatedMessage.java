/*
 * Message of type 44 carrying two int version numbers, friendListVersion and contactListVersion,
 * ahead of the inherited msgId and timestamp. parseBody fills the fields from a received body, and
 * the getters expose them. encode and serialize produce the same layout behind an 8-byte type and
 * length header.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class ContactsUpdatedMessage extends Message2 {

    protected int friendListVersion;
    protected int contactListVersion;

    @Override
    public String toJson(){
        StringBuilder builder = new StringBuilder();
        appendJson(builder);
        return builder.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 stream, int size){
        int start = stream.position;
        // end excludes the 16-byte trailer of msgId and timestamp; with size 24, end is start + 8,
        // enough for both ints, while size 20 reads only friendListVersion and leaves
        // contactListVersion at 0.
        int end = start + size - 16;

        if (stream.position < end) {
                friendListVersion = stream.readInt();
            if (stream.position < end) {
                    contactListVersion = stream.readInt();
            }
        }
        // Setting position to end skips any bytes past the known fields, so the trailer is always
        // read from its fixed place.
        stream.position = end;
        super.msgId = stream.readLong();
        super.timestamp = stream.readLong();

    }

    public void appendJson(StringBuilder sb){
        sb.append("{\"ContactsUpdatedMessage\":{");

        sb.append("\"friendListVersion\":").append(friendListVersion);
        sb.append(",");
        sb.append("\"contactListVersion\":").append(contactListVersion);
        sb.append("}}");
    }

    public byte[] encode(boolean compress) throws IOException {
        OutputStream out;
        ByteArrayOutputStream bytesOut;
        DeflaterOutputStream deOut = null;

        boolean doCompress = false;
        // Compression applies only when the argument is false and type 44 is in compressedTypes;
        // serialize passes false, so that map alone decides.
        if (!compress && compressedTypes.containsKey(44)) {
            doCompress = true;
        }

        if (doCompress) {
            bytesOut = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bytesOut, -2147483604); //type
            ByteBuffer2.writeInt(bytesOut, 0); // length pending
            deOut = new DeflaterOutputStream(bytesOut);
            out = deOut;
        } else {
            bytesOut = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bytesOut, 44); //type
            ByteBuffer2.writeInt(bytesOut, 0); // length pending
            out = bytesOut;
        }

        ByteBuffer2.writeInt(out, friendListVersion);
        ByteBuffer2.writeInt(out, contactListVersion);
        ByteBuffer2.writeLong(out, super.msgId);
        ByteBuffer2.writeLong(out, super.timestamp);

        if (doCompress) {
            deOut.finish();
            deOut.close();
        }

        byte[] allBytes = bytesOut.toByteArray();
        bytesOut.close();
        // Writes the byte count after the 8-byte header into offset 4: 24 for two ints and two
        // longs uncompressed, otherwise the deflated size.
        ByteBuffer2.writeInt(allBytes, 4, allBytes.length - 8);
        return allBytes;
    }

    @Override
    public int getType() {
        return 44;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }


    public int getFriendListVersion() {
        return friendListVersion;
    }

    public int getContactListVersion() {
        return contactListVersion;
    }

    @Override
    public String toString(){
        return "ContactsUpdatedMessage<friendListVersion:" + friendListVersion + ", contactListVersion:" + contactListVersion + ">";
    }
}
