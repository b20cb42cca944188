/*
 * Holds one entry of the training program list, with group, names, price, URLs and a click flag.
 * It converts the entry to and from a length-prefixed binary record and JSON text. parse and
 * writeTo use the same field order behind an int byte count. parseList reads a count followed by
 * that many records.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TrainingProgramSimpleInfo implements JsonConvertible {
	public int group;
	public String trainName;
	public String trainTitle;
	public int price;
	public String backUrl;
	public boolean isClick;
	public String iconUrl;

	public TrainingProgramSimpleInfo(int group, String trainName,
			String trainTitle, int price, String backUrl, boolean isClick,
			String iconUrl) {
		super();
		this.group = group;
		this.trainName = trainName;
		this.trainTitle = trainTitle;
		this.price = price;
		this.backUrl = backUrl;
		this.isClick = isClick;
		this.iconUrl = iconUrl;
	}

	public static TrainingProgramSimpleInfo parse(ByteBuffer2 in)
			throws UnsupportedEncodingException {
		TrainingProgramSimpleInfo obj = null;
		// A size of 0 marks an absent entry and returns null without reading further.
		int size = in.readInt();
		if (size == 0)
			return obj;
		int end = in.position + size;
		// Each field is read only while the position is before end, so a short record leaves later
		// fields at 0, null or false. For example, a record of size 4 fills only group.
		int group = in.position < end ? in.readInt() : 0;
		String trainName = in.position < end ? in.readString() : null;
		String trainTitle = in.position < end ? in.readString() : null;
		int price = in.position < end ? in.readInt() : 0;
		String backUrl = in.position < end ? in.readString() : null;
		boolean isClick = in.position < end ? in.readBoolean() : false;
		String iconUrl = in.position < end ? in.readString() : null;
		obj = new TrainingProgramSimpleInfo(group, trainName, trainTitle,
				price, backUrl, isClick, iconUrl);

		// Setting the position to end skips trailing bytes of a longer record, keeping the buffer
		// aligned on the next one.
		in.position = end;
		return obj;
	}

	public static List<TrainingProgramSimpleInfo> parseList(ByteBuffer2 in)
			throws UnsupportedEncodingException {
		// Reads an int count and then that many records. A count of 0 or less returns an empty
		// list, and records of size 0 appear as null entries.
		int expectedSize = in.readInt();
		List<TrainingProgramSimpleInfo> manifest = new ArrayList<TrainingProgramSimpleInfo>();
		for (int i = 0; i < expectedSize; ++i) {
			manifest.add(TrainingProgramSimpleInfo.parse(in));
		}
		return manifest;
	}

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	public void writeTo(OutputStream out) throws IOException {
		// Fields go to a scratch buffer first so that their total byte count can be written as the
		// prefix ahead of them.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ByteBuffer2.writeInt(bout, group);
		ByteBuffer2.writeString(bout, trainName);
		ByteBuffer2.writeString(bout, trainTitle);
		ByteBuffer2.writeInt(bout, price);
		ByteBuffer2.writeString(bout, backUrl);
		ByteBuffer2.writeBoolean(bout, isClick);
		ByteBuffer2.writeString(bout, iconUrl);

		int size = bout.size();
		ByteBuffer2.writeInt(out, size);
		// With size 0 only the prefix is written, the form parse turns into null.
		if (size > 0) {
			out.write(bout.toByteArray());
		}
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{");

		sb.append("\"group\":").append(group).append(",");

		sb.append("\"trainName\":").append(
				Message2.quoteJson(trainName)).append(",");

		sb.append("\"trainTitle\":").append(
				Message2.quoteJson(trainTitle)).append(",");

		sb.append("\"price\":").append(price).append(",");

		sb.append("\"backUrl\":").append(
				Message2.quoteJson(backUrl)).append(",");

		sb.append("\"isClick\":").append(isClick).append(",");

		// The last member is appended without a comma so the closing brace follows directly.
		sb.append("\"iconUrl\":").append(
				Message2.quoteJson(iconUrl));

		sb.append("}");
	}

	@Override
	public String toString() {
		// Log form using pipes and semicolons; null strings print as the text null.
		return "TrainingProgramSimpleInfoBean{" + "group|" + this.group + ";"
				+ "trainName|" + this.trainName + ";" + "trainTitle|"
				+ this.trainTitle + ";" + "price|" + this.price + ";"
				+ "backUrl|" + this.backUrl + ";" + "isClick|" + this.isClick
				+ ";" + "iconUrl|" + this.iconUrl + "}";
	}
}
