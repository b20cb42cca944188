/*
 * Pairs an emotion code with its count and converts it to and from a length-prefixed binary record
 * and JSON. write buffers the two shorts to learn their size, then writes that size as an int
 * followed by the bytes. parse reads the size and returns null when it is 0. Otherwise it reads
 * each field only while inside the record and then jumps to the record's end.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EmotionStatisticBean implements JsonConvertible
{
	public short emotion; // 心情

	public short count; // 心情的统计数目

	public EmotionStatisticBean(short emotion, short count)
	{
		super();
		this.emotion = emotion;
		this.count = count;
	}

	public static EmotionStatisticBean parse(ByteBuffer2 ss)
	{
		EmotionStatisticBean ret = null;
		int length = ss.readInt();
		if (length == 0) return null;

		// If the record runs out after emotion, count stays 0. Any bytes past count are skipped by
		// the jump to end.
		int end = ss.position + length;

		short emotion = 0;
		if (ss.position < end) {
			emotion = ss.readShort();
		}

		short count = 0;
		if (ss.position < end) {
			count = ss.readShort();
		}

		ret = new EmotionStatisticBean(emotion, count);
		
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
		// Buffering first gives the exact size needed for the int prefix that parse relies on.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteBuffer2.writeShort(baos, emotion);
		ByteBuffer2.writeShort(baos, count);
		int sz = baos.size();
		ByteBuffer2.writeInt(os, sz);
		if (sz > 0) os.write(baos.toByteArray());
	}

	public void appendJson(StringBuilder sb) 
	{
		sb.append("{\"emotion\":").append(emotion);
		sb.append(",\"count\":").append(count);
		sb.append("}");
	}

	@Override
	public String toString()
	{
		return "EmotionStatisticBean{" + 
		"emotion|" + emotion + ";" +
		"count|" + count + "}";
	}
}
