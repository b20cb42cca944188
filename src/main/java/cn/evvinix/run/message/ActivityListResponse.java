/*
 * Holds a reply made of a short error code and a list of activity outlines, and converts it
 * between the binary wire form, JSON and a debug string. parseBody reads the body fields only up
 * to the length it is given, then reads the trailing msgId and timestamp kept by Message2. encode
 * writes the same fields in the same order after an eight-byte header and patches the length in
 * once the body is complete. serialize is encode with compression allowed, and toJson delegates to
 * writeJson.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class ActivityListResponse extends Message2 {

	protected short errCode;
	protected List<ActivityOutline> activities;	// null when the received list is empty

	public ActivityListResponse() {
		super();
	}

	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		writeJson(builder);
		return builder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 bb, int length) throws UnsupportedEncodingException {

		// end marks where the optional fields stop; for example position 100 and length 30 give
		// end 114, leaving bytes 114 to 129 for the two longs.
		int end = bb.position + length - 16;// 16 = trailing msgId + timestamp

		// field: short errCode
		if (bb.position < end) {
			this.errCode = bb.readShort();

			// field: List<ActivityOutline> activities
			if (bb.position < end) {
				int _size = bb.readInt();
				// Capacity is clamped to the bytes left before end, so a count of 1000000 with 40
				// bytes left reserves 40 slots; a negative count gives capacity 0 and a loop that
				// never runs, leaving an empty non-null list.
				this.activities = _size == 0 ? null : new ArrayList<ActivityOutline>(Math.max(0, Math.min(_size, end - bb.position)));

				// Stops at the declared count or at end, whichever comes first, so a short body
				// yields fewer elements than announced.
				for (int _index = 0; _index < _size && bb.position < end; _index++) {
					activities.add(ActivityOutline.parse(bb));
				}
			}
		}
		
		// Skips unread bytes before end, or rewinds if a nested parse ran past it, so msgId and
		// timestamp are always read from the last 16 bytes of the given length.
		bb.position = end;	// force the position

		// field: long msgId
		this.msgId = bb.readLong();

		// field: long timestamp
		this.timestamp = bb.readLong();
	}

	public void writeJson(StringBuilder builder) {
		builder.append("{\"ActivityListResponse\":{").append("\"errCode\":").append(errCode)
		// field: List<ActivityOutline> activities
				.append(",\"activities\":");
		Message2.appendList(activities, builder);
		builder.append("}}");
	}

	public byte[] encode(boolean uncompressed) throws IOException {
		ByteArrayOutputStream baos = null;

		// Compression is used only when the caller allows it and compressedTypes has key 14.
		boolean compressed = !uncompressed && compressedTypes.containsKey(14);
		OutputStream os = null;
		DeflaterOutputStream dos = null;

		if (compressed) {
			baos = new ByteArrayOutputStream();
			// The top bit makes the type word 0x8000000E, marking the body as deflated; the header
			// stays plain because it is written to baos before the deflater wraps it.
			ByteBuffer2.writeInt(baos, 14 | 0x80000000);		// messageType
			ByteBuffer2.writeInt(baos, 0);						// length placeholder

			dos = new DeflaterOutputStream(baos);
			os = dos;
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 14);						// messageType
			ByteBuffer2.writeInt(baos, 0);						// length placeholder
			os = baos;
		}

		// field: short errCode
		ByteBuffer2.writeShort(os, this.errCode);

		// field: List<ActivityOutline> activities
		int _size = activities != null ? activities.size() : 0;
		ByteBuffer2.writeInt(os, _size);

		for (int _index = 0; _index < _size; _index++) {
			// A null element is written as a zero size prefix.
			if (activities.get(_index) == null)
				ByteBuffer2.writeInt(os, 0);
			else
				activities.get(_index).writeTo(os);
		}

		// field: long msgId
		ByteBuffer2.writeLong(os, msgId);

		// field: long timestamp
		ByteBuffer2.writeLong(os, timestamp);

		if (compressed) {
			// finish flushes the last deflated bytes into baos; without it toByteArray would miss
			// the tail of the body.
			dos.finish();
			dos.close();
		}

		byte[] ret = baos.toByteArray();
		baos.close();

		// Patches offset 4 with the byte count after the header, which with compression is the
		// deflated size.
		ByteBuffer2.writeInt(ret, 4, ret.length - 8);
		return ret;
	}

	@Override
	public int getType() {
		return 14;
	}

	// defaultUncompressed = false

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public short getErrCode() {
		return errCode;
	}

	@Override
	public String toString() {
		return "ActivityListResponse" + "<"
		// fields
				+ "errCode:" + errCode + ", activities:" + activities + ">";
	}
}
