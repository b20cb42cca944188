/*
 * Holds one timeline entry's activity data (comment, picture layout, live ID, activity ID,
 * visibility, share info and run details) and converts it to and from a length-prefixed binary
 * record and to JSON. parse and writeTo mirror each other. writeTo buffers the fields to learn
 * their size, writes that size as an int, then writes the bytes. parse uses the size to bound its
 * reads and to skip to the record's end.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class TimeLineActivityResult implements JsonConvertible {
	public String comment;
	public TimeLinePicLayoutBean photoLayout;
	public String liveID;
	public long activityID;
	public byte visibility;
	public TimeLinePhotosBean userShareInfo;
	public RunDetail runDetailInfo;
	
	public TimeLineActivityResult(String comment, TimeLinePicLayoutBean photoLayout, String liveID, long activityID, byte visibility, TimeLinePhotosBean userShareInfo, RunDetail runDetailInfo) {
		this.comment = comment;
		this.photoLayout = photoLayout;
		this.liveID = liveID;
		this.activityID = activityID;
		this.visibility = visibility;
		this.userShareInfo = userShareInfo;
		this.runDetailInfo = runDetailInfo;
	}
	
	public static TimeLineActivityResult parse(ByteBuffer2 os) throws UnsupportedEncodingException {
		TimeLineActivityResult ret = null;
		// A zero length means the writer had a null value, so null is returned without reading
		// further.
		int length = os.readInt();
		if (0 != length) {
			int pEnd = os.position + length;
			// Each field is read only if bytes remain before pEnd, so a shorter record still
			// parses and leaves its later fields null or 0.
			String comment = os.position < pEnd ? os.readString() : null;
			TimeLinePicLayoutBean photoLayout = os.position < pEnd ? cn.evvinix.run.message.TimeLinePicLayoutBean.parse(os) : null;
			String liveID = os.position < pEnd ? os.readString() : null;
			long activityID = os.position < pEnd ? os.readLong() : 0;
			byte visibility = os.position < pEnd ? os.readByte() : 0;
			TimeLinePhotosBean userShareInfo = os.position < pEnd ? cn.evvinix.run.message.TimeLinePhotosBean.parse(os) : null;
			RunDetail runDetailInfo = os.position < pEnd ? cn.evvinix.run.message.RunDetail.readFrom(os) : null;
			ret = new TimeLineActivityResult(comment , photoLayout, liveID, activityID, visibility, userShareInfo, runDetailInfo);
			// Moving to pEnd skips fields this class does not read and keeps the stream aligned
			// for whatever follows.
			os.position = pEnd;
		}
		return ret;
	}
	
	@Override
	public String toJson() {
        final StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }
	
	public void writeTo(OutputStream os) throws IOException {
		// The body is built in a separate buffer first because its size must be written before it.
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ByteBuffer2.writeString(bo, comment);
		// A null nested bean is written as a 4-byte zero length.
		if (null == photoLayout) {
			ByteBuffer2.writeInt(bo, 0);
		} else {
			photoLayout.writeTo(bo);
		}
		ByteBuffer2.writeString(bo, liveID);
		ByteBuffer2.writeLong(bo, activityID);
		ByteBuffer2.writeByte(bo,  visibility);
		if (null == userShareInfo) {
			ByteBuffer2.writeInt(bo, 0);
		} else {
			userShareInfo.writeTo(bo);
		}
		if (null == runDetailInfo) {
			ByteBuffer2.writeInt(bo, 0);
		} else {
			runDetailInfo.writeTo(bo);
		}
		int length = bo.size();
		ByteBuffer2.writeInt(os, length);
		if (length > 0) os.write(bo.toByteArray());
	}

	public void appendJson(final StringBuilder sb) {
        sb.append("{\"comment\":").append(Message2.quoteJson(comment));
        sb.append(",\"photoLayout\":");
        if (null == photoLayout) sb.append("{}");
        else photoLayout.appendJson(sb);
        sb.append(",\"liveID\":").append(Message2.quoteJson(liveID));
        // activityID is emitted as a JSON string, so readers that parse numbers as doubles keep
        // every digit of the 64-bit value.
        sb.append(",\"activityID\":").append("\"").append(activityID).append("\"");
        sb.append(",\"visibility\":").append(visibility);
        sb.append(",\"userShareInfo\":");
        if (null == userShareInfo) sb.append("{}");
        else userShareInfo.appendJson(sb);
        sb.append(",\"runDetailInfo\":");
        if (null == runDetailInfo) sb.append("{}");
        else runDetailInfo.appendJson(sb);
        sb.append("}");
    }

	@Override
	public String toString() {
		return "TimeLineActivityResultBean{comment|" + comment + ";photoLayout|" + photoLayout + ";liveID|" + liveID + ";activityID|" + activityID + ";visibility|" + visibility + ";userShareInfo|" + userShareInfo + ";runDetailInfo|" + runDetailInfo + "}";
	}
}
