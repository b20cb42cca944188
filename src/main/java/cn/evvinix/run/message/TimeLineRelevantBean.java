/*
 * Packs a nested LiveMessageBean followed by timeline and owner fields into a single
 * length-prefixed block, and decodes such blocks singly or as a counted list. writeTo buffers the
 * fields to learn their size, then writes the int length and the bytes. parse reads the length,
 * reads each field only while the block has room, and then jumps to the block end. The ten fields
 * must keep the same order in both methods, because only their position identifies them.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TimeLineRelevantBean implements JsonConvertible {
	public LiveMessageBean lmb;
	public long				timelineID;
	public String			timelineAbstract;
	public String			timelineThumb;
	public String			liveID;
	public long				timeLineOwnerUserid;
	public String			timeLineOwnerIconUrl;
	public String			timeLineOwnerNickname;
	/**
	 * Stored as a single byte in the encoding and emitted as a plain number in JSON.
	 */
	public byte				timelineType;
	public String			groupID;

	public TimeLineRelevantBean(LiveMessageBean lmb, long timelineID, String timelineAbstract,
			String timelineThumb, String liveID, long timeLineOwnerUserid,
			String timeLineOwnerIconUrl, String timeLineOwnerNickname,
			byte timelineType, String groupID) {
		this.lmb = lmb;
		this.timelineID = timelineID;
		this.timelineAbstract = timelineAbstract;
		this.timelineThumb = timelineThumb;
		this.liveID = liveID;
		this.timeLineOwnerUserid = timeLineOwnerUserid;
		this.timeLineOwnerIconUrl = timeLineOwnerIconUrl;
		this.timeLineOwnerNickname = timeLineOwnerNickname;
		this.timelineType = timelineType;
		this.groupID = groupID;
	}

	public static TimeLineRelevantBean parse(ByteBuffer2 bb) throws UnsupportedEncodingException {

		TimeLineRelevantBean tlrb = null;

		int tlrbLen = bb.readInt();
		// A zero length returns null. Otherwise, trailing fields absent from a short block keep
		// their defaults of null, 0 or (byte) 0.
		if (tlrbLen != 0) {
			final int tlrbEnd = bb.position + tlrbLen;

			LiveMessageBean b0 = null;
			if (bb.position < tlrbEnd) {
				// LiveMessageBean.parse consumes its own encoding; the position check above only
				// confirms that bytes remain.
				b0 = LiveMessageBean.parse(bb);
			}

			long timelineID = 0;
			if (bb.position < tlrbEnd) {
				timelineID = bb.readLong();
			}

			String timelineAbstract = null;
			if (bb.position < tlrbEnd) {
				timelineAbstract = bb.readString();
			}

			String timelineThumb = null;
			if (bb.position < tlrbEnd) {
				timelineThumb = bb.readString();
			}

			String liveID = null;
			if (bb.position < tlrbEnd) {
				liveID = bb.readString();
			}

			long timeLineOwnerUserid = 0;
			if (bb.position < tlrbEnd) {
				timeLineOwnerUserid = bb.readLong();
			}

			String timeLineOwnerIconUrl = null;
			if (bb.position < tlrbEnd) {
				timeLineOwnerIconUrl = bb.readString();
			}

			String timeLineOwnerNickname = null;
			if (bb.position < tlrbEnd) {
				timeLineOwnerNickname = bb.readString();
			}

			byte timelineType = 0;
			if (bb.position < tlrbEnd) {
				timelineType = bb.readByte();
			}

			String groupID = null;
			if (bb.position < tlrbEnd) {
				groupID = bb.readString();
			}

			tlrb = new TimeLineRelevantBean(b0, timelineID, timelineAbstract, timelineThumb, liveID, timeLineOwnerUserid, timeLineOwnerIconUrl, timeLineOwnerNickname, timelineType, groupID);

			// Realigning here makes any bytes beyond groupID inside the block harmless and keeps
			// the next item in a list aligned.
			bb.position = tlrbEnd;
		}

		return tlrb;
	}

	public static List<TimeLineRelevantBean> parseList(ByteBuffer2 bb) throws UnsupportedEncodingException {
		final int len = bb.readInt();

		// A negative count throws IllegalArgumentException before any list is allocated; zero
		// gives an empty list.
		if (len < 0) {
			throw new IllegalArgumentException("Illegal list length: " + len);
		}

		ArrayList<TimeLineRelevantBean> a = new ArrayList<TimeLineRelevantBean>();
		for (int i = 0; i < len; i++) {
			// Elements may be null when their block length is 0.
			a.add(parse(bb));
		}

		return a;
	}

	@Override
	public String toJson(){
		StringBuilder sb = new StringBuilder();
		this.appendJson(sb);

		return sb.toString();
	}

	public void writeTo(OutputStream os) throws IOException {

		ByteArrayOutputStream tlrbLenBaos = new ByteArrayOutputStream();

		if (this.lmb == null) {
			// A null lmb is written as int 0. The nested bean is written through write, not
			// writeTo.
			ByteBuffer2.writeInt(tlrbLenBaos, 0);
		}
		else {
			this.lmb.write(tlrbLenBaos);
		}

		ByteBuffer2.writeLong(tlrbLenBaos, this.timelineID);

		ByteBuffer2.writeString(tlrbLenBaos, this.timelineAbstract);

		ByteBuffer2.writeString(tlrbLenBaos, this.timelineThumb);

		ByteBuffer2.writeString(tlrbLenBaos, this.liveID);

		ByteBuffer2.writeLong(tlrbLenBaos, this.timeLineOwnerUserid);

		ByteBuffer2.writeString(tlrbLenBaos, this.timeLineOwnerIconUrl);

		ByteBuffer2.writeString(tlrbLenBaos, this.timeLineOwnerNickname);

		ByteBuffer2.writeByte(tlrbLenBaos, this.timelineType);

		ByteBuffer2.writeString(tlrbLenBaos, this.groupID);

		// The length is measured after all ten fields are buffered, so it includes the nested
		// bean.
		final int tlrbLen = tlrbLenBaos.size();

		ByteBuffer2.writeInt(os, tlrbLen);
		if (tlrbLen > 0) {
			os.write(tlrbLenBaos.toByteArray());
		}
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{");

		sb.append("\"lmb\":");
		// A null nested bean becomes an empty object, so the output is still well-formed JSON.
		if (lmb == null) {
			sb.append("{}");
		}
		else {
			lmb.appendJson(sb);
		}

		// Both long ids are written as quoted strings, and the string fields go through quoteJson.
		sb.append(",\"timelineID\":").append("\"").append(timelineID).append("\"");

		sb.append(",\"timelineAbstract\":").append(Message2.quoteJson(timelineAbstract));

		sb.append(",\"timelineThumb\":").append(Message2.quoteJson(timelineThumb));

		sb.append(",\"liveID\":").append(Message2.quoteJson(liveID));

		sb.append(",\"timeLineOwnerUserid\":").append("\"").append(timeLineOwnerUserid).append("\"");

		sb.append(",\"timeLineOwnerIconUrl\":").append(Message2.quoteJson(timeLineOwnerIconUrl));

		sb.append(",\"timeLineOwnerNickname\":").append(Message2.quoteJson(timeLineOwnerNickname));

		// The byte is widened to int and written unquoted, so values above 127 appear as negative
		// numbers.
		sb.append(",\"timelineType\":").append(timelineType);

		sb.append(",\"groupID\":").append(Message2.quoteJson(groupID));

		sb.append("}");
	}

	@Override
	public String toString() {
		return "TimeLineRelevantBean{lmb|"+this.lmb+";timelineID|"+this.timelineID+";timelineAbstract|"+this.timelineAbstract+";timelineThumb|"+this.timelineThumb+";liveID|"+this.liveID+";timeLineOwnerUserid|"+this.timeLineOwnerUserid+";timeLineOwnerIconUrl|"+this.timeLineOwnerIconUrl+";timeLineOwnerNickname|"+this.timeLineOwnerNickname+";timelineType|"+this.timelineType+";groupID|"+this.groupID+"}";
	}
}
