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
	
	public static TimeLineActivityResult parse(PacketStream os) throws UnsupportedEncodingException {
		TimeLineActivityResult ret = null;
		int length = os.readInt();
		if (0 != length) {
			int pEnd = os.position + length;
			String comment = os.position < pEnd ? os.readString() : null;
			TimeLinePicLayoutBean photoLayout = os.position < pEnd ? cn.evvinix.run.message.TimeLinePicLayoutBean.parse(os) : null;
			String liveID = os.position < pEnd ? os.readString() : null;
			long activityID = os.position < pEnd ? os.readLong() : 0;
			byte visibility = os.position < pEnd ? os.readByte() : 0;
			TimeLinePhotosBean userShareInfo = os.position < pEnd ? cn.evvinix.run.message.TimeLinePhotosBean.parse(os) : null;
			RunDetail runDetailInfo = os.position < pEnd ? cn.evvinix.run.message.RunDetail.readFrom(os) : null;
			ret = new TimeLineActivityResult(comment , photoLayout, liveID, activityID, visibility, userShareInfo, runDetailInfo);
			os.position = pEnd;
		}
		return ret;
	}
	
	@Override
	public String toJsonString() {
        final StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }
	
	public void writeTo(OutputStream os) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		PacketStream.writeString(bo, comment);
		if (null == photoLayout) {
			PacketStream.writeInt(bo, 0);
		} else {
			photoLayout.writeTo(bo);
		}
		PacketStream.writeString(bo, liveID);
		PacketStream.writeLong(bo, activityID);
		PacketStream.writeByte(bo,  visibility);
		if (null == userShareInfo) {
			PacketStream.writeInt(bo, 0);
		} else {
			userShareInfo.writeTo(bo);
		}
		if (null == runDetailInfo) {
			PacketStream.writeInt(bo, 0);
		} else {
			runDetailInfo.writeTo(bo);
		}
		int length = bo.size();
		PacketStream.writeInt(os, length);
		if (length > 0) os.write(bo.toByteArray());
	}

	public void appendJson(final StringBuilder sb) {
        sb.append("{\"comment\":").append(quoteJson(comment));
        sb.append(",\"photoLayout\":");
        if (null == photoLayout) sb.append("{}");
        else photoLayout.appendJson(sb);
        sb.append(",\"liveID\":").append(quoteJson(liveID));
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
