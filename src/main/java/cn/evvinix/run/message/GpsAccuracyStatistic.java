/*
 * Holds a count for one accuracyLevel. writeTo writes both fields behind a body length, read
 * decodes that form and returns null for a zero length, and appendJson renders both fields as JSON
 * numbers.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GpsAccuracyStatistic implements JsonConvertible
{
	public short accuracyLevel;
	public int count;
	
	public GpsAccuracyStatistic(short accuracyLevel, int count)
	{
		this.accuracyLevel = accuracyLevel;
		this.count = count;
	}
	
	/**
	 * Reads one length-prefixed instance. If the body ends after accuracyLevel, count stays 0.
	 */
	public static GpsAccuracyStatistic read(ByteBuffer2 buffer)
	{
		GpsAccuracyStatistic ret_ = null;
		int length = buffer.readInt();
		if(length == 0)
		{
			ret_ = null;
		}
		else
		{
			int limit = buffer.position + length;
			short accuracyLevel = 0;
			if(buffer.position < limit)
			{
				accuracyLevel = buffer.readShort();
			}
			int count = 0;
			if(buffer.position < limit)
			{
				count = buffer.readInt();
			}
			ret_ = new GpsAccuracyStatistic(accuracyLevel, count);
			// Setting the cursor to limit skips any bytes beyond the two known fields.
			buffer.position = limit;
		}
		return ret_;
	}
	
	@Override
	public String toString()
	{
		// The toString label is "GPSAccuracyStatisticBean", not the class name.
		return "GPSAccuracyStatisticBean{" +
		"accuracyLevel|" + accuracyLevel + ";" +
		"count|" + count + 
		"}";
	}
	
	public void appendJson(StringBuilder sb_)
	{
		sb_.append("{");
		sb_.append("\"accuracyLevel\":");
		sb_.append(accuracyLevel);
		sb_.append(",");
		sb_.append("\"count\":");
		sb_.append(count);
		sb_.append("}");
	}
	
	@Override
	public String toJson()
	{
		StringBuilder sb_ = new StringBuilder();
		appendJson(sb_);
		return sb_.toString();
	}
	
	/**
	 * The body is buffered so its length is known before it is written. read relies on that prefix
	 * to find where the next value starts.
	 */
	public void writeTo(OutputStream os) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteBuffer2.writeShort(baos, accuracyLevel);
		ByteBuffer2.writeInt(baos, count);
		int length = baos.size();
		ByteBuffer2.writeInt(os, length);
		if(length > 0)os.write(baos.toByteArray());
	}
}
