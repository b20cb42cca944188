/*
 * Carries a reply of one short error code plus the msgId and timestamp kept by Message2, and
 * converts it to and from the binary wire form and JSON. parseBody and encode use the same field
 * order, so a body written uncompressed by encode reads back through parseBody.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class VeriCodeResponseMessage extends Message2 {

	protected short errCode;

	public VeriCodeResponseMessage() {
		super();
	}

	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		writeJson(builder);
		return builder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 bb, int length) {

		// For an uncompressed message the length is 18 (2 for errCode plus 16), so end lands
		// exactly after errCode.
		int end = bb.position + length - 16;// 16 = trailing msgId + timestamp

		// field: short errCode
		if (bb.position < end) {
			// A body holding only the two longs leaves end equal to position, so errCode keeps its
			// default 0.
			this.errCode = bb.readShort();
		}
		
		bb.position = end;	// force the position

		// field: long msgId
		this.msgId = bb.readLong();

		// field: long timestamp
		this.timestamp = bb.readLong();
	}

	public void writeJson(StringBuilder builder) {
		builder.append("{\"VeriCodeResponseMessage\":{").append("\"errCode\":").append(errCode)
				.append("}}");
	}

	// defaultUncompressed = false

	public byte[] encode(boolean uncompressed) throws IOException {
		ByteArrayOutputStream baos = null;

		// Only when type 6 is listed in compressedTypes and the caller did not ask for
		// uncompressed output.
		boolean compressed = !uncompressed && compressedTypes.containsKey(6);
		OutputStream os = null;

		if (compressed) {
			baos = new ByteArrayOutputStream();
			// The top bit marks the body as deflated while the type stays readable in the low
			// bits.
			ByteBuffer2.writeInt(baos, 6 | 0x80000000);		// messageType
			ByteBuffer2.writeInt(baos, 0);						// length placeholder

			os = new DeflaterOutputStream(baos);
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 6);						// messageType
			ByteBuffer2.writeInt(baos, 0);						// length placeholder
			os = baos;
		}

		// field: short errCode
		ByteBuffer2.writeShort(os, this.errCode);

		// field: long msgId
		ByteBuffer2.writeLong(os, msgId);

		// field: long timestamp
		ByteBuffer2.writeLong(os, timestamp);

		// finish writes the remaining compressed data; closing the deflater also closes baos,
		// which has no effect on a ByteArrayOutputStream, so toByteArray still works.
		if (compressed) {
			((DeflaterOutputStream) os).finish();
			((DeflaterOutputStream) os).close();
		}

		byte[] ret = baos.toByteArray();
		baos.close();

		// Uncompressed, the array is 26 bytes (8 header, 2, 8, 8), so 18 is stored at offset 4,
		// matching the length traced in parseBody.
		ByteBuffer2.writeInt(ret, 4, ret.length - 8);
		return ret;
	}

	@Override
	public int getType() {
		return 6;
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
		return "VeriCodeResponseMessage" + "<"
		// fields
				+ "errCode:" + errCode + ">";
	}
}
