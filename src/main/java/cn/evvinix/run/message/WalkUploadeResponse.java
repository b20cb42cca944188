/*
 * Holds a reply with a short error code and a message string, and converts it between the binary
 * wire form, JSON and a debug string. parseBody reads errCode and then msg while bytes remain
 * before the trailing msgId and timestamp, then reads those two longs. encode writes the same
 * order after an eight-byte header and patches the length last; serialize calls it with
 * compression allowed.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class WalkUploadeResponse extends Message2 {

	protected short errCode;
	protected String msg;

	public WalkUploadeResponse() {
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

		// field: short errCode
		if (bb.position < end) {
			this.errCode = bb.readShort();

			// field: String msg
			if (bb.position < end) {
				// msg is read only if errCode stopped short of end; otherwise it stays null.
				this.msg = bb.readString();
			}
		}
		
		// Realigns to end so the two longs are read from the last 16 bytes regardless of the
		// string read.
		bb.position = end;	// force the position

		// field: long msgId
		this.msgId = bb.readLong();

		// field: long timestamp
		this.timestamp = bb.readLong();
	}

	public void writeJson(StringBuilder builder) {
		builder.append("{\"WalkUploadeResponse\":{")
		// field: short errCode
				.append("\"errCode\":").append(errCode)
				// field: String msg
				.append(",\"msg\":").append(Message2.quoteJson(msg)).append("}}");
	}

	public byte[] encode(boolean uncompressed) throws IOException {
		ByteArrayOutputStream baos = null;

		// Compressed only when type 155 is in compressedTypes and uncompressed output was not
		// requested.
		boolean compressed = !uncompressed && compressedTypes.containsKey(155);
		OutputStream os = null;


		if (compressed) {
			baos = new ByteArrayOutputStream();
			// The top bit marks a deflated body while the low bits keep the type.
			ByteBuffer2.writeInt(baos, 155 | 0x80000000);		// messageType
			ByteBuffer2.writeInt(baos, 0);						// length placeholder

			os = new DeflaterOutputStream(baos);
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 155);					// messageType
			ByteBuffer2.writeInt(baos, 0);						// length placeholder
			os = baos;
		}

		// field: short errCode
		ByteBuffer2.writeShort(os, this.errCode);

		// field: String msg
		ByteBuffer2.writeString(os, this.msg);

		// field: long msgId
		ByteBuffer2.writeLong(os, msgId);

		// field: long timestamp
		ByteBuffer2.writeLong(os, timestamp);

		// finish flushes the deflater; without it the compressed body would be cut short.
		if (compressed) {
			((DeflaterOutputStream) os).finish();
			((DeflaterOutputStream) os).close();
		}

		byte[] ret = baos.toByteArray();
		baos.close();

		// Uncompressed, this is 2 for errCode plus the encoded string plus 16.
		ByteBuffer2.writeInt(ret, 4, ret.length - 8);
		return ret;
	}

	@Override
	public int getType() {
		return 155;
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
		return "WalkUploadeResponse" + "<"
		// fields
				+ "errCode:" + errCode + ", " + "msg:" + msg
				+ ">";
	}
}
