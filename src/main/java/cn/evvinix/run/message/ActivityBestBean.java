/*
 * Holds one personal-best record and converts it between a length-prefixed binary record, JSON and
 * a debug string. write emits an int byte count and then the name, completion flag, type, value,
 * run time, activity id and visibility in that fixed order. parse reads that same order back, so
 * both sides must change together. parse accepts a shorter record and leaves any missing trailing
 * fields at zero or null.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

public class ActivityBestBean implements JsonConvertible
{
	public String bestName;

	public byte isComplete;

	public byte type;

	public float bestValue; // 成绩的值

	public long runTime;

	public long activityID;

	public byte visibility;

	public ActivityBestBean(String bestName, byte isComplete, byte type, float bestValue, long runTime, long activityID, byte visibility)
	{
		super();
		this.bestName = bestName;
		this.isComplete = isComplete;
		this.type = type;
		this.bestValue = bestValue;
		this.runTime = runTime;
		this.activityID = activityID;
		this.visibility = visibility;
	}

	public static ActivityBestBean parse(ByteBuffer2 ss) throws UnsupportedEncodingException
	{
		ActivityBestBean ret = null;
		int length = ss.readInt();
		// A zero byte count marks an absent record, so the caller gets null instead of an object.
		if (length == 0) return null;

		// end bounds this record, and each guarded read below stops once it is reached. A record
		// carrying only the name therefore leaves every other field at 0.
		int end = ss.position + length;

		String bestName = null;
		if (ss.position < end) {
			bestName = ss.readString();
		}

		byte isComplete = 0;
		if (ss.position < end) {
			isComplete = ss.readByte();
		}

		byte type = 0;
		if (ss.position < end) {
			type = ss.readByte();
		}

		float bestValue = 0;
		if (ss.position < end) {
			bestValue = ss.readFloat();
		}

		long runTime = 0;
		if (ss.position < end) {
			runTime = ss.readLong();
		}

		long activityID = 0;
		if (ss.position < end) {
			activityID = ss.readLong();
		}

		byte visibility = 0;
		if (ss.position < end) {
			visibility = ss.readByte();
		}

		ret = new ActivityBestBean(bestName, isComplete, type, bestValue, runTime, activityID, visibility);
		
		// Jumping to end skips any trailing bytes this reader does not know, which leaves the
		// buffer aligned for whatever follows the record.
		ss.position = end;

		return ret;
	}

	@Override
	public String toJson() 
	{
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}
	
	public void write(OutputStream os) throws IOException
	{
		// The fields go into a scratch buffer first because their total size has to be written as
		// the prefix in front of them.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteBuffer2.writeString(baos, bestName);
		ByteBuffer2.writeByte(baos, isComplete);
		ByteBuffer2.writeByte(baos, type);
		ByteBuffer2.writeFloat(baos, bestValue);
		ByteBuffer2.writeLong(baos, runTime);
		ByteBuffer2.writeLong(baos, activityID);
		ByteBuffer2.writeByte(baos, visibility);
		int sz = baos.size();
		ByteBuffer2.writeInt(os, sz);
		if (sz > 0) os.write(baos.toByteArray());
	}

	public void appendJson(StringBuilder sb) 
	{
		// Prints bestValue without an exponent or trailing zeros, with up to 17 fraction digits of
		// the float widened to double. For example, 5.0f gives 5 and 0.1f gives
		// 0.10000000149011612.
		DecimalFormat format = new DecimalFormat("#.#################");
		sb.append("{\"bestName\":").append(Message2.quoteJson(bestName));
		sb.append(",\"isComplete\":").append(isComplete);
		sb.append(",\"type\":").append(type);
		sb.append(",\"bestValue\":").append(format.format(bestValue));
		// The long fields are emitted as JSON strings, which keeps every digit for readers that
		// hold numbers as doubles.
		sb.append(",\"runTime\":").append("\"").append(runTime).append("\"");
		sb.append(",\"activityID\":").append("\"").append(activityID).append("\"");
		sb.append(",\"visibility\":").append(visibility);
		sb.append("}");
	}

	@Override
	public String toString()
	{
		return "ActivityBestBean{" + 
		"bestName|" + bestName + ";" +
		"isComplete|" + isComplete + ";" +
		"type|" + type + ";" +
		"bestValue|" + bestValue + ";" +
		"runTime|" + runTime + ";" +
		"activityID|" + activityID + ";" +
		"visibility|" + visibility + "}";
	}
}
