package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * summery of activities
 * 
 */
public class ActivitySummery implements JsonConvertible {

	/** number of activities */
	public int activityNum;
	/** metrics of activities */
	public ActivityMetricsBean metrics;

	/**
	 * constructor of ActivitySummery
	 * 
	 * @param activityNum
	 *            number of activities
	 * @param metrics
	 *            metrics of activities
	 */
	public ActivitySummery(int activityNum, ActivityMetricsBean metrics) {
		this.activityNum = activityNum;
		this.metrics = metrics;
	}

	/**
	 * parse ActivitySummery from ByteBuffer2 and move the reader position of
	 * ByteBuffer2 to the end of the object; returns null when the length read
	 * is 0.
	 * 
	 * @param bb
	 *            ByteBuffer2
	 * @return object of ActivitySummery
	 */
	public static ActivitySummery parse(ByteBuffer2 bb) {
		// 0 means no summary was written and yields null.
		int len = bb.readInt();
		if (len == 0)
			return null;

		// Fields are read in writeTo order only while bytes remain. endPoi is applied afterwards,
		// so the caller's position lands just past this object whatever the body held.
		int endPoi = bb.position + len;

		int activityNum = 0;
		ActivityMetricsBean metrics = null;

		if (bb.position < endPoi) {
			activityNum = bb.readInt();
			if (bb.position < endPoi) {
				metrics = ActivityMetricsBean.read(bb);
			}
		}

		ActivitySummery summery = new ActivitySummery(activityNum, metrics);
		bb.position = endPoi;
		return summery;
	}

	/** @see JsonConvertible#toJson() */
	@Override
	public String toJson() {
		StringBuilder s = new StringBuilder();
		appendJson(s);
		return s.toString();
	}

	/**
	 * write ActivitySummery to a stream
	 * 
	 * @param os
	 *            OutputStream
	 */
	public void writeTo(OutputStream os) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// activityNum alone makes len at least 4, so a summary written here never encodes as the
		// zero length that parse treats as absent.
		ByteBuffer2.writeInt(baos, this.activityNum);
		// A null metrics is written as a bare zero length in its place.
		if (this.metrics == null) {
			ByteBuffer2.writeInt(baos, 0);
		} else {
			this.metrics.writeTo(baos);
		}
		int len = baos.size();
		ByteBuffer2.writeInt(os, len);
		if (len > 0) {
			os.write(baos.toByteArray());
		}
	}

	/** append json string of this object to a StringBuilder */
	public void appendJson(StringBuilder s) {
		s.append("{").append("\"activityNum\":").append(this.activityNum).append(",\"metrics\":");
		if (this.metrics == null) {
			s.append("{}");
		} else {
			this.metrics.appendJson(s);
		}
		s.append("}");
	}

	/** @see Object#toString() */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("ActivitySummeryBean{");
		s.append("activityNum|").append(this.activityNum).append(";");
		s.append("metrics|").append(this.metrics);
		s.append("}");
		return s.toString();
	}
}
