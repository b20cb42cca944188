/*
 * Holds six activity totals and moves them between a length-prefixed binary block, JSON text and a
 * debug string. read takes an int length and then reads the fields in declaration order while they
 * fit inside that length. writeTo emits the same order behind its own length, so the two must
 * change together. A zero length reads back as null rather than a bean, and fields missing from a
 * short block stay zero.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * 活动统计数据
 */
public class ActivityMetricsBean implements JsonConvertible {
	
	/**
	 * 1 - 总里程
	 */
	public float totalDistance;
	
	/**
	 * 2 - 活动总时间
	 */
	public int totalDuration;
	
	/**
	 * 3 - 总卡路里
	 */
	public int totalCalories;
	
	/**
	 * 4 - 活动总步数
	 */
	public int totalSteps;
	
	/**
	 * 5 - GPS 丢弃时间
	 */
	public int gpsWasteTime;
	
	/**
	 * 6 - 计步器步数
	 */
	public int pedometerSteps;

	public ActivityMetricsBean(float totalDistance, int totalDuration, int totalCalories, int totalSteps, int gpsWasteTime, int pedometerSteps) {
		this.totalDistance = totalDistance;
		this.totalDuration = totalDuration;
		this.totalCalories = totalCalories;
		this.totalSteps = totalSteps;
		this.gpsWasteTime = gpsWasteTime;
		this.pedometerSteps = pedometerSteps;
	}

	/**
	 * Fields are read only while the position is before dataEnd, so if the length covers just
	 * totalDistance and totalDuration, the other four come back as 0.
	 */
	public static ActivityMetricsBean read(ByteBuffer2 buffer) {
		int dataLen = buffer.readInt();
		ActivityMetricsBean bean = null;
		if(0==dataLen) bean = null;
		else {
			int dataEnd = buffer.position + dataLen;

			float totalDistance_ = 0f;
			if(buffer.position < dataEnd) {
				totalDistance_ = buffer.readFloat();
			}

			int totalDuration_ = 0;
			if(buffer.position < dataEnd) {
				totalDuration_ = buffer.readInt();
			}

			int totalCalories_ = 0;
			if(buffer.position < dataEnd) {
				totalCalories_ = buffer.readInt();
			}

			int totalSteps_ = 0;
			if(buffer.position < dataEnd) {
				totalSteps_ = buffer.readInt();
			}

			int gpsWasteTime_ = 0;
			if(buffer.position < dataEnd) {
				gpsWasteTime_ = buffer.readInt();
			}

			int pedometerSteps_ = 0;
			if(buffer.position < dataEnd) {
				pedometerSteps_ = buffer.readInt();
			}

			// Jumping to dataEnd skips any bytes after the six known fields, so the next read
			// starts at the following value whatever this block held.
			buffer.position = dataEnd;

			bean = new ActivityMetricsBean(totalDistance_, totalDuration_, totalCalories_, totalSteps_, gpsWasteTime_, pedometerSteps_);
		}
		return bean;
	}

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		appendJson(json);
		return json.toString();
	}
	
	public void writeTo(OutputStream dataOut) throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		ByteBuffer2.writeFloat(bao, this.totalDistance);
		ByteBuffer2.writeInt(bao, this.totalDuration);
		ByteBuffer2.writeInt(bao, this.totalCalories);
		ByteBuffer2.writeInt(bao, this.totalSteps);
		ByteBuffer2.writeInt(bao, this.gpsWasteTime);
		ByteBuffer2.writeInt(bao, this.pedometerSteps);


		// The length prefix is the size of the buffered fields, which is why they go to a side
		// buffer first; read relies on it to find dataEnd.
		int dataLen = bao.size();
		ByteBuffer2.writeInt(dataOut, dataLen);
		if (dataLen > 0) dataOut.write(bao.toByteArray());
	}

	public void appendJson(StringBuilder json) {
		// Formats the float without an exponent, with up to 17 fraction digits and no trailing
		// zeros, so 12.5f prints as 12.5 and 3f as 3.
		DecimalFormat df = new DecimalFormat("#.#################");

		json.append("{");

		json.append("\"totalDistance\":").append(df.format(this.totalDistance));
		json.append(",\"totalDuration\":").append(this.totalDuration);
		json.append(",\"totalCalories\":").append(this.totalCalories);
		json.append(",\"totalSteps\":").append(this.totalSteps);
		json.append(",\"gpsWasteTime\":").append(this.gpsWasteTime);
		json.append(",\"pedometerSteps\":").append(this.pedometerSteps);
		json.append("}");
	}

	@Override
	public String toString() {

		return "ActivityMetricsBean{"
		+"totalDistance|" + totalDistance 
		+";totalDuration|" + totalDuration 
		+";totalCalories|" + totalCalories 
		+";totalSteps|" + totalSteps 
		+";gpsWasteTime|" + gpsWasteTime 
		+";pedometerSteps|" + pedometerSteps
		+"}";
	}

}
