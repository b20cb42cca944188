/*
 * Holds the reply to an incremental activity list request: an error code, a list of
 * ActivityOutline entries, an activity timestamp and an adjacent flag. parseBody reads these in
 * order, each step only while the 16-byte trailer has not been reached, then reads msgId and
 * timestamp from the trailer. encode writes the same fields with the list as a count followed by
 * its entries, behind an 8-byte header whose length word is filled in last.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class IncrementalActivityListResponse extends Message2 {
    protected short errCode;
    protected List<ActivityOutline> activities;
    protected long activityTs;
    protected boolean adjacent;

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 buf, int bodyLen) throws UnsupportedEncodingException {
        int endPos = buf.position + bodyLen;
        if (buf.position < endPos - 16) {
            this.errCode = buf.readShort();
            if (buf.position < endPos - 16) {
                int size = buf.readInt();
                // A count of 0 yields null rather than an empty list. Because encode writes 0 for
                // both null and empty lists, either one parses back as null.
                this.activities = (size == 0) ? null : new ArrayList<ActivityOutline>(size);
                // The entries are read without checking against the trailer, so the count must
                // match the entries actually present before it.
                for (int i = 0; i < size; i++) {
                    this.activities.add(ActivityOutline.parse(buf));
                }
                if (buf.position < endPos - 16) {
                    this.activityTs = buf.readLong();
                    if (buf.position < endPos - 16) {
                        this.adjacent = buf.readBoolean();
                    }
                }
            }
        }
        buf.position = endPos - 16;
        this.msgId = buf.readLong();
        this.timestamp = buf.readLong();
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"").append("IncrementalActivityListResponse").append("\":{");
        sb.append("\"errCode\":").append(this.errCode).append(",");
        sb.append("\"activities\":");
        Message2.appendList(this.activities, sb);
        sb.append(",");
        // The JSON key activityTS carries activityTs as a quoted string.
        sb.append("\"activityTS\":").append("\"").append(this.activityTs).append("\"").append(",");
        sb.append("\"adjacent\":").append(this.adjacent);
        sb.append("}}");
    }

    public byte[] encode(boolean noCompress) throws IOException {
        boolean compress = false;
        if (!noCompress && compressedTypes.containsKey(getType())) {
            compress = true;
        }
        ByteArrayOutputStream baos = null;
        DeflaterOutputStream dos = null;
        OutputStream os = null;
        if (compress) {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, getType() | 0x80000000);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            os = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, getType());
            ByteBuffer2.writeInt(baos, 0);
            os = baos;
        }
        ByteBuffer2.writeShort(os, this.errCode);
        // A null list is written with a count of 0, the same as an empty one.
        int len = 0;
        if (this.activities != null) {
            len = this.activities.size();
        }
        ByteBuffer2.writeInt(os, len);
        for (int i = 0; i < len; i++) {
            // A null element is written as a bare int 0 in its slot. Any other element writes
            // itself through ActivityOutline.writeTo.
            if (this.activities.get(i) == null) {
                ByteBuffer2.writeInt(os, 0);
            } else {
                this.activities.get(i).writeTo(os);
            }
        }
        ByteBuffer2.writeLong(os, this.activityTs);
        ByteBuffer2.writeBoolean(os, this.adjacent);
        ByteBuffer2.writeLong(os, this.msgId);
        ByteBuffer2.writeLong(os, this.timestamp);
        if (compress) {
            dos.finish();
            dos.close();
        }
        byte[] result = baos.toByteArray();
        baos.close();
        // The length word covers errCode, the list, activityTs, adjacent and the trailer, or their
        // deflated size when compressed.
        ByteBuffer2.writeInt(result, 4, result.length - 8);
        return result;
    }

    @Override
    public int getType() {
        return 0x00000043;
    }

    @Override
    public byte[] serialize() throws IOException {
        return this.encode(false);
    }

    @Override
    public short getErrCode() {
        return errCode;
    }

    /**
     * Returns null when the parsed count was 0.
     */
    public List<ActivityOutline> getActivities() {
        return activities;
    }

    public long getActivityTs() {
        return activityTs;
    }

    public boolean isAdjacent() {
        return adjacent;
    }

    @Override
    public String toString() {
        return "IncrementalActivityListResponse<errCode:" + errCode + ", activities:" + activities + ", activityTS:" + activityTs + ", adjacent:" + adjacent + ">";
    }
}
