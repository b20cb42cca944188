/*
 * Holds a summary of one activity and converts it between a length-prefixed binary record read
 * from or written to a ByteBuffer2, a JSON string, and a debug string. parse reads a length, then
 * the fields in a fixed order for as long as the position stays inside that length, and finally
 * jumps to the record's end. writeTo emits the same fields in the same order behind a length
 * prefix, so the two methods must be changed together. parseList reads a count followed by that
 * many records, each handled by parse.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 活动信息概要
 * 
 */
public class ActivityOutline implements JsonConvertible {

	/** 活动ID */
	public long activityID;
	/** 活动类型 */
	public byte activityType;
	/** 定位类型 */
	public byte gpsType;
	/** 起始时间 */
	public long startTime;
	/** 活动结束时间 */
	public long endTime;
	/** 用于同步的时间戳 */
	public long syncTime;
	/** 时区 */
	public byte timeZone;

	/** 纬度 */
	public float latitude;
	/** 经度 */
	public float longitude;
	/** 指标 */
	public ActivityMetricsBean metrics;
	/** 状态 */
	public byte state;
	/** 可见性 */
	public byte visibility;
	/** 标记 */
	public byte tag;

	/** 动态训练id */
	public String userTrainId;
	/** 动态训练exerciseId */
	public int exerciseId;
	/** 动态训练结果状态 */
	public int resultState;

	/**
	 * constructor of ActivityOutline
	 * 
	 * @param activityID
	 *            活动ID
	 * @param activityType
	 *            活动类型
	 * @param gpsType
	 *            定位类型
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            活动结束时间
	 * @param syncTime
	 *            用于同步的时间戳
	 * @param timeZone
	 *            时区
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 * @param metrics
	 *            指标
	 * @param state
	 *            状态
	 * @param visibility
	 *            可见性
	 * @param tag
	 *            标记
	 */
	public ActivityOutline(long activityID, byte activityType, byte gpsType,
			long startTime, long endTime, long syncTime, byte timeZone,
			float latitude, float longitude, ActivityMetricsBean metrics,
			byte state, byte visibility, byte tag, String userTrainId, 
			int exerciseId, int resultState) {
		// Fields are stored as given with no checks, so metrics and userTrainId may be null here.
		this.activityID = activityID;
		this.activityType = activityType;
		this.gpsType = gpsType;
		this.startTime = startTime;
		this.endTime = endTime;
		this.syncTime = syncTime;
		this.timeZone = timeZone;
		this.latitude = latitude;
		this.longitude = longitude;
		this.metrics = metrics;
		this.state = state;
		this.visibility = visibility;
		this.tag = tag;
		this.userTrainId = userTrainId;
		this.exerciseId = exerciseId;
		this.resultState = resultState;
	}

	/**
	 * parse ActivityOutline from ByteBuffer2 and move the reader position of
	 * ByteBuffer2 to the end of the object; returns null when the length read
	 * is 0.
	 * 
	 * @param bb
	 *            ByteBuffer2
	 * @return object of ActivityOutline
	 * @throws UnsupportedEncodingException
	 */
	public static ActivityOutline parse(ByteBuffer2 bb) throws UnsupportedEncodingException {
		// The length counts only the body bytes after this prefix; zero marks an absent record and
		// yields null after consuming just the prefix.
		int len = bb.readInt();
		if (len == 0)
			return null;
		if (len < 0)
			throw new IllegalArgumentException("Illegal length: " + len);

		// endPoi is the first position after this record; for example, position 100 with len 60
		// gives 160.
		int endPoi = bb.position + len;

		// These defaults survive for every field the body is too short to reach, so a body that
		// ends early yields zeros and nulls for the trailing fields instead of failing.
		long activityID = 0;
		byte activityType = 0;
		byte gpsType = 0;
		long startTime = 0;
		long endTime = 0;
		long syncTime = 0;
		byte timeZone = 0;
		float latitude = 0;
		float longitude = 0;
		ActivityMetricsBean metrics = null;
		byte state = 0;
		byte visibility = 0;
		byte tag = 0;
		String userTrainId = null;
		int exerciseId = 0;
		int resultState = 0;

		// Each check happens before its read, so a field is read whenever the position is still
		// before endPoi, and the nesting stops at the first field that lies past the end.
		if (bb.position < endPoi) {
			activityID = bb.readLong();
			if (bb.position < endPoi) {
				activityType = bb.readByte();
				if (bb.position < endPoi) {
					gpsType = bb.readByte();
					if (bb.position < endPoi) {
						startTime = bb.readLong();
						if (bb.position < endPoi) {
							endTime = bb.readLong();
							if (bb.position < endPoi) {
								syncTime = bb.readLong();
								if (bb.position < endPoi) {
									timeZone = bb.readByte();
									if (bb.position < endPoi) {
										latitude = bb.readFloat();
										if (bb.position < endPoi) {
											longitude = bb.readFloat();
											if (bb.position < endPoi) {
												// The nested metrics reader moves the position by
												// however many bytes it consumes, so the following
												// checks see the position after metrics.
												metrics = ActivityMetricsBean.read(bb);
												if (bb.position < endPoi) {
													state = bb.readByte();
													if (bb.position < endPoi) {
														visibility = bb.readByte();
														if (bb.position < endPoi) {
										                    tag = bb.readByte();
										                    if (bb.position < endPoi) {
																userTrainId = bb.readString();
																if (bb.position < endPoi) {
																	exerciseId = bb.readInt();
																	if (bb.position < endPoi) {
																		resultState = bb.readInt();
																	}
																}
															}
													    }
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		ActivityOutline outline = new ActivityOutline(activityID, activityType, gpsType,
				startTime, endTime, syncTime, timeZone, latitude, longitude, metrics, 
				state, visibility, tag, userTrainId, exerciseId, resultState);
		// Jumping to endPoi skips any bytes after the known fields, which keeps a longer body from
		// shifting the start of the next record in the buffer.
		bb.position = endPoi;
		return outline;
	}

	/**
	 * parse ActivityOutline list, instructions for use could see the method of
	 * parse(ByteBuffer2).
	 * 
	 * @param bb
	 *            ByteBuffer2
	 * @return list of ActivityOutline
	 * @throws UnsupportedEncodingException
	 */
	public static List<ActivityOutline> parseList(ByteBuffer2 bb)
			throws UnsupportedEncodingException {
		// The count is the number of records that follow; zero gives an empty list, and each
		// zero-length record adds a null element.
		int len = bb.readInt();
		if (len < 0)
			throw new IllegalArgumentException("Illegal count: " + len);
		List<ActivityOutline> lst = new ArrayList<ActivityOutline>();
		for (int i = 0; i < len; i++) {
			// Every call consumes one length-prefixed record, so the records must follow one
			// another directly in the buffer.
			lst.add(ActivityOutline.parse(bb));
		}
		return lst;
	}

	/** @see JsonConvertible#toJson() */
	@Override
	public String toJson() {
		StringBuilder s = new StringBuilder();
		appendJson(s);
		return s.toString();
	}

	/**
	 * write ActivityOutline to a stream
	 * 
	 * @param os
	 *            OutputStream
	 */
	public void writeTo(OutputStream os) throws IOException {
		// Fields are buffered first because the length prefix has to come before them and is known
		// only once they are all written.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteBuffer2.writeLong(baos, this.activityID);
		ByteBuffer2.writeByte(baos, this.activityType);
		ByteBuffer2.writeByte(baos, this.gpsType);
		ByteBuffer2.writeLong(baos, this.startTime);
		ByteBuffer2.writeLong(baos, this.endTime);
		ByteBuffer2.writeLong(baos, this.syncTime);
		ByteBuffer2.writeByte(baos, this.timeZone);
		ByteBuffer2.writeFloat(baos, this.latitude);
		ByteBuffer2.writeFloat(baos, this.longitude);
		// A missing metrics object is written as a zero int in its place, keeping the fields that
		// follow in their expected positions.
		if (this.metrics == null) {
			ByteBuffer2.writeInt(baos, 0);
		} else {
			this.metrics.writeTo(baos);
		}
		ByteBuffer2.writeByte(baos, this.state);
		ByteBuffer2.writeByte(baos, this.visibility);
		ByteBuffer2.writeByte(baos, this.tag);
		ByteBuffer2.writeString(baos, this.userTrainId);
		ByteBuffer2.writeInt(baos, this.exerciseId);
		ByteBuffer2.writeInt(baos, this.resultState);
		// The prefix is the buffered body size, the same value that parse adds to its position to
		// find endPoi.
		int len = baos.size();
		ByteBuffer2.writeInt(os, len);
		if (len > 0) {
			os.write(baos.toByteArray());
		}
	}

	/** append json string of this object to a StringBuilder */
	public void appendJson(StringBuilder s) {
		// The pattern prints up to seventeen fractional digits and drops trailing zeros, so a
		// latitude of 12.5f prints as 12.5 rather than in exponent form.
		DecimalFormat df = new DecimalFormat("#.#################");
		// The ID and the three times are written inside quotes as JSON strings, while the byte and
		// int fields are written as bare numbers.
		s.append("{").append("\"activityID\":").append("\"").append(this.activityID)
				.append("\"").append(",\"activityType\":").append(this.activityType)
				.append(",\"gpsType\":").append(this.gpsType).append(",\"startTime\":").append("\"")
				.append(this.startTime).append("\"").append(",\"endTime\":").append("\"")
				.append(this.endTime).append("\"").append(",\"syncTime\":").append("\"")
				.append(this.syncTime).append("\"").append(",\"timeZone\":").append(this.timeZone)
				.append(",\"latitude\":").append(df.format(this.latitude))
				.append(",\"longitude\":").append(df.format(this.longitude))
				.append(",\"metrics\":");
		// A null metrics object is rendered as an empty object so the surrounding JSON keeps the
		// same shape.
		if (this.metrics == null) {
			s.append("{}");
		} else {
			this.metrics.appendJson(s);
		}
		// userTrainId goes through Message2.quoteJson, while every other value here is appended
		// directly.
		s.append(",\"state\":").append(this.state).append(",\"visibility\":")
				.append(this.visibility).append(",\"tag\":").append(this.tag)
				.append(",\"userTrainId\":").append(Message2.quoteJson(this.userTrainId))
				.append(",\"exerciseId\":").append(this.exerciseId)
				.append(",\"resultState\":").append(this.resultState)
				.append("}");
	}

	/** @see Object#toString() */
	@Override
	public String toString() {
		// Each field is written as name|value, with semicolons between them; metrics appears
		// through its own toString, or as null.
		StringBuilder s = new StringBuilder();
		s.append("ActivityOutlineBean{");
		s.append("activityID|").append(this.activityID).append(";");
		s.append("activityType|").append(this.activityType).append(";");
		s.append("gpsType|").append(this.gpsType).append(";");
		s.append("startTime|").append(this.startTime).append(";");
		s.append("endTime|").append(this.endTime).append(";");
		s.append("syncTime|").append(this.syncTime).append(";");
		s.append("timeZone|").append(this.timeZone).append(";");
		s.append("latitude|").append(this.latitude).append(";");
		s.append("longitude|").append(this.longitude).append(";");
		s.append("metrics|").append(this.metrics).append(";");
		s.append("state|").append(this.state).append(";");
		s.append("visibility|").append(this.visibility).append(";");
		s.append("tag|").append(this.tag).append(";");
		s.append("userTrainId|").append(this.userTrainId).append(";");
		s.append("exerciseId|").append(this.exerciseId).append(";");
		s.append("resultState|").append(this.resultState);
		s.append("}");
		return s.toString();
	}
}
