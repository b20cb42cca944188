/*
 * Base for binary messages: subclasses turn fields into bytes in messageToByte and parse them back
 * in byteToMessage. getLength and writeTo share one cached byte array built on first use, so field
 * changes made after either call are not serialized. Message IDs are the current milliseconds
 * times 10000 plus a random 0–9999 suffix, which showMessageID splits back apart. Static helpers
 * render lists and arrays as JSON arrays.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.TimeHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Message implements JsonConvertible
{
	protected static final int BYTE_SIZE = 1;
	protected static final int DOUBLE_SIZE = 8;
	protected static final int FLOAT_SIZE = 4;
	protected static final int INT_SIZE = 4;
	protected static final int LONG_SIZE = 8;
	public static final ConcurrentHashMap<Integer, Boolean> ZIP_MAP_BY_MESSAGE_TYPE = new ConcurrentHashMap<Integer, Boolean>();

	public static String arrToJson(List<? extends JsonConvertible> list)
	{
		StringBuilder sb = new StringBuilder("[");
		if (list != null)
			for (int i = 0; i < list.size(); i++)
				if (list.get(i) != null)
					sb.append(((sb.length() == 1) ? "" : ",") + list.get(i).toJson());
		return sb.append("]").toString();
	}

	public static String arrToJson(JsonConvertible[] arr)
	{
		StringBuilder sb = new StringBuilder("[");
		if (arr != null)
			for (int i = 0; i < arr.length; i++)
				if (arr[i] != null)
					sb.append(((sb.length() == 1) ? "" : ",") + arr[i].toJson());
		return sb.append("]").toString();
	}

	public static String arrToJson(Float[] arr)
	{
		StringBuilder sb = new StringBuilder("[");
		if (arr != null)
			for (int i = 0; i < arr.length; i++)
				sb.append(((sb.length() == 1) ? "" : ",") + arr[i]);
		return sb.append("]").toString();
	}

	public static String arrToJson(Long[] arr)
	{
		StringBuilder sb = new StringBuilder("[");
		if (arr != null)
			for (int i = 0; i < arr.length; i++)
				sb.append(((sb.length() == 1) ? "" : ",") + arr[i]);
		return sb.append("]").toString();
	}

	public static String arrToJson(String[] arr)
	{
		StringBuilder sb = new StringBuilder("[");
		if (arr != null)
			for (String element : arr)
				sb.append(((sb.length() == 1) ? "" : ",") + ((element == null) ? "null" : element));
		return sb.append("]").toString();
	}

	public static String escapeForJson(String str)
	{
		// Null yields an empty JSON string rather than null.
		if (str == null)
			return "\"\"";
		// Backslashes are doubled before quotes are escaped, because the reverse order would
		// double the backslash just added before each quote; a"b\ becomes "a\"b\\".
		return "\"" + str.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"") + "\"";
	}

	public transient Message m_oAttachedMsg = null;

	private byte[] bytesCached = null; // serialized bytes, built once on first use
	public int m_iOriginalSize; // original size in bytes, parsed from mesg bytes

	protected long m_lMessageID;
	public long m_lRecvTime;
	protected long m_lSrcMessageID;
	protected transient String m_strSourceIP;

	public abstract void byteToMessage(ByteArray ba, int mesgSize) throws UnsupportedEncodingException;

	public void clear()
	{
		m_strSourceIP = null;
		m_oAttachedMsg = null;
	}

	public void copyMessageID(Message source)
	{
		m_lSrcMessageID = source.m_lMessageID;
	}

	protected long createMessageId()
	{
		// For example, 1000 ms with random 42 gives 10000042; the suffix always fits the four low
		// decimal digits.
		return TimeHelper.currentMillis() * 10000L + ran.nextInt(10000);
	}

	private static final Random ran = new Random();

	public short getErrCode()
	{
		return -1;
	}

	public int getLength()
	{
		try
		{
			// The first call serializes and caches the bytes, and any failure is rethrown
			// unchecked.
			if (bytesCached == null)
				bytesCached = messageToByte();
			return bytesCached.length;
		}
		catch (Throwable e)
		{
			throw new RuntimeException(e);
		}
	}

	public TimeoutListener getListener()
	{
		return null;
	}

	public long getMessageID()
	{
		return m_lMessageID;
	}

	public String getSequenceNumAsString()
	{
		return "" + m_lMessageID;
	}

	public long getSequnceNum()
	{
		return m_lMessageID;
	}

	public String getSourceIP()
	{
		return m_strSourceIP;
	}

	public long getSrcMessageID()
	{
		return m_lSrcMessageID;
	}

	public abstract int getType();

	public String getTypeDescription()
	{
		String className = getClass().getName();
		int lastDot = className.lastIndexOf(".");
		// The check uses > 0 rather than >= 0, so a name whose first character is a dot is left
		// whole.
		if (lastDot > 0)
			className = className.substring(lastDot + 1);
		return className;
	}

	public abstract byte[] messageToByte() throws IOException;

	public void send()
	{
	}

	public String showMessageID(long id)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
		// This reverses createMessageId: 10000042 gives 1000 ms since the epoch and suffix 42.
		return sdf.format(new Date(id / 10000)) + '|' + id % 10000;
	}

	public abstract String toEigenString();

	@Override
	public String toString()
	{
		return new StringBuffer(getClass().getName()).append("<type:").append(getType()).append(", id:").append(
				showMessageID(m_lMessageID)).append(">").toString();
	}

	public int writeTo(ByteBuffer bb)
	{
		try
		{
			if (bytesCached == null)
				bytesCached = messageToByte();
			// When the buffer lacks room, nothing is written, its position stays unchanged, and 0
			// is returned.
			if (bb.remaining() < bytesCached.length)
				return 0;
			else
			{
				bb.put(bytesCached);
				return bytesCached.length;
			}
		}
		catch (Throwable e)
		{
			throw new RuntimeException(e);
		}
	}

}
