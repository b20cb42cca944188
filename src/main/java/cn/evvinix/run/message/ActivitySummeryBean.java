/*
 * Encodes and decodes an activity count with an ActivityMetricsBean as one length-prefixed record,
 * and renders it as JSON or a debug string.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ActivitySummeryBean implements JsonConvertible {

	public int activityNum;
	public ActivityMetricsBean metrics;

	public ActivitySummeryBean(int activityNum, ActivityMetricsBean metrics) {
		super();
		this.activityNum = activityNum;
		this.metrics = metrics;
	}

	/**
	 * Reads an int count and then that many records; entries of size 0 become null, and a count of
	 * zero or less gives an empty list.
	 */
	public static List<ActivitySummeryBean> readArrFrom(ByteArray byteArray) {
		int length = byteArray.readInt();
		List<ActivitySummeryBean> activitysummeryes = new ArrayList<ActivitySummeryBean>();
		for (int i = 0; i < length; i++) {
			activitysummeryes.add(ActivitySummeryBean.readFrom(byteArray));
		}
		return activitysummeryes;
	}

	public static ActivitySummeryBean readFrom(ByteArray byteArray) {
		int recordSize = byteArray.readInt();
		ActivitySummeryBean bean = recordSize == 0 ? null : new ActivitySummeryBean(0, null);
		if (bean == null) {
			return null;
		} else {
			// Fields past the declared size keep their defaults, and resetting the cursor to
			// recordEnd afterwards skips any extra bytes.
			int recordEnd = byteArray.m_iReadCursor + recordSize;
			bean.activityNum = byteArray.m_iReadCursor >= recordEnd ? 0
					: byteArray.readInt();
			bean.metrics = byteArray.m_iReadCursor >= recordEnd ? null
					: ActivityMetricsBean.readFrom(byteArray);

			byteArray.m_iReadCursor = recordEnd;
		}
		return bean;
	}

	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder("{");
		builder.append("\"activityNum\":").append(activityNum);
		builder.append(",\"metrics\":")
				.append(metrics == null ? "{}" : metrics.toJson()).append("}");
		return builder.toString();
	}

	@Override
	public String toString() {
		return new StringBuilder("ActivitySummeryBean{").append("activityNum")
				.append("|").append(activityNum).append(";")
				.append("metrics").append("|").append(metrics)
				.append("}").toString();
	}

	/**
	 * activityNum and the metrics record are buffered first so that their total length can be
	 * written as the int prefix ahead of them; null metrics are written as an int 0, the
	 * empty-record size.
	 */
	public void writeToBAOS(OutputStream dos) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArray.intToBAOS(baos, activityNum);
		if (metrics == null) {
			ByteArray.intToBAOS(baos, 0);
		} else {
			metrics.writeToBAOS(baos);
		}
		int recordSize = baos.size();
		ByteArray.intToBAOS(dos, recordSize);
		if(recordSize > 0){
			dos.write(baos.toByteArray());
		}
	}

}
