/*
 * Holds the four strings of a shared article and converts them to and from a size-prefixed binary
 * record and to JSON. parse and write agree on the order comment, pageIcon, pageDesc, pageUrl.
 * Each string is written with ByteBuffer2.writeString and read back with readString.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class TimeLineShareArticleBean implements JsonConvertible{
	public String comment;
	public String pageIcon;
	public String pageDesc;
	public String pageUrl;

	public TimeLineShareArticleBean(String comment, String pageIcon, String pageDesc, String pageUrl) {
		this.comment = comment;
		this.pageIcon = pageIcon;
		this.pageDesc = pageDesc;
		this.pageUrl = pageUrl;
	}
	
	public static TimeLineShareArticleBean parse(ByteBuffer2 in) throws UnsupportedEncodingException {
		TimeLineShareArticleBean b = null;
		// A size of zero means no record and yields null. Otherwise a string is read only while
		// the position is inside the record, so a record that ends early leaves later strings
		// null.
		int sz = in.readInt();
		if (sz != 0) {
			int plimit = in.position + sz;
			String comment = null, pageIcon = null, pageDesc = null, pageUrl = null;
			if (in.position < plimit) {
				comment =  in.readString();
			}
			if (in.position < plimit) {
				pageIcon =  in.readString();
			}
			if (in.position < plimit) {
				pageDesc =  in.readString();
			}
			if (in.position < plimit) {
				pageUrl =  in.readString();
			}
			b = new TimeLineShareArticleBean(comment, pageIcon, pageDesc, pageUrl);
			// Moving to plimit realigns the buffer to the record's end, skipping any bytes after
			// the four known strings.
			in.position = plimit;
		}
		return b;
	}


	@Override
	public String toJson() {
		final StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	public void write(OutputStream out) throws IOException {
		int sz;
		// The strings are buffered first because the size prefix must come before them and is only
		// known once they are written.
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ByteBuffer2.writeString(bos, comment);
		ByteBuffer2.writeString(bos, pageIcon);
		ByteBuffer2.writeString(bos, pageDesc);
		ByteBuffer2.writeString(bos, pageUrl);
		sz = bos.size();
		// The prefix excludes its own four bytes, which matches parse computing plimit after
		// reading it.
		ByteBuffer2.writeInt(out, sz);
		if (sz > 0) {
			out.write(bos.toByteArray());
		}
	}
	
	public void appendJson(StringBuilder sb) {
		sb.append("{\"comment\":").append(Message2.quoteJson(comment));
		sb.append(",\"pageIcon\":").append(Message2.quoteJson(pageIcon));
		sb.append(",\"pageDesc\":").append(Message2.quoteJson(pageDesc));
		sb.append(",\"pageUrl\":").append(Message2.quoteJson(pageUrl));
		sb.append("}");
	}

	@Override
	public String toString() {
		return "TimeLineShareArticleBean{"
			+ "comment|" + comment
			+ ";pageIcon|" + pageIcon
			+ ";pageDesc|" + pageDesc
			+ ";pageUrl|" + pageUrl
			+ "}";
	}
}
