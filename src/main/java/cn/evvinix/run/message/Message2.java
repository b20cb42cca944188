/*
 * Base type for the protocol messages. Subclasses supply the type code, the body parser and the
 * binary form. This class holds the shared msgId and timestamp, the receive data that
 * MessageFactory.parse sets, and static helpers that build the JSON-like text used by toJson. An
 * id packs a millisecond clock reading and a random suffix into one long, and toString unpacks it
 * again through formatTime.
 */
package cn.evvinix.run.message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.TimeHelper;

public abstract class Message2 implements JsonConvertible {
	/**
	 * The subclasses' encode methods deflate the body when their type code is a key here. Only the
	 * presence of the key is checked; the shown code never reads the Boolean value.
	 */
	public static final ConcurrentHashMap<Integer, Boolean> compressedTypes = new ConcurrentHashMap<Integer, Boolean>();

	/**
	 * Writes each element's toJson between brackets, separated by commas, and returns the buffer's
	 * whole content. A null list gives [] and null elements are skipped.
	 */
	public static String appendList(List<? extends JsonConvertible> list,
			StringBuilder buffer) {
		buffer.append("[");
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) != null) {
					buffer.append(i == 0 ? "" : ",")
							.append(list.get(i).toJson());
				}
			}
		}
		return buffer.append("]").toString();
	}

	public static String appendNumbers(Number[] vals, StringBuilder buffer) {
		buffer.append("[");
		if (vals != null) {
			for (int i = 0; i < vals.length; i++) {
				buffer.append(i == 0 ? "" : ",").append(vals[i]);
			}
		}
		return buffer.append("]").toString();
	}

	public static String appendStrings(String[] strings, StringBuilder buffer) {
		buffer.append("[");
		if (strings != null) {
			for (int i = 0; i < strings.length; i++) {
				String s = strings[i];
				// Elements are appended as they are, without quotes or escaping; a null element
				// becomes the bare word null.
				buffer.append(i == 0 ? "" : ",").append(s == null ? "null" : s);
			}
		}
		return buffer.append("]").toString();
	}

	public static String quoteJson(String s) {
		// A null value gives an empty quoted string. Backslashes are doubled before quotes are
		// escaped, so the backslash added to a quote is not doubled again: a"b becomes "a\"b".
		return s == null ? "\"\"" : "\""
				+ s.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"")
				+ "\"";
	}

	// the id holds milliseconds times 10000 plus a random part
	public String formatTime(long timestamp) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date(
				timestamp / 10000)) + "|" + (timestamp % 10000);
	}

	private static final Random random = new Random();

	protected long msgId;
	protected long timestamp;
	private byte[] buffer = null;

	public int packetLength;
	public long receiveTime;
	public transient Message2 peer = null;

	public abstract void parseBody(ByteBuffer2 in, int remain)
			throws UnsupportedEncodingException;

	public abstract byte[] serialize() throws IOException;

	public abstract int getType();

	public TimeoutListener getListener() {
		return null;
	}

	public void submit() {

	}

	public short getErrCode() {
		return -1;
	}

	@Override
	public String toString() {
		return new StringBuffer(getClass().getName()).append("<type:")
				.append(getType()).append(", id:").append(formatTime(msgId))
				.append(">").toString();
	}

	public long getId() {
		return msgId;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	protected long generateId() {
		// Multiplying by 10000 leaves four decimal places for the random value (0..9999), which
		// formatTime splits back off with / and %.
		return (TimeHelper.currentMillis() * 10000) + random.nextInt(10000);
	}
}
