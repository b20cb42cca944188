/*
 * Holds one timeline entry and converts it between a length-prefixed binary record, JSON text and
 * a debug string. readFrom reads the record's int length, then fills fields in a fixed order while
 * the read cursor stays inside that length, and finally moves the cursor to the record's end.
 * writeToBAOS emits the same fields in the same order into a scratch buffer and then prefixes the
 * byte count. readArrFrom reads an int count followed by that many records. The field order in the
 * reader and the writer must match exactly.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

//time line item
public class TimelineItemBean implements JsonConvertible {
	public long authUserid;
	public String authIconUrl;
	public String authNickname;
	public WeatherInfoBean weather;
	public long postTime;

	/**
	 * Written as a single byte; toJson emits it as a bare number, while the long fields are
	 * emitted as quoted strings.
	 */
	public byte timelineType;

	/**
	 * Each of these nested beans may be null; the writer stores null as a zero length and toJson
	 * renders it as {}.
	 */
	public TimeLineAddFriendBean data1;
	public TimeLineAlterNickBean data2;
	public TimeLineAlterIconBean data3;
	public TimeLineShareArticleBean data4;
	public TimeLineGetBadgeBean data5;
	public TimeLinePhotosBean data6;
	public TimeLineStartActivityBean data7;           //活动
	public TimeLineActivityResultBean data8;
	/**
	 * Lists may be null; the writer then emits a count of 0, so a null list and an empty list
	 * produce the same bytes.
	 */
	public List<LiveMessageBean> comments;
	public List<LiveMessageBean> emotions;
	/**
	 * Stored and written on its own; nothing checks it against comments.size().
	 */
	public int totalComments;
	public long timeLineID;
	public long referenceID;
	public long emotionTS;
	public long commentTS;
	public RecommendFriendDataBean data9;              //推荐好友


	/**
	 * Stores every argument as given, so the lists are shared with the caller. The argument order
	 * is the same as the wire order that readFrom depends on.
	 */
	public TimelineItemBean(long authUserid, String authIconUrl, String authNickname, WeatherInfoBean weather, long postTime, byte timelineType, TimeLineAddFriendBean data1, TimeLineAlterNickBean data2, TimeLineAlterIconBean data3, TimeLineShareArticleBean data4, TimeLineGetBadgeBean data5, TimeLinePhotosBean data6, TimeLineStartActivityBean data7, TimeLineActivityResultBean data8, List<LiveMessageBean> comments, List<LiveMessageBean> emotions, int totalComments, long timeLineID, long referenceID, long emotionTS, long commentTS, RecommendFriendDataBean data9) {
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
	}

	/**
	 * Reads an int count and then that many records. A count of 0 gives an empty list, and a
	 * record of length 0 becomes a null entry in the list.
	 */
	public static List<TimelineItemBean> readArrFrom(ByteArray buf) throws UnsupportedEncodingException {
		int len = buf.readInt();
		List<TimelineItemBean> retList = new ArrayList<TimelineItemBean>();
		for(int i = 0; i < len; i++) {
			TimelineItemBean a = TimelineItemBean.readFrom(buf);
			retList.add(a);
		}
		return retList;
	}

	/**
	 * Returns null when the length prefix is 0; otherwise the record body follows.
	 */
	public static TimelineItemBean readFrom(ByteArray buf) throws UnsupportedEncodingException {
		int len = buf.readInt();
		if(len == 0)
			return null;
		// fields missing from a shorter record keep their defaults
		int endCursor = buf.m_iReadCursor + len;
		// Java evaluates constructor arguments left to right, so each guard sees the cursor left
		// by the previous read. This ordering is what makes the per-field checks work.
		TimelineItemBean item = new TimelineItemBean(
		        buf.m_iReadCursor < endCursor ? buf.readLong() : 0,
		        buf.m_iReadCursor < endCursor ? buf.readString() : null,
		        buf.m_iReadCursor < endCursor ? buf.readString() : null,
		        buf.m_iReadCursor < endCursor ? WeatherInfoBean.readFrom(buf) : null,
		        buf.m_iReadCursor < endCursor ? buf.readLong() : 0,
		        buf.m_iReadCursor < endCursor ? buf.readByte() : 0,
		        buf.m_iReadCursor < endCursor ? TimeLineAddFriendBean.readFrom(buf) : null,
		        buf.m_iReadCursor < endCursor ? TimeLineAlterNickBean.readFrom(buf) : null,
		        buf.m_iReadCursor < endCursor ? TimeLineAlterIconBean.readFrom(buf) : null,
		        buf.m_iReadCursor < endCursor ? TimeLineShareArticleBean.readFrom(buf) : null,
		        buf.m_iReadCursor < endCursor ? TimeLineGetBadgeBean.readFrom(buf) : null,
		        buf.m_iReadCursor < endCursor ? TimeLinePhotosBean.readFrom(buf) : null,
		        buf.m_iReadCursor < endCursor ? TimeLineStartActivityBean.readFrom(buf) : null,
		        buf.m_iReadCursor < endCursor ? TimeLineActivityResultBean.readFrom(buf) : null,
		        buf.m_iReadCursor < endCursor ? LiveMessageBean.readArrFrom(buf) : null,
		        buf.m_iReadCursor < endCursor ? LiveMessageBean.readArrFrom(buf) : null,
		        buf.m_iReadCursor < endCursor ? buf.readInt() : 0,
		        buf.m_iReadCursor < endCursor ? buf.readLong() : 0,
		        buf.m_iReadCursor < endCursor ? buf.readLong() : 0,
		        buf.m_iReadCursor < endCursor ? buf.readLong() : 0,
		        buf.m_iReadCursor < endCursor ? buf.readLong() : 0,
		        buf.m_iReadCursor < endCursor ? RecommendFriendDataBean.readFrom(buf) : null);
		// skip any fields this version does not know
		buf.m_iReadCursor = endCursor;
		return item;
	}

	@Override
	public String toJson() {
		// Long fields are quoted, so postTime 5 becomes "postTime":"5", while timelineType and
		// totalComments stay bare numbers. Strings go through escapeForJson, and null nested beans
		// become {}.
		return "{" + "\"authUserid\":" + "\"" + authUserid + "\"" + "," + "\"authIconUrl\":" + Message.escapeForJson(authIconUrl) + "," + "\"authNickname\":" + Message.escapeForJson(authNickname) + "," + "\"weather\":" + (weather == null ? "{}" : weather.toJson()) + "," + "\"postTime\":" + "\"" + postTime + "\"" + "," + "\"timelineType\":" + timelineType + "," + "\"data1\":" + (data1 == null ? "{}" : data1.toJson()) + "," + "\"data2\":" + (data2 == null ? "{}" : data2.toJson()) + "," + "\"data3\":" + (data3 == null ? "{}" : data3.toJson()) + "," + "\"data4\":" + (data4 == null ? "{}" : data4.toJson()) + "," + "\"data5\":" + (data5 == null ? "{}" : data5.toJson()) + "," + "\"data6\":" + (data6 == null ? "{}" : data6.toJson()) + "," + "\"data7\":" + (data7 == null ? "{}" : data7.toJson()) + "," + "\"data8\":" + (data8 == null ? "{}" : data8.toJson()) + "," + "\"comments\":" + Message.arrToJson(comments) + "," + "\"emotions\":" + Message.arrToJson(emotions) + "," + "\"totalComments\":" + totalComments + "," + "\"timeLineID\":" + "\"" + timeLineID + "\"" + "," + "\"referenceID\":" + "\"" + referenceID + "\"" + "," + "\"emotionTS\":" + "\"" + emotionTS + "\"" + "," + "\"commentTS\":" + "\"" + commentTS + "\"" + "," + "\"data9\":" + (data9 == null ? "{}" : data9.toJson()) + "}";
	}

	@Override
	public String toString() {
		// A pipe separates each name from its value and a semicolon separates fields. Nested beans
		// use their own toString, and string concatenation prints null references as "null".
		return "TimelineItemBean{" + "authUserid|" + authUserid +  ';' + "authIconUrl|" + authIconUrl +  ';' + "authNickname|" + authNickname +  ';' + "weather|" + weather +  ';' + "postTime|" + postTime +  ';' + "timelineType|" + timelineType +  ';' + "data1|" + data1 +  ';' + "data2|" + data2 +  ';' + "data3|" + data3 +  ';' + "data4|" + data4 +  ';' + "data5|" + data5 +  ';' + "data6|" + data6 +  ';' + "data7|" + data7 +  ';' + "data8|" + data8 +  ';' + "comments|" + comments +  ';' + "emotions|" + emotions +  ';' + "totalComments|" + totalComments +  ';' + "timeLineID|" + timeLineID +  ';' + "referenceID|" + referenceID +  ';' + "emotionTS|" + emotionTS +  ';' + "commentTS|" + commentTS +  ';' + "data9|" + data9 + '}';
	}


	/**
	 * Builds the body in a scratch ByteArrayOutputStream so that its length is known before
	 * anything reaches out0. out0 receives the int size and then the body bytes.
	 */
	public void writeToBAOS(OutputStream out0) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		ByteArray.longToBAOS(out, authUserid);

		ByteArray.stringToBAOS(out, authIconUrl);

		ByteArray.stringToBAOS(out, authNickname);

		// The int 0 written here is the same marker that readFrom treats as a null record.
		if(weather == null) {
			ByteArray.intToBAOS(out, 0);
		} else {
			weather.writeToBAOS(out);
		}

		ByteArray.longToBAOS(out, postTime);

		ByteArray.byteToBAOS(out, timelineType);

		if(data1 == null) {
			ByteArray.intToBAOS(out, 0);
		} else {
			data1.writeToBAOS(out);
		}

		if(data2 == null) {
			ByteArray.intToBAOS(out, 0);
		} else {
			data2.writeToBAOS(out);
		}

		if(data3 == null) {
			ByteArray.intToBAOS(out, 0);
		} else {
			data3.writeToBAOS(out);
		}

		if(data4 == null) {
			ByteArray.intToBAOS(out, 0);
		} else {
			data4.writeToBAOS(out);
		}

		if(data5 == null) {
			ByteArray.intToBAOS(out, 0);
		} else {
			data5.writeToBAOS(out);
		}

		if(data6 == null) {
			ByteArray.intToBAOS(out, 0);
		} else {
			data6.writeToBAOS(out);
		}

		if(data7 == null) {
			ByteArray.intToBAOS(out, 0);
		} else {
			data7.writeToBAOS(out);
		}

		if(data8 == null) {
			ByteArray.intToBAOS(out, 0);
		} else {
			data8.writeToBAOS(out);
		}

		// Writes the count first, then each element; a null element inside the list is written as
		// a zero length.
		int comments_len = comments == null ? 0 : comments.size();
		ByteArray.intToBAOS(out, comments_len);
		for(int i_comments = 0; i_comments < comments_len; i_comments++) {
			LiveMessageBean _comments = comments.get(i_comments);
			if(_comments == null) {
				ByteArray.intToBAOS(out, 0);
			} else {
				_comments.writeToBAOS(out);
			}
		}

		int emotions_len = emotions == null ? 0 : emotions.size();
		ByteArray.intToBAOS(out, emotions_len);
		for(int i_emotions = 0; i_emotions < emotions_len; i_emotions++) {
			LiveMessageBean _emotions = emotions.get(i_emotions);
			if(_emotions == null) {
				ByteArray.intToBAOS(out, 0);
			} else {
				_emotions.writeToBAOS(out);
			}
		}

		// These scalars must stay in the same order as the constructor arguments in readFrom, or
		// every later field is read from the wrong bytes.
		ByteArray.intToBAOS(out, totalComments);

		ByteArray.longToBAOS(out, timeLineID);

		ByteArray.longToBAOS(out, referenceID);

		ByteArray.longToBAOS(out, emotionTS);

		ByteArray.longToBAOS(out, commentTS);

		// Because data9 comes last, a reader that stops before it still lands at the record end
		// through endCursor.
		if(data9 == null) {
			ByteArray.intToBAOS(out, 0);
		} else {
			data9.writeToBAOS(out);
		}

		// size counts only the body, not the prefix, which matches readFrom computing endCursor
		// from the cursor after len is read. For example, a 120-byte body gives a prefix of 120
		// followed by 120 bytes.
		byte[] bytes = out.toByteArray();
		int size = bytes.length;
		ByteArray.intToBAOS(out0, size);
		if(size > 0)
			out0.write(bytes);
	}
}
