/*
 * Describes one section: a name, an Integer array of type codes, a duration, a list of SpeechBean
 * entries and a repeat byte, converted to and from binary and to JSON. Each bean is a
 * length-prefixed block. read bounds its field reads by that length, leaves unread fields at their
 * defaults, and returns null for a zero length, the same marker used for null list entries.
 * readList expects an int count followed by that many blocks.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class SectionInfoBean implements JsonConvertible {

	public String sectionName;
	public Integer[] sectionType;
	public int sectionDuration;
	public List<SpeechBean> sectionSpeech;
	public byte repeat;

	/**
	 * @param sectionName
	 *            区段名称
	 * @param sectionType
	 *            区段类型
	 * @param sectionDuration
	 *            区段应完成耗时
	 * @param sectionSpeech
	 *            区段语音文本
	 * @param repeat
	 */
	public SectionInfoBean(String sectionName, Integer[] sectionType,
			int sectionDuration, List<SpeechBean> sectionSpeech, byte repeat) {
		this.sectionName = sectionName;
		this.sectionType = sectionType;
		this.sectionDuration = sectionDuration;
		this.sectionSpeech = sectionSpeech;
		this.repeat = repeat;
	}

	public static SectionInfoBean read(ByteBuffer2 stream)
			throws UnsupportedEncodingException {
		SectionInfoBean value = null;
		int len = stream.readInt();
		if (len != 0) {
			// A block holding only the name leaves sectionType null, duration 0, speech null and
			// repeat 0; a zero-length block never reaches here and yields null.
			int endPos = stream.position + len;
			String sectionName = null;
			Integer[] sectionType = null;
			int sectionDuration = 0;
			List<SpeechBean> sectionSpeech = null;
			byte repeat = 0;
			if (stream.position < endPos)
				sectionName = stream.readString();
			if (stream.position < endPos)
				sectionType = stream.readIntegers();
			if (stream.position < endPos)
				sectionDuration = stream.readInt();
			if (stream.position < endPos)
				sectionSpeech = SpeechBean.readList(stream);
			if (stream.position < endPos)
				repeat = stream.readByte();
			value = new SectionInfoBean(sectionName, sectionType,
					sectionDuration, sectionSpeech, repeat);
			// Seeking to endPos skips any trailing bytes not read above and keeps the stream
			// aligned for the next block.
			stream.position = endPos;
		}
		return value;
	}

	public static List<SectionInfoBean> readList(ByteBuffer2 stream)
			throws UnsupportedEncodingException {
		int len = stream.readInt();
		// Null entries from zero-length blocks are kept, so for a positive count the list size
		// equals the count; a count of 0 or below gives an empty list, not null.
		List<SectionInfoBean> list = new ArrayList<SectionInfoBean>();
		for (int i = 0; i < len; i++) {
			list.add(SectionInfoBean.read(stream));
		}
		return list;
	}

	public String toJson() {
		StringBuilder sbuilder = new StringBuilder();
		appendJson(sbuilder);
		return sbuilder.toString();
	}

	/**
	 * The fields are buffered into bs first so their total size can go ahead of them as the
	 * block's length prefix.
	 */
	public void write(OutputStream out) throws IOException {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();

		ByteBuffer2.writeString(bs, sectionName);
		ByteBuffer2.writeIntegers(bs, sectionType);
		ByteBuffer2.writeInt(bs, sectionDuration);

		{
			// A null list is written as count 0, and a null entry is written as a zero length and
			// skipped.
			int len = sectionSpeech == null ? 0 : sectionSpeech.size();
			ByteBuffer2.writeInt(bs, len);
			for (int i = 0; i < len; i++) {
				SpeechBean item = sectionSpeech.get(i);
				if (item == null) {
					ByteBuffer2.writeInt(bs, 0);
					continue;
				}
				item.write(bs);
			}
		}

		ByteBuffer2.writeByte(bs, repeat);

		int len = bs.size();
		ByteBuffer2.writeInt(out, len);
		if (len > 0)
			out.write(bs.toByteArray());
	}

	public void appendJson(StringBuilder sbuilder) {
		sbuilder.append("{\"sectionName\":")
				.append(Message2.quoteJson(sectionName))

				.append(",\"sectionType\":");
		Message2.appendNumbers(sectionType, sbuilder);

		sbuilder.append(",\"sectionDuration\":");
		sbuilder.append(sectionDuration);

		sbuilder.append(",\"sectionSpeech\":");
		Message2.appendList(sectionSpeech, sbuilder);

		sbuilder.append(",\"repeat\":").append(repeat).append("}");
	}

	@Override
	public String toString() {
		return "SectionInfoBean{sectionName|" + sectionName + ";sectionType|"
				+ sectionType + ";sectionDuration|" + sectionDuration
				+ ";sectionSpeech|" + sectionSpeech + ";repeat|" + repeat + "}";
	}
}
