/*
 * Moves one timeline entry between its binary wire form and JSON or debug text. parse reads a
 * length-prefixed record field by field, stopping at the record's end, and hands every value to
 * the constructor. write lays the same fields out in the same order into a scratch buffer and then
 * emits the buffer's size followed by its bytes, so write and parse mirror each other. Nested
 * beans and the comment and emotion lists are encoded by their own classes. A null nested object
 * goes out as a single zero int.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TimelineItem implements JsonConvertible {
	public long authUserid;
	public String authIconUrl;
	public String authNickname;
	public WeatherInfoBean weather;
	public long postTime;
	public byte timelineType;
	public TimeLineAddFriendBean data1;
	public TimeLineAlterNickBean data2;
	public TimeLineAlterIconBean data3;
	public TimeLineShareArticleBean data4;
	public TimeLineGetBadgeBean data5;
	public TimeLinePhotosBean data6;
	public TimeLineStartActivityBean data7;
	public TimeLineActivityResult data8;
	public List<LiveMessageBean> comments;
	public List<LiveMessageBean> emotions;
	public int totalComments;
	public long timeLineID;
	public long referenceID;
	public long emotionTS;
	public long commentTS;
	public RecommendFriendData data9;
	public TimeLineTrainPlanInfoBean data10;

	/**
	 * Stores each argument as given, with no copying or checks, so the two lists stay shared with
	 * the caller and any of the nested beans may be null.
	 */
	public TimelineItem(long authUserid, String authIconUrl,
            String authNickname, WeatherInfoBean weather, long postTime,
            byte timelineType, TimeLineAddFriendBean data1,
            TimeLineAlterNickBean data2, TimeLineAlterIconBean data3,
            TimeLineShareArticleBean data4, TimeLineGetBadgeBean data5,
            TimeLinePhotosBean data6, TimeLineStartActivityBean data7,
            TimeLineActivityResult data8, List<LiveMessageBean> comments,
            List<LiveMessageBean> emotions, int totalComments, long timeLineID,
            long referenceID, long emotionTS, long commentTS,
            RecommendFriendData data9, TimeLineTrainPlanInfoBean data10) {
    	super();
	    this.authUserid = authUserid;
	    this.authIconUrl = authIconUrl;
	    this.authNickname = authNickname;
	    this.weather = weather;
	    this.postTime = postTime;
	    this.timelineType = timelineType;
	    this.data1 = data1;
	    this.data2 = data2;
	    this.data3 = data3;
	    this.data4 = data4;
	    this.data5 = data5;
	    this.data6 = data6;
	    this.data7 = data7;
	    this.data8 = data8;
	    this.comments = comments;
	    this.emotions = emotions;
	    this.totalComments = totalComments;
	    this.timeLineID = timeLineID;
	    this.referenceID = referenceID;
	    this.emotionTS = emotionTS;
	    this.commentTS = commentTS;
	    this.data9 = data9;
	    this.data10 = data10;
    }

	/**
	 * Rebuilds an item from the record at data.position and leaves the buffer positioned just past
	 * that record. A record with zero length yields null rather than an empty item, which is how
	 * write's zero marker for a null item comes back.
	 */
	public static TimelineItem parse(ByteBuffer2 data)
	        throws UnsupportedEncodingException {
		TimelineItem ret = null;
		// The prefix counts only the body bytes that follow it, so the record ends at the current
		// position plus this value.
		int length = data.readInt();
		if (length == 0)
			return ret;
		// Every read below checks against this end, so a shorter record from an older sender still
		// parses. Fields past the end keep their defaults (0 or null). For example, a 25-byte body
		// fills authUserid and then runs out partway through, so later fields are not read.
		int position = data.position + length;
		long authUserid = 0;
		if (data.position < position)
			authUserid = data.readLong();
		String authIconUrl = null;
		if (data.position < position)
			authIconUrl = data.readString();
		String authNickname = null;
		if (data.position < position)
			authNickname = data.readString();
		WeatherInfoBean weather = null;
		if (data.position < position)
			weather = WeatherInfoBean.read(data);
		long postTime = 0;
		if (data.position < position)
			postTime = data.readLong();
		byte timelineType = 0;
		if (data.position < position)
			timelineType = data.readByte();
		// Each nested parse advances data.position by itself, so the order of these calls must
		// match the order used in write exactly.
		TimeLineAddFriendBean data1 = null;
		if (data.position < position)
			data1 = TimeLineAddFriendBean.parse(data);
		TimeLineAlterNickBean data2 = null;
		if (data.position < position)
			data2 = TimeLineAlterNickBean.parse(data);
		TimeLineAlterIconBean data3 = null;
		if (data.position < position)
			data3 = TimeLineAlterIconBean.parse(data);
		TimeLineShareArticleBean data4 = null;
		if (data.position < position)
			data4 = TimeLineShareArticleBean.parse(data);
		TimeLineGetBadgeBean data5 = null;
		if (data.position < position)
			data5 = TimeLineGetBadgeBean.parse(data);
		TimeLinePhotosBean data6 = null;
		if (data.position < position)
			data6 = TimeLinePhotosBean.parse(data);
		TimeLineStartActivityBean data7 = null;
		if (data.position < position)
			data7 = TimeLineStartActivityBean.parse(data);
		TimeLineActivityResult data8 = null;
		if (data.position < position)
			data8 = TimeLineActivityResult.parse(data);
		// Comments and emotions share one list format: a count followed by the entries, as write
		// lays it out.
		List<LiveMessageBean> comments = null;
		if (data.position < position)
			comments = LiveMessageBean.parseList(data);
		List<LiveMessageBean> emotions = null;
		if (data.position < position)
			emotions = LiveMessageBean.parseList(data);
		int totalComments = 0;
		if (data.position < position)
			totalComments = data.readInt();
		long timeLineID = 0;
		if (data.position < position)
			timeLineID = data.readLong();
		long referenceID = 0;
		if (data.position < position)
			referenceID = data.readLong();
		long emotionTS = 0;
		if (data.position < position)
			emotionTS = data.readLong();
		long commentTS = 0;
		if (data.position < position)
			commentTS = data.readLong();
		RecommendFriendData data9 = null;
		if (data.position < position)
			data9 = RecommendFriendData.readFrom(data);
		TimeLineTrainPlanInfoBean data10 = null;
		if (data.position < position)
			data10 = TimeLineTrainPlanInfoBean.parse(data);
		// Defaulted values from the guards above pass straight into the constructor, so a
		// truncated record gives an item with zero and null fields instead of an exception.
		ret = new TimelineItem(authUserid, authIconUrl, authNickname, weather,
		        postTime, timelineType, data1, data2, data3, data4, data5,
		        data6, data7, data8, comments, emotions, totalComments,
		        timeLineID, referenceID, emotionTS, commentTS, data9, data10);

		// Jumping to the recorded end skips any trailing fields this version does not read, which
		// keeps the next record aligned.
		data.position = position;
		return ret;
	}

	/**
	 * Reads a count and then that many records. A record of length zero adds a null entry, so
	 * callers must expect nulls in the returned list.
	 */
	public static List<TimelineItem> parseList(ByteBuffer2 buf)
	        throws UnsupportedEncodingException {
		int length = buf.readInt();
		List<TimelineItem> ret = new ArrayList<TimelineItem>();
		for (int i = 0; i < length; i++) {
			ret.add(parse(buf));
		}

		return ret;
	}

	@Override
	public String toJson() {
		StringBuilder b = new StringBuilder();
		appendJson(b);
		return b.toString();
	}

	/**
	 * The body is built in a separate buffer first, because its length has to be known before it
	 * can be written as the prefix that parse relies on.
	 */
	public void write(OutputStream out) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ByteBuffer2.writeLong(buf, authUserid);

		ByteBuffer2.writeString(buf, authIconUrl);

		ByteBuffer2.writeString(buf, authNickname);

		// A lone zero int stands for a missing nested object. This keeps the field order fixed, so
		// the fields after it stay where parse expects them.
		if (weather == null)
			ByteBuffer2.writeInt(buf, 0);
		else
			weather.writeTo(buf);

		ByteBuffer2.writeLong(buf, postTime);

		ByteBuffer2.writeByte(buf, timelineType);

		if (data1 == null)
			ByteBuffer2.writeInt(buf, 0);
		else
			data1.writeTo(buf);

		if (data2 == null)
			ByteBuffer2.writeInt(buf, 0);
		else
			data2.writeTo(buf);

		if (data3 == null)
			ByteBuffer2.writeInt(buf, 0);
		else
			data3.writeTo(buf);

		if (data4 == null)
			ByteBuffer2.writeInt(buf, 0);
		else
			data4.write(buf);

		if (data5 == null)
			ByteBuffer2.writeInt(buf, 0);
		else
			data5.writeTo(buf);

		if (data6 == null)
			ByteBuffer2.writeInt(buf, 0);
		else
			data6.writeTo(buf);

		if (data7 == null)
			ByteBuffer2.writeInt(buf, 0);
		else
			data7.write(buf);

		if (data8 == null)
			ByteBuffer2.writeInt(buf, 0);
		else
			data8.writeTo(buf);

		// A null list and an empty list both encode as count 0. Null elements inside a list are
		// written as a zero int in place of the element.
		int commentsLength = comments == null ? 0 : comments.size();
		ByteBuffer2.writeInt(buf, commentsLength);
		for (int i = 0; i < commentsLength; i++) {
			LiveMessageBean obj = comments.get(i);
			if (obj == null)
				ByteBuffer2.writeInt(buf, 0);
			else
				obj.write(buf);
		}
		int emotionsLength = emotions == null ? 0 : emotions.size();
		ByteBuffer2.writeInt(buf, emotionsLength);
		for (int i = 0; i < emotionsLength; i++) {
			LiveMessageBean obj = emotions.get(i);
			if (obj == null)
				ByteBuffer2.writeInt(buf, 0);
			else
				obj.write(buf);
		}
		ByteBuffer2.writeInt(buf, totalComments);

		ByteBuffer2.writeLong(buf, timeLineID);

		ByteBuffer2.writeLong(buf, referenceID);

		ByteBuffer2.writeLong(buf, emotionTS);

		ByteBuffer2.writeLong(buf, commentTS);

		if (data9 == null)
			ByteBuffer2.writeInt(buf, 0);
		else
			data9.writeTo(buf);

		if (data10 == null)
			ByteBuffer2.writeInt(buf, 0);
		else
			data10.write(buf);

		// The prefix holds the body size only, not the four prefix bytes, which matches how parse
		// computes its end position.
		int length = buf.size();
		ByteBuffer2.writeInt(out, length);
		if (length > 0)
			out.write(buf.toByteArray());
	}

	/**
	 * Appends one JSON object with every field present. Long values are written as quoted strings,
	 * while int and byte values stay bare numbers. A null nested bean becomes {} and never null.
	 */
	public void appendJson(StringBuilder b) {
		b.append("{\"authUserid\":").append("\"").append(authUserid).append("\"");
		b.append(",\"authIconUrl\":").append(Message2.quoteJson(authIconUrl));
		b.append(",\"authNickname\":").append(Message2.quoteJson(authNickname));
		b.append(",\"weather\":");
		if (weather == null)
			b.append("{}");
		else
			weather.appendJson(b);
		b.append(",\"postTime\":").append("\"").append(postTime).append("\"");
		b.append(",\"timelineType\":").append(timelineType);
		b.append(",\"data1\":");
		if (data1 == null)
			b.append("{}");
		else
			data1.appendJson(b);
		b.append(",\"data2\":");
		if (data2 == null)
			b.append("{}");
		else
			data2.appendJson(b);
		b.append(",\"data3\":");
		if (data3 == null)
			b.append("{}");
		else
			data3.appendJson(b);
		b.append(",\"data4\":");
		if (data4 == null)
			b.append("{}");
		else
			data4.appendJson(b);
		b.append(",\"data5\":");
		if (data5 == null)
			b.append("{}");
		else
			data5.appendJson(b);
		b.append(",\"data6\":");
		if (data6 == null)
			b.append("{}");
		else
			data6.appendJson(b);
		b.append(",\"data7\":");
		if (data7 == null)
			b.append("{}");
		else
			data7.appendJson(b);
		b.append(",\"data8\":");
		if (data8 == null)
			b.append("{}");
		else
			data8.appendJson(b);
		b.append(",\"comments\":");
		// The lists are rendered by the shared Message2 helper, so null handling for them follows
		// that helper rather than the {} rule used for the beans.
		Message2.appendList(comments, b);
		b.append(",\"emotions\":");
		Message2.appendList(emotions, b);
		b.append(",\"totalComments\":").append(totalComments);
		b.append(",\"timeLineID\":").append("\"").append(timeLineID).append("\"");
		b.append(",\"referenceID\":").append("\"").append(referenceID).append("\"");
		b.append(",\"emotionTS\":").append("\"").append(emotionTS).append("\"");
		b.append(",\"commentTS\":").append("\"").append(commentTS).append("\"");
		b.append(",\"data9\":");
		if (data9 == null)
			b.append("{}");
		else
			data9.appendJson(b);
		b.append(",\"data10\":");
		if (data10 == null)
			b.append("{}");
		else
			data10.appendJson(b);
		b.append("}");
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("TimelineItemBean{");
		b.append("authUserid|").append(authUserid);
		b.append(";authIconUrl|").append(authIconUrl);
		b.append(";authNickname|").append(authNickname);
		b.append(";weather|").append(weather);
		b.append(";postTime|").append(postTime);
		b.append(";timelineType|").append(timelineType);
		b.append(";data1|").append(data1);
		b.append(";data2|").append(data2);
		b.append(";data3|").append(data3);
		b.append(";data4|").append(data4);
		b.append(";data5|").append(data5);
		b.append(";data6|").append(data6);
		b.append(";data7|").append(data7);
		b.append(";data8|").append(data8);
		b.append(";comments|").append(comments);
		b.append(";emotions|").append(emotions);
		b.append(";totalComments|").append(totalComments);
		b.append(";timeLineID|").append(timeLineID);
		b.append(";referenceID|").append(referenceID);
		b.append(";emotionTS|").append(emotionTS);
		b.append(";commentTS|").append(commentTS);
		b.append(";data9|").append(data9);
		b.append(";data10|").append(data10);
		b.append("}");
		return b.toString();
	}

}
