/*
 * Serializes one entry of two strings and two shorts as a length-prefixed block, and parses either
 * single entries or counted lists of them. parse and writeTo must keep the same field order:
 * thumbURL, originURL, width, height.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TimeLinePicInfoBean implements JsonConvertible {
	public String thumbURL;
	public String originURL;
	public short width;
	public short height;

	public TimeLinePicInfoBean(String thumbURL, String originURL, short width, short height) {
		this.thumbURL = thumbURL;
		this.originURL = originURL;
		this.width = width;
		this.height = height;
	}

	public static TimeLinePicInfoBean parse(ByteBuffer2 bb) throws UnsupportedEncodingException {

		TimeLinePicInfoBean tlpib = null;

		int tlpibLen = bb.readInt();
		// A zero length returns null, which parseList stores as a null list element.
		if (tlpibLen != 0) {
			final int tlpibEnd = bb.position + tlpibLen;

			String thumbURL = null;
			if (bb.position < tlpibEnd) {
				thumbURL = bb.readString();
			}

			String originURL = null;
			if (bb.position < tlpibEnd) {
				originURL = bb.readString();
			}

			short width = 0;
			// width and height default to 0 when the block ends before them.
			if (bb.position < tlpibEnd) {
				width = bb.readShort();
			}

			short height = 0;
			if (bb.position < tlpibEnd) {
				height = bb.readShort();
			}

			tlpib = new TimeLinePicInfoBean(thumbURL, originURL, width, height);

			bb.position = tlpibEnd;
		}

		return tlpib;
	}

	public static List<TimeLinePicInfoBean> parseList(ByteBuffer2 bb) throws UnsupportedEncodingException {
		final int len = bb.readInt();

		// A negative count is rejected with IllegalArgumentException; a count of 0 yields an empty
		// list.
		if (len < 0) {
			throw new IllegalArgumentException("Illegal list length: " + len);
		}

		ArrayList<TimeLinePicInfoBean> a = new ArrayList<TimeLinePicInfoBean>();
		for (int i = 0; i < len; i++) {
			// Each element carries its own length prefix, so entries of different sizes follow one
			// another without separators.
			a.add(parse(bb));
		}

		return a;
	}

	@Override
	public String toJson(){
		StringBuilder sb = new StringBuilder();
		this.appendJson(sb);

		return sb.toString();
	}

	public void writeTo(OutputStream os) throws IOException {

		ByteArrayOutputStream tlpibLenBaos = new ByteArrayOutputStream();

		ByteBuffer2.writeString(tlpibLenBaos, this.thumbURL);

		ByteBuffer2.writeString(tlpibLenBaos, this.originURL);

		// The shorts come after both strings, matching the order in which parse reads them.
		ByteBuffer2.writeShort(tlpibLenBaos, width);

		ByteBuffer2.writeShort(tlpibLenBaos, height);

		final int tlpibLen = tlpibLenBaos.size();

		// The prefix is written before the buffered bytes so that parse can compute tlpibEnd
		// before reading any field.
		ByteBuffer2.writeInt(os, tlpibLen);
		if (tlpibLen > 0) {
			os.write(tlpibLenBaos.toByteArray());
		}
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{");

		sb.append("\"thumbURL\":").append(Message2.quoteJson(thumbURL));

		sb.append(",\"originURL\":").append(Message2.quoteJson(originURL));

		// The shorts are written as unquoted JSON numbers, while the long fields in these messages
		// are quoted.
		sb.append(",\"width\":").append(width);

		sb.append(",\"height\":").append(height);

		sb.append("}");
	}

	@Override
	public String toString() {
		return "TimeLinePicInfoBean{thumbURL|"+this.thumbURL+";originURL|"+this.originURL+";width|"+this.width+";height|"+this.height+"}";
	}
}
