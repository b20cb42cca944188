/*
 * Holds a reply with an update URL, a version and a features string, and converts it between the
 * binary wire form, JSON and a debug string. parseBody reads the three strings in order while
 * bytes remain before the trailing msgId and timestamp, then reads those two longs. encode writes
 * the same order after an eight-byte header and fills in the length last; serialize calls it with
 * compression allowed.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class VersionCheckResponse extends Message2 {

	protected String updateURL;

	protected String version;

	protected String features;

	public VersionCheckResponse() {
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

		// end excludes the last 16 bytes, which always hold msgId and timestamp.
		int end = bb.position + length - 16;// 16 = trailing msgId + timestamp

		// field: String updateURL
		if (bb.position < end) {
			this.updateURL = bb.readString();

			// field: String version
			if (bb.position < end) {
				// version is read only if updateURL stopped short of end.
				this.version = bb.readString();

				// field: String features
				if (bb.position < end) {
					// features needs both earlier strings to stop before end; a body ending after
					// updateURL leaves version and features null.
					this.features = bb.readString();
				}
			}
		}
		
		// Realigns to end so the two longs come from the last 16 bytes even if the strings stopped
		// early or ran past it.
		bb.position = end;	// force the position

		// field: long msgId
		this.msgId = bb.readLong();

		// field: long timestamp
		this.timestamp = bb.readLong();
	}

	public void writeJson(StringBuilder builder) {
		builder.append("{\"VersionCheckResponse\":{")
		// field: String updateURL
				.append("\"updateURL\":").append(Message2.quoteJson(updateURL))
				// field: String version
				.append(",\"version\":").append(Message2.quoteJson(version))
				// field: String features
				.append(",\"features\":").append(Message2.quoteJson(features)).append("}}");
	}

	public byte[] encode(boolean uncompressed) throws IOException {
		ByteArrayOutputStream baos = null;

		// Compressed only when type 78 is in compressedTypes and uncompressed output was not
		// requested.
		boolean compressed = !uncompressed && compressedTypes.containsKey(78);
		OutputStream os = null;

		if (compressed) {
			baos = new ByteArrayOutputStream();
			// The top bit flags the deflated body, giving 0x8000004E in the type word.
			ByteBuffer2.writeInt(baos, 78 | 0x80000000);		// messageType
			ByteBuffer2.writeInt(baos, 0);						// length placeholder

			os = new DeflaterOutputStream(baos);
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 78);						// messageType
			ByteBuffer2.writeInt(baos, 0);						// length placeholder
			os = baos;
		}

		// field: String updateURL
		ByteBuffer2.writeString(os, this.updateURL);

		// field: String version
		ByteBuffer2.writeString(os, this.version);

		// field: String features
		ByteBuffer2.writeString(os, this.features);

		// field: long msgId
		ByteBuffer2.writeLong(os, msgId);

		// field: long timestamp
		ByteBuffer2.writeLong(os, timestamp);

		// finish pushes the remaining compressed bytes into baos before the array is taken.
		if (compressed) {
			((DeflaterOutputStream) os).finish();
			((DeflaterOutputStream) os).close();
		}

		byte[] ret = baos.toByteArray();
		baos.close();

		// Offset 4 receives the size of everything after the header, compressed or not.
		ByteBuffer2.writeInt(ret, 4, ret.length - 8);
		return ret;
	}

	@Override
	public int getType() {
		return 78;
	}

	// defaultUncompressed = false

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public String toString() {
		return "VersionCheckResponse" + "<"
		// fields
				+ "updateURL:" + updateURL + ", " + "version:" + version + ", " + "features:" + features + ">";
	}
}
