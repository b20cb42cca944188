/*
 * A type 102 reply holding only a 16-bit error code, in the same layout as the other messages
 * here: body fields, then msgId and timestamp, behind an 8-byte header with a length field.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class UpdateActivityResponse extends Message2 {

	protected short errCode;
	

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 body, int datalen) {

		// msgId and timestamp take the last 16 bytes
		int restend = body.position + datalen - 16;
		// With datalen 16 nothing precedes the trailer and errCode stays 0. With 18, restend is
		// two bytes ahead and one short is read.
		if (body.position < restend) {
			errCode = body.readShort();
		
		}
		// Moving to restend skips unknown extra fields before the trailer.
		body.position = restend;

		this.msgId = body.readLong();
		this.timestamp = body.readLong();
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{\"UpdateActivityResponse\":");
		sb.append("{\"errCode\":").append(errCode);
		sb.append("}");
		sb.append("}");
	}

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	public byte[] encode(boolean disableCompress) throws IOException {
		ByteArrayOutputStream bao = null;
		boolean useCompress = false;
		// The body is deflated only if this type is in compressedTypes and compression is not
		// disabled.
		if (!disableCompress && compressedTypes.containsKey(TYPE))
			useCompress = true;

		OutputStream out = null;
		DeflaterOutputStream compressor = null;
		if (useCompress) {
			bao = new ByteArrayOutputStream();
			// high bit flags a compressed body
			ByteBuffer2.writeInt(bao, 0x80000000 | TYPE);
            // This is a length placeholder, replaced at offset 4 after writing.
            ByteBuffer2.writeInt(bao, 0);
			compressor = new DeflaterOutputStream(bao);
			out = compressor;
		} else {
			bao = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bao, TYPE);
            ByteBuffer2.writeInt(bao, 0);
			out = bao;
		}

		ByteBuffer2.writeShort(out, errCode);

		ByteBuffer2.writeLong(out, msgId);
		ByteBuffer2.writeLong(out, timestamp);

		if (useCompress) {
			// Finishing flushes the deflater's remaining output into bao before it is copied.
			compressor.finish();
			compressor.close();
		}

		byte[] data = bao.toByteArray();
		bao.close();
		// Uncompressed, errCode and the two longs give 2 + 16 = 18, which is written at offset 4.
		ByteBuffer2.writeInt(data, 4, data.length - 8);

		return data;
	}

	@Override
	public short getErrCode() {
		return errCode;
	}

	@Override
	public String toString() {
		return "UpdateActivityResponse<errCode:" + errCode + ">";
	}

	public static final int TYPE = 102;

}
