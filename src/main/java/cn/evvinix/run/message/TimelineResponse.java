/*
 * Carries the type-24 reply: an error code plus a list of timeline items. parseBody decodes the
 * items through TimelineItem.parse, and encode writes each one through TimelineItem.write, so both
 * sides share the per-item length-prefixed format. The header and optional deflate steps follow
 * the same pattern as the request classes.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class TimelineResponse extends Message2 {
	protected short errCode;
	protected List<TimelineItem> items;

	@Override
	public String toJson() {
		StringBuilder b = new StringBuilder();
		appendJson(b);
		return b.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 buf, int msgLen)
	        throws UnsupportedEncodingException {

		// The trailing 16 bytes are msgId and timestamp. The error code and items must fit before
		// them.
		int pos = buf.position + msgLen - 16;

		if (buf.position < pos)
			this.errCode = buf.readShort();
		if (buf.position < pos) {
			int itemsLength = buf.readInt();
			// A count of zero leaves items null, not empty. An empty list sent by encode therefore
			// comes back as null.
			if (itemsLength == 0) {
				items = null;
			} else {
				items = new ArrayList<TimelineItem>();
				for (int i = 0; i < itemsLength; i++) {
					// TimelineItem.parse returns null for a zero-length record, so the list can
					// hold null entries.
					items.add(TimelineItem.parse(buf));
				}
			}
		}
		// Resets to the field end even if the items consumed fewer bytes, so msgId is read at its
		// fixed place.
		buf.position = pos;

		this.msgId = buf.readLong();

		this.timestamp = buf.readLong();
	}

	public void appendJson(StringBuilder b) {
		b.append("{\"TimelineResponse\":{");
		b.append("\"errCode\":").append(errCode);
		b.append(",\"items\":");
		Message2.appendList(items, b);
		b.append("}}");
	}

	public byte[] encode(boolean zip) throws IOException {
		boolean zipped = !zip && compressedTypes.containsKey(24);
		DeflaterOutputStream def = null;
		OutputStream outs;
		ByteArrayOutputStream buf;
		if (zipped) {
			buf = new ByteArrayOutputStream();
			// message type with the compression flag (high bit) set
			ByteBuffer2.writeInt(buf, -2147483624);
			ByteBuffer2.writeInt(buf, 0);
			def = new DeflaterOutputStream(buf);
			outs = def;
		} else {
			buf = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(buf, 24);
			ByteBuffer2.writeInt(buf, 0);
			outs = buf;
		}

		ByteBuffer2.writeShort(outs, this.errCode);

		// A null list is sent as count 0. A null item is written as a zero int, which
		// TimelineItem.parse reads back as null.
		int itemsLength = items != null ? items.size() : 0;
		ByteBuffer2.writeInt(outs, itemsLength);
		for (int i = 0; i < itemsLength; i++) {
			if (items.get(i) == null) {
				ByteBuffer2.writeInt(outs, 0);
			} else {
				items.get(i).write(outs);
			}
		}

		ByteBuffer2.writeLong(outs, this.msgId);

		ByteBuffer2.writeLong(outs, this.timestamp);

		if (zipped) {
			def.finish();
			def.close();
		}
		byte[] data = buf.toByteArray();
		buf.close();
		// The length slot is filled last, once the final (possibly compressed) size is known.
		ByteBuffer2.writeInt(data, 4, data.length - 8);
		return data;
	}

	@Override
	public int getType() {
		return 24;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	/**
	 * Gives the error code from the reply body, which is 0 when the body was too short to hold it.
	 */
	@Override
	public short getErrCode() {
		return errCode;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("TimelineResponse<");
		b.append("errCode:").append(errCode);
		b.append(", items:").append(items);
		b.append(">");
		return b.toString();
	}
}
