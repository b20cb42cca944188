/*
 * Reply carrying an error code, a list of timeline items and an adjacent flag, framed with type
 * 70. parseBody reads the body and then the trailing msgId and timestamp. encode writes the same
 * layout and can deflate it. The item count is checked against the remaining bytes before any list
 * is allocated, and an empty count leaves items null rather than an empty list.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class PagedTimelineResponse extends Message2
{
	/**
	 * Instances are filled by parseBody; nothing else sets the fields.
	 */
	public PagedTimelineResponse() {
	}

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		appendJson(json);
		return json.toString();
	}

	@Override
	public void parseBody(final ByteBuffer2 stream, int len)
		throws UnsupportedEncodingException {
		// The last 16 bytes hold msgId and timestamp
		int nextPos = stream.position + len - 16;
		// Fields are read only while the position is before the trailer, so a body with just
		// errCode leaves items null and adjacent false.
		if (stream.position < nextPos) {
			this.errCode = stream.readShort();
			if (stream.position < nextPos) {
				// Example: with 40 bytes left before the trailer, at most 40 / 4 = 10 items are
				// accepted. A count of 11 or a negative count throws before anything is allocated.
				int items_size = stream.readInt();
				// Every item takes at least its 4-byte length prefix
				if (items_size < 0 || items_size > (nextPos - stream.position) / 4) {
					throw new IllegalArgumentException("Invalid items size: " + items_size);
				}
				// A count of 0 leaves items null, so getItems can return null as well as a list.
				this.items = items_size == 0 ? null : new ArrayList<TimelineItem>(items_size);
				for (int items_i = 0; items_i < items_size; ++items_i) {
					this.items.add(TimelineItem.parse(stream));
				}
				if (stream.position < nextPos) {
					this.adjacent = stream.readBoolean();
				}
			}
		}
		// Skips to the trailer so msgId and timestamp come from the body's last 16 bytes.
		stream.position = nextPos;
		this.msgId = stream.readLong();
		this.timestamp = stream.readLong();
	}

	public void appendJson(StringBuilder json) {
		json.append("{\"PagedTimelineResponse\":{");
		json.append("\"errCode\":").append(this.errCode);
		json.append(",\"items\":");
		Message2.appendList(this.items, json);
		json.append(",\"adjacent\":").append(this.adjacent);
		json.append("}}");
	}

	/**
	 * Layout: errCode (2), count (4), items, adjacent (1), msgId (8), timestamp (8). With no items
	 * the body is 23 bytes and the array is 31. The compressed type is Integer.MIN_VALUE + 70.
	 */
	public byte[] encode(boolean forceNoCompress) throws IOException {
		boolean compress =
			(forceNoCompress == false && Message2.compressedTypes
				.containsKey(70));
		byte[] b = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		OutputStream out = null;
		DeflaterOutputStream z = null;
		if (compress) {
			byteArrayOutputStream = new ByteArrayOutputStream();
			// Type with the high bit set marks a compressed body
			ByteBuffer2.writeInt(byteArrayOutputStream, -2147483578);
			ByteBuffer2.writeInt(byteArrayOutputStream, 0);
			z = new DeflaterOutputStream(byteArrayOutputStream);
			out = z;
		}
		else {
			byteArrayOutputStream = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(byteArrayOutputStream, 70);
			ByteBuffer2.writeInt(byteArrayOutputStream, 0);
			out = byteArrayOutputStream;
		}
		ByteBuffer2.writeShort(out, this.errCode);
		int __items_size = this.items != null ? this.items.size() : 0;
		ByteBuffer2.writeInt(out, __items_size);
		for (int __i = 0; __i < __items_size; ++__i) {
			// A null entry is written as a 4-byte zero, so the count still matches the number of
			// entries written.
			if (this.items.get(__i) == null) {
				ByteBuffer2.writeInt(out, 0);
			}
			else {
				this.items.get(__i).write(out);
			}
		}
		ByteBuffer2.writeBoolean(out, this.adjacent);
		ByteBuffer2.writeLong(out, super.msgId);
		ByteBuffer2.writeLong(out, super.timestamp);
		if (compress) {
			z.finish();
			z.close();
		}
		b = byteArrayOutputStream.toByteArray();
		byteArrayOutputStream.close();
		// Fill in the body length after the 8-byte header
		ByteBuffer2.writeInt(b, 4, b.length - 8);
		return b;
	}

	@Override
	public int getType() {
		return 70;
	}

	@Override
	public byte[] serialize() throws IOException {
		return this.encode(false);
	}

	@Override
	public short getErrCode() {
		return errCode;
	}

	/**
	 * Null when the reply had no items.
	 */
	public List<TimelineItem> getItems() {
		return items;
	}

	public boolean isAdjacent() {
		return adjacent;
	}

	@Override
	public String toString() {
		return ("PagedTimelineResponse<" + "errCode:" + this.errCode + ", " + "items:"
			+ this.items + ", " + "adjacent:" + this.adjacent + ">");
	}

	protected short errCode;
	protected List<TimelineItem> items;
	protected boolean adjacent;
}
