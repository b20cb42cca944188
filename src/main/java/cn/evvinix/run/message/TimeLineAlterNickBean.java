/*
 * Carries a nickname change, with the names before and after, as a length-prefixed record of two
 * strings plus a JSON form. writeTo and parse use the same field order.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class TimeLineAlterNickBean implements JsonConvertible {
	public String beforeNickname;
	public String afterNickname;
	
	public TimeLineAlterNickBean(String beforeNickname, String afterNickname) {
		this.beforeNickname = beforeNickname;
		this.afterNickname = afterNickname;
	}
	
	public static TimeLineAlterNickBean parse(ByteBuffer2 os) throws UnsupportedEncodingException {
		TimeLineAlterNickBean ret = null;
		int length = os.readInt();
		// A zero length yields null. A nonzero length that holds only the first string leaves
		// afterNickname null.
		if (0 != length) {
			int pEnd = os.position + length;
			String beforeNickname = os.position < pEnd ? os.readString() : null;
			String afterNickname = os.position < pEnd ? os.readString() : null;
			ret = new TimeLineAlterNickBean(beforeNickname, afterNickname);
			// Resetting to pEnd discards any extra bytes, so the next field in the enclosing
			// stream starts in the right place.
			os.position = pEnd;
		}
		return ret;
	}
	
	@Override
	public String toJson() {
        final StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }
	
	public void writeTo(OutputStream os) throws IOException {
		// Both strings are buffered so their combined size can be written first.
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ByteBuffer2.writeString(bo, beforeNickname);
		ByteBuffer2.writeString(bo, afterNickname);
		int length = bo.size();
		ByteBuffer2.writeInt(os, length);
		if (length > 0) os.write(bo.toByteArray());
	}

	public void appendJson(final StringBuilder sb) {
        sb.append("{\"beforeNickname\":").append(Message2.quoteJson(beforeNickname));
        sb.append(",\"afterNickname\":").append(Message2.quoteJson(afterNickname));
        sb.append("}");
    }

	@Override
	public String toString() {
		return "TimeLineAlterNickBean{beforeNickname|" + beforeNickname + ";afterNickname|" + afterNickname + "}";
	}
}
