/*
 * Holds a training-plan timeline entry made of group, currentRainID, photoLayout, comment and
 * type. It converts that entry to and from a size-prefixed binary record and to JSON. parse reads
 * the fields in the same order write emits them, and the nested TimeLinePicLayoutBean is carried
 * as its own record inside this one.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class TimeLineTrainPlanInfoBean implements JsonConvertible{
	public int group;
	public String currentRainID;
	public TimeLinePicLayoutBean photoLayout;
	public String comment;
	public byte type;

	public TimeLineTrainPlanInfoBean(int group, String currentRainID, TimeLinePicLayoutBean photoLayout, String comment, byte type) {
		this.group = group;
		this.currentRainID = currentRainID;
		this.photoLayout = photoLayout;
		this.comment = comment;
		this.type = type;
	}
	
	public static TimeLineTrainPlanInfoBean parse(ByteBuffer2 in) throws UnsupportedEncodingException {
		TimeLineTrainPlanInfoBean b = null;
		// A zero size returns null. Each later field keeps its zero or null default when the
		// record ends before it, and the position then moves to the record end so any extra bytes
		// are skipped.
		int sz = in.readInt();
		if (sz != 0) {
			int plimit = in.position + sz;
			int group = 0;
			String currentRainID = null;
			TimeLinePicLayoutBean photoLayout = null;
			String comment = null;
			byte type = 0;
			if (in.position < plimit) {
				group = in.readInt();
			}
			if (in.position < plimit) {
				currentRainID =  in.readString();
			}
			if (in.position < plimit) {
				photoLayout = TimeLinePicLayoutBean.parse(in);
			}
			if (in.position < plimit) {
				comment =  in.readString();
			}
			if (in.position < plimit) {
				type = in.readByte();
			}
			b = new TimeLineTrainPlanInfoBean(group, currentRainID, photoLayout, comment, type);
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
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The fields are buffered so their total length can be written as the prefix before them.
		ByteBuffer2.writeInt(bos, group);
		ByteBuffer2.writeString(bos, currentRainID);
		// A null photoLayout is written as a zero size, which lets a reader see an absent layout
		// and still find comment and type right after it.
		if (photoLayout == null) {
			ByteBuffer2.writeInt(bos, 0);
		} else {
			photoLayout.writeTo(bos);
		}
		ByteBuffer2.writeString(bos, comment);
		ByteBuffer2.writeByte(bos, type);
		sz = bos.size();
		// The prefix excludes its own four bytes, matching parse, which adds sz to the position
		// after reading it.
		ByteBuffer2.writeInt(out, sz);
		if (sz > 0) {
			out.write(bos.toByteArray());
		}
	}
	
	public void appendJson(StringBuilder sb) {
		sb.append("{\"group\":").append(group);
		sb.append(",\"currentrainID\":").append(Message2.quoteJson(currentRainID));
		// A null photoLayout appears in the JSON as an empty object {}, not as null.
		sb.append(",\"photoLayout\":");if (photoLayout == null) {sb.append("{}");} else {photoLayout.appendJson(sb);}
		sb.append(",\"comment\":").append(Message2.quoteJson(comment));
		sb.append(",\"type\":").append(type);
		sb.append("}");
	}

	@Override
	public String toString() {
		return "TimeLineTrainPlanInfoBean{"
			+ "group|" + group
			+ ";currentrainID|" + currentRainID
			+ ";photoLayout|" + photoLayout
			+ ";comment|" + comment
			+ ";type|" + type
			+ "}";
	}
}
