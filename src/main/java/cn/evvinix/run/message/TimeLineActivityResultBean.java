/*
 * Holds one timeline activity result (comment, photo layout, live ID, activity ID and visibility)
 * and converts it to and from a length-prefixed binary record, and to JSON and debug text.
 * readFrom reads an int length and then the fields in a fixed order, stopping at the record's end.
 * writeToBAOS writes the fields in that same order after buffering them, so the length can be
 * written before the body. readArrFrom reads an int count followed by that many records.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TimeLineActivityResultBean implements JsonConvertible{

    public TimeLinePicLayoutBean photoLayout;
    public String liveID;
    public String comment;
    public long activityID;
    public byte visibility;

    public TimeLineActivityResultBean(
        String tmp_comment,
        TimeLinePicLayoutBean tmp_photoLayout,
        String tmp_liveID,
        long tmp_activityID,
        byte tmp_visibility)
    {
        comment = tmp_comment;
        photoLayout = tmp_photoLayout;
        liveID = tmp_liveID;
        activityID = tmp_activityID;
        visibility = tmp_visibility;
    }

    public static List<TimeLineActivityResultBean> readArrFrom(ByteArray bytes) throws UnsupportedEncodingException {
        // A zero or negative count gives an empty list; entries can be null because readFrom
        // returns null for a zero-length record.
        int arrLen = bytes.readInt();
        List<TimeLineActivityResultBean> arr = new ArrayList<>();
        for (int i=0; i<arrLen; i++) {
            arr.add(TimeLineActivityResultBean.readFrom(bytes));
        }
        return arr;
    }

    public static TimeLineActivityResultBean readFrom(ByteArray bytes) throws UnsupportedEncodingException {
        TimeLineActivityResultBean instance = null;
        int dataLen = bytes.readInt();
        // A zero length marks an absent record, so null is returned and only the prefix is
        // consumed.
        if (dataLen != 0) {
            // Each field is read only while the cursor is before readEnd, so a shorter record
            // leaves the later fields null or zero instead of reading into the next record.
            int readEnd = bytes.m_iReadCursor + dataLen;
            String comment = bytes.m_iReadCursor < readEnd ? bytes.readString() : null;
            TimeLinePicLayoutBean photoLayout = bytes.m_iReadCursor < readEnd ? TimeLinePicLayoutBean.readFrom(bytes) : null;
            String liveID = bytes.m_iReadCursor < readEnd ? bytes.readString() : null;
            long activityID = bytes.m_iReadCursor < readEnd ? bytes.readLong() : 0;
            byte visibility = bytes.m_iReadCursor < readEnd ? bytes.readByte() : 0;
            instance = new TimeLineActivityResultBean(comment, photoLayout, liveID, activityID, visibility);
            // Jumping to readEnd skips any extra trailing bytes, which keeps the cursor aligned
            // for the next record.
            bytes.m_iReadCursor = readEnd;
        }
        return instance;
    }

    @Override
    public String toJson() {
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        builder.append("\"comment\":");
        builder.append(Message.escapeForJson(comment));
        builder.append(',');
        builder.append("\"photoLayout\":");
        // A null layout is emitted as an empty JSON object rather than null.
        builder.append(photoLayout == null ? "{}" : photoLayout.toJson());
        builder.append(',');
        builder.append("\"liveID\":");
        builder.append(Message.escapeForJson(liveID));
        builder.append(',');
        builder.append("\"activityID\":");
        // activityID is written as a quoted string, not as a JSON number.
        builder.append('"');
        builder.append(activityID);
        builder.append('"');
        builder.append(',');
        builder.append("\"visibility\":");
        builder.append(visibility);
        builder.append('}');
        return builder.toString();
    }

    @Override
    public String toString() {
        return "TimeLineActivityResultBean{" +
            "comment|" + comment +
            ";photoLayout|" + photoLayout +
            ";liveID|" + liveID +
            ";activityID|" + activityID +
            ";visibility|" + visibility +
            "}";
    }

    public void writeToBAOS(OutputStream baos) throws IOException {
        // The fields are buffered first because the body's byte length must be written before the
        // body itself.
        ByteArrayOutputStream dataBAOS = new ByteArrayOutputStream();
        ByteArray.stringToBAOS(dataBAOS, comment);
        if (photoLayout == null) {
            // A null layout is written as a zero length prefix, the same marker that this class's
            // readFrom treats as an absent record.
            ByteArray.intToBAOS(dataBAOS, 0);
        } else {
            photoLayout.writeToBAOS(dataBAOS);
        }
        ByteArray.stringToBAOS(dataBAOS, liveID);
        ByteArray.longToBAOS(dataBAOS, activityID);
        ByteArray.byteToBAOS(dataBAOS, visibility);
        int dataLen = dataBAOS.size();
        ByteArray.intToBAOS(baos, dataLen);
        if (dataLen > 0) {
            baos.write(dataBAOS.toByteArray());
        }
    }
}
