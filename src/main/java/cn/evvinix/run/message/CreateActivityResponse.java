/*
 * Message of type 48, the type CreateActivityRequest's listener expects, holding an errCode, an
 * activityID, six strings and one flag, then the inherited msgId and timestamp. parseBody fills
 * the nine fields in a fixed order, and the getters expose most of them. encode writes the same
 * order. appendJson renders the long and the strings quoted.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class CreateActivityResponse extends Message2 {

    /**
     * Overrides Message2's getErrCode; it is parsed first, so a body holding only this short still
     * reports the code while every later field keeps its default.
     */
    protected short errCode;
    protected long activityID;
    protected String liveID;
    protected String friendTitle;
    protected String friendDesc;
    protected boolean wechatTimelineEnabled;
    protected String timelineTitle;
    protected String timelineDesc;
    protected String encryptedLiveID;

    @Override
    public String toJson(){
        StringBuilder builder = new StringBuilder();
        appendJson(builder);
        return builder.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 stream, int size) throws UnsupportedEncodingException {
        int start = stream.position;
        // end sits 16 bytes before the body end; each nested check reads the next field only while
        // position is short of end, so a body with just errCode and activityID, 10 bytes plus the
        // trailer, stops there with all strings null and wechatTimelineEnabled false.
        int end = start + size - 16;

        if (stream.position < end) {
                errCode = stream.readShort();
            if (stream.position < end) {
                    activityID = stream.readLong();
                if (stream.position < end) {
                        liveID = stream.readString();
                    if (stream.position < end) {
                            friendTitle = stream.readString();
                        if (stream.position < end) {
                                friendDesc = stream.readString();
                            if (stream.position < end) {
                                    // The flag sits between the string groups, so its place in the
                                    // order must match encode exactly.
                                    wechatTimelineEnabled = stream.readBoolean();
                                if (stream.position < end) {
                                        timelineTitle = stream.readString();
                                    if (stream.position < end) {
                                            timelineDesc = stream.readString();
                                        if (stream.position < end) {
                                                encryptedLiveID = stream.readString();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Skips any fields beyond encryptedLiveID so the trailer read stays aligned.
        stream.position = end;
        super.msgId = stream.readLong();
        super.timestamp = stream.readLong();

    }


    public void appendJson(StringBuilder sb){
        sb.append("{\"CreateActivityResponse\":{");

        sb.append("\"errCode\":").append(errCode);
        sb.append(",");
        // activityID is emitted as a quoted string while errCode stays a bare number.
        sb.append("\"activityID\":").append("\"").append(activityID).append("\"");
        sb.append(",");
        sb.append("\"liveID\":").append(quoteJson(liveID));
        sb.append(",");
        sb.append("\"friendTitle\":").append(quoteJson(friendTitle));
        sb.append(",");
        sb.append("\"friendDesc\":").append(quoteJson(friendDesc));
        sb.append(",");
        sb.append("\"wechatTimelineEnabled\":").append(wechatTimelineEnabled);
        sb.append(",");
        sb.append("\"timelineTitle\":").append(quoteJson(timelineTitle));
        sb.append(",");
        sb.append("\"timelineDesc\":").append(quoteJson(timelineDesc));
        sb.append(",");
        sb.append("\"encryptedLiveID\":").append(quoteJson(encryptedLiveID));
        sb.append("}}");
    }

    public byte[] encode(boolean compress) throws IOException {
        OutputStream out;
        ByteArrayOutputStream bytesOut;
        DeflaterOutputStream deOut = null;

        boolean doCompress = false;
        // Compression is used only if the argument is false and type 48 is in compressedTypes;
        // serialize passes false.
        if (!compress && compressedTypes.containsKey(48)) {
            doCompress = true;
        }

        if (doCompress) {
            bytesOut = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bytesOut, -2147483600); //type
            ByteBuffer2.writeInt(bytesOut, 0); // length pending
            deOut = new DeflaterOutputStream(bytesOut);
            out = deOut;
        } else {
            bytesOut = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bytesOut, 48); //type
            ByteBuffer2.writeInt(bytesOut, 0); // length pending
            out = bytesOut;
        }

        // The field order here mirrors parseBody; changing one without the other shifts every
        // later field read.
        ByteBuffer2.writeShort(out, errCode);
        ByteBuffer2.writeLong(out, activityID);
        ByteBuffer2.writeString(out, liveID);
        ByteBuffer2.writeString(out, friendTitle);
        ByteBuffer2.writeString(out, friendDesc);
        ByteBuffer2.writeBoolean(out, wechatTimelineEnabled);
        ByteBuffer2.writeString(out, timelineTitle);
        ByteBuffer2.writeString(out, timelineDesc);
        ByteBuffer2.writeString(out, encryptedLiveID);
        ByteBuffer2.writeLong(out, super.msgId);
        ByteBuffer2.writeLong(out, super.timestamp);

        if (doCompress) {
            deOut.finish();
            deOut.close();
        }

        byte[] allBytes = bytesOut.toByteArray();
        bytesOut.close();
        // The length at offset 4 counts all bytes after the 8-byte header, compressed or not, and
        // varies with the six string lengths.
        ByteBuffer2.writeInt(allBytes, 4, allBytes.length - 8);
        return allBytes;
    }

    @Override
    public int getType() {
        return 48;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }


    @Override
    public short getErrCode() {
        return errCode;
    }

    public long getActivityID() {
        return activityID;
    }

    public String getLiveID() {
        return liveID;
    }

    public String getFriendTitle() {
        return friendTitle;
    }

    public String getFriendDesc() {
        return friendDesc;
    }

    public String getTimelineTitle() {
        return timelineTitle;
    }

    public String getTimelineDesc() {
        return timelineDesc;
    }

    public String getEncryptedLiveID() {
        return encryptedLiveID;
    }


    @Override
    public String toString(){
        return "CreateActivityResponse<errCode:" + errCode + ", activityID:" + activityID + ", liveID:" + liveID + ", friendTitle:" + friendTitle + ", friendDesc:" + friendDesc + ", wechatTimelineEnabled:" + wechatTimelineEnabled + ", timelineTitle:" + timelineTitle + ", timelineDesc:" + timelineDesc + ", encryptedLiveID:" + encryptedLiveID + ">";
    }
}
