/*
 * Pairs a user with an activity summary and a recommendation reason as one length-prefixed record,
 * and reads counted lists of such records. readList reads a count and calls readFrom per entry.
 * readFrom reads the record length, then up to three nested records in fixed order, and jumps to
 * the record's end. writeTo buffers the three parts so their total length can be written first,
 * and appendJson renders each missing part as {}.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class RecommendFriendInfo implements JsonConvertible {

	// member declaration
	public SimpleUserInfoBean user;
	public ActivitySummery summery;
	public RecommendReason recommendReason;

	// constructor
	public RecommendFriendInfo(SimpleUserInfoBean user, ActivitySummery summery,
	    RecommendReason recommendReason) {
		this.user = user;
		this.summery = summery;
		this.recommendReason = recommendReason;
	}
	
	public static RecommendFriendInfo readFrom(ByteBuffer2 buf) throws UnsupportedEncodingException {
		
		SimpleUserInfoBean user = null;
		ActivitySummery summery = null;
		RecommendReason recommendReason = null;
		RecommendFriendInfo record = null;
		// A zero length means no record, and null is returned without touching the three parts.
		int dataLen = buf.readInt();
		if (dataLen != 0) {
			int dataOffset = buf.position + dataLen;
			// Each nested read is guarded by the end offset, so a shorter record leaves later
			// parts null. Bytes left over in a longer record are skipped by the jump below.
			if (buf.position < dataOffset)	user= SimpleUserInfoBean.read(buf);
			if (buf.position < dataOffset)	summery= ActivitySummery.parse(buf);
			if (buf.position < dataOffset)	recommendReason = RecommendReason.readFrom(buf);
			record = new RecommendFriendInfo(user, summery, recommendReason);
			buf.position = dataOffset;
		}
		return record;	
	}

	/**
	 * A count of 0 or less gives an empty list, and each zero-length entry adds a null element, so
	 * positions in the list match positions on the wire.
	 */
	public static List<RecommendFriendInfo> readList(ByteBuffer2 buf) throws UnsupportedEncodingException {
		int listLen = buf.readInt();
		List<RecommendFriendInfo> list = new ArrayList<RecommendFriendInfo>();
		for (int i = 0; i < listLen; i++) {
			list.add(RecommendFriendInfo.readFrom(buf));
		}
		return list;
	}

	
	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}
	/**
	 * The order user, summery, recommendReason must match readFrom. A missing part is written as a
	 * zero length so the parts after it keep their places.
	 */
	public void writeTo(OutputStream out) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		if (user == null) {
			ByteBuffer2.writeInt(baos, 0);
		}
		else {
			user.write(baos);
		}
		
		if (summery == null) {
			ByteBuffer2.writeInt(baos, 0);
		}
		else {
			summery.writeTo(baos);
		}
		
		if (recommendReason == null) {
			ByteBuffer2.writeInt(baos, 0);
		}
		else {
			recommendReason.writeTo(baos);
		}
		
		// The size covers only the buffered parts; the 4-byte length itself is written outside it.
		int dataLen = baos.size();
		ByteBuffer2.writeInt(out, dataLen);
		if (dataLen > 0) {
			out.write(baos.toByteArray());
		}
	}
	
	/**
	 * Missing parts appear as {} rather than null, so consumers always find an object under each
	 * key.
	 */
	public void appendJson(StringBuilder sb) {
	    
		sb.append("{\"user\":");
		if (user == null) {
			sb.append("{}");
		}
		else {
			user.appendJson(sb);
		}
		sb.append(",\"summery\":");
		if (summery == null) {
			sb.append("{}");
		}
		else {
			summery.appendJson(sb);
		}
		sb.append(",\"recommendReason\":");
		if (recommendReason == null) {
			sb.append("{}");
		}
		else {
			recommendReason.appendJson(sb);
		}
		sb.append("}");
	    
    }
	// toString
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("RecommendFriendInfoBean{");
		sb.append("user|").append(user).append(";");
		sb.append("summery|").append(summery).append(";");
		sb.append("recommendReason|").append(recommendReason);
		sb.append("}");
		return sb.toString();
	}
}
