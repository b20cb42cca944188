/*
 * Decodes, encodes and prints one activity summary record in a length-prefixed binary format read
 * through ByteArray. Each record is an int byte count followed by its fields in a fixed order.
 * writeToBAOS buffers the fields first so it can emit that count ahead of them. readFrom reads the
 * count, fills fields only while bytes remain, then moves the cursor to the record's end. toJson
 * and toString render the same fields, with metrics delegated to ActivityMetricsBean.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ActivityOutlineBean implements JsonConvertible{

	public long activityID;
	public byte activityType;
	public byte gpsType;
	public long startTime;
	public long endTime;
	public long syncTime;
	public byte timeZone;
	public float latitude;
	public float longitude;
	public ActivityMetricsBean metrics;
	public byte state;
	public byte visibility;
	public byte tag;

	/**
	 * The last argument is stored in tag.
	 */
	public ActivityOutlineBean(long activityID, byte activityType,
			byte gpsType, long startTime, long endTime, long syncTime,
			byte timeZone, float latitude, float longitude,
			ActivityMetricsBean metrics, byte state, byte visibility,
			byte programType) {
		super();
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
		this.tag = programType;
	}

	/**
	 * Reads an int count and then that many records; a count of zero or less gives an empty list,
	 * and entries whose size is 0 come back as null.
	 */
	public static List<ActivityOutlineBean> readArrFrom(ByteArray byteArray) {
		int length = byteArray.readInt();
		List<ActivityOutlineBean> activitieses = new ArrayList<ActivityOutlineBean>();
		for (int i = 0; i < length; i++) {
			activitieses.add(ActivityOutlineBean.readFrom(byteArray));
		}
		return activitieses;
	}

	public static ActivityOutlineBean readFrom(ByteArray byteArray) {
		int recordSize = byteArray.readInt();
		// A size of 0 marks an absent record and yields null; otherwise every field starts at its
		// default and is overwritten as bytes allow.
		ActivityOutlineBean bean = recordSize == 0 ? null : new ActivityOutlineBean(0L, (byte) 0, (byte) 0, 0L, 0L, 0L, (byte) 0, 0f, 0f, null, (byte) 0, (byte) 0, (byte) 0);
		if (bean == null) {
			return null;
		} else {
			// Each read below is skipped once the cursor reaches recordEnd, so a shorter record
			// leaves the remaining fields at 0, 0f or null; e.g. cursor 100 and recordSize 9 give
			// recordEnd 109, and every field whose read would start at or after 109 keeps its
			// default.
			int recordEnd = byteArray.m_iReadCursor + recordSize;
			bean.activityID = byteArray.m_iReadCursor >= recordEnd ? 0
					: byteArray.readLong();
			bean.activityType = byteArray.m_iReadCursor >= recordEnd ? (byte) 0
					: byteArray.readByte();
			bean.gpsType = byteArray.m_iReadCursor >= recordEnd ? (byte) 0
					: byteArray.readByte();
			bean.startTime = byteArray.m_iReadCursor >= recordEnd ? 0
					: byteArray.readLong();
			bean.endTime = byteArray.m_iReadCursor >= recordEnd ? 0L
					: byteArray.readLong();
			bean.syncTime = byteArray.m_iReadCursor >= recordEnd ? 0L
					: byteArray.readLong();
			bean.timeZone = byteArray.m_iReadCursor >= recordEnd ? (byte) 0
					: byteArray.readByte();
			bean.latitude = byteArray.m_iReadCursor >= recordEnd ? 0f
					: byteArray.readFloat();
			bean.longitude = byteArray.m_iReadCursor >= recordEnd ? 0f
					: byteArray.readFloat();
			// The read order must match writeToBAOS exactly, since nothing in the stream names the
			// fields.
			bean.metrics = byteArray.m_iReadCursor >= recordEnd ? null
					: ActivityMetricsBean.readFrom(byteArray);
			bean.state = byteArray.m_iReadCursor >= recordEnd ? (byte) 0
					: byteArray.readByte();
			bean.visibility = byteArray.m_iReadCursor >= recordEnd ? (byte) 0
					: byteArray.readByte();
			bean.tag = byteArray.m_iReadCursor >= recordEnd ? (byte) 0
					: byteArray.readByte();

			// Setting the cursor to recordEnd skips trailing bytes this reader does not know, so
			// the next record starts at the declared boundary.
			byteArray.m_iReadCursor = recordEnd;
		}
		return bean;
	}

	@Override
	public String toJson() {
		// This pattern prints floats in plain decimal with up to 17 fraction digits and no
		// trailing zeros, so 30f becomes 30 rather than the 30.0 of Float.toString.
		DecimalFormat format = new DecimalFormat("#.#################");
		StringBuilder builder = new StringBuilder("{");
		// The id and the three time values are emitted as quoted strings, while the byte fields
		// are bare numbers.
		builder.append("\"activityID\":\"").append(activityID).append("\"");
		builder.append(",\"activityType\":").append(activityType);
		builder.append(",\"gpsType\":").append(gpsType);
		builder.append(",\"startTime\":").append("\"").append(startTime).append("\"");
		builder.append(",\"endTime\":").append("\"").append(endTime).append("\"");
		builder.append(",\"syncTime\":").append("\"").append(syncTime).append("\"");
		builder.append(",\"timeZone\":").append(timeZone);
		builder.append(",\"latitude\":").append(format.format(latitude));
		builder.append(",\"longitude\":").append(format.format(longitude));
		// Null metrics render as an empty object, so the metrics key is always present.
		builder.append(",\"metrics\":").append(metrics == null ? "{}" : metrics.toJson());
		builder.append(",\"state\":").append(state);
		builder.append(",\"visibility\":").append(visibility);
		builder.append(",\"tag\":").append(tag).append("}");
		return builder.toString();
	}

	@Override
	public String toString() {
		return new StringBuilder("ActivityOutlineBean{").append("activityID")
				.append("|").append(activityID).append(";")
				.append("activityType").append("|").append(activityType)
				.append(";").append("gpsType").append("|").append(gpsType)
				.append(";").append("startTime").append("|").append(startTime)
				.append(";").append("endTime").append("|").append(endTime)
				.append(";").append("syncTime").append("|").append(syncTime)
				.append(";").append("timeZone").append("|").append(timeZone)
				.append(";").append("latitude").append("|").append(latitude)
				.append(";").append("longitude").append("|").append(longitude)
				.append(";").append("metrics").append("|").append(metrics)
				.append(";").append("state").append("|").append(state)
				.append(";").append("visibility").append("|").append(visibility)
				.append(";").append("tag").append("|").append(tag).append("}")
				.toString();
	}

	/**
	 * The fields go to a scratch buffer first because the int size prefix must come before them
	 * and is only known after they are written.
	 */
	public void writeToBAOS(OutputStream dos) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArray.longToBAOS(baos, activityID);
		ByteArray.byteToBAOS(baos, activityType);
		ByteArray.byteToBAOS(baos, gpsType);
		ByteArray.longToBAOS(baos, startTime);
		ByteArray.longToBAOS(baos, endTime);
		ByteArray.longToBAOS(baos, syncTime);
		ByteArray.byteToBAOS(baos, timeZone);
		ByteArray.floatToBAOS(baos, latitude);
		ByteArray.floatToBAOS(baos, longitude);
		// Null metrics are written as an int 0, the empty-record size that readFrom in these
		// classes maps to null.
		if (metrics == null) {
			ByteArray.intToBAOS(baos, 0);
		} else {
			metrics.writeToBAOS(baos);
		}
		ByteArray.byteToBAOS(baos, state);
		ByteArray.byteToBAOS(baos, visibility);
		ByteArray.byteToBAOS(baos, tag);
		int recordSize = baos.size();
		ByteArray.intToBAOS(dos, recordSize);
		if(recordSize > 0){
			dos.write(baos.toByteArray());
		}
	}

}
