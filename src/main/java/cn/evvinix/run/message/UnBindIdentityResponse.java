/*
 * A reply message of type 144 that carries a 16-bit error code and an optional message string.
 * parseBody reads those fields and then the trailing msgId and timestamp. encode writes the same
 * fields in the same order behind an 8-byte header whose length field is filled in last, so the
 * two methods must change together.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class UnBindIdentityResponse extends Message2 {

	protected short errCode;
	protected String msg;
	

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 body, int datalen) throws UnsupportedEncodingException {

		// msgId and timestamp take the last 16 bytes
		int restend = body.position + datalen - 16;
		// Each optional field is read only while bytes remain before restend. With datalen 16
		// nothing is read, so errCode stays 0 and msg stays null.
		if (body.position < restend) {
			errCode = body.readShort();
		
			if (body.position < restend) {
				msg = body.readString();
			}
		}
		// Jumping to restend skips any extra trailing fields, so the two longs are always read
		// from the last 16 bytes of the body.
		body.position = restend;

		this.msgId = body.readLong();
		this.timestamp = body.readLong();
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{\"UnBindIdentityResponse\":");
		sb.append("{\"errCode\":").append(errCode);
		sb.append(",\"msg\":").append(Message2.quoteJson(msg));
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
		// compressedTypes decides per type whether the body is deflated, and disableCompress
		// forces plain output whatever the map holds.
		if (!disableCompress && compressedTypes.containsKey(TYPE))
			useCompress = true;

		OutputStream out = null;
		DeflaterOutputStream compressor = null;
		if (useCompress) {
			bao = new ByteArrayOutputStream();
			// high bit flags a compressed body
			ByteBuffer2.writeInt(bao, 0x80000000 | TYPE);
            // This zero holds the place of the body length, which is only known once every byte
            // has been written.
            ByteBuffer2.writeInt(bao, 0);
			// The header goes straight into bao before the deflater wraps it, so only the bytes
			// after the header are compressed.
			compressor = new DeflaterOutputStream(bao);
			out = compressor;
		} else {
			bao = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bao, TYPE);
            ByteBuffer2.writeInt(bao, 0);
			out = bao;
		}

		ByteBuffer2.writeShort(out, errCode);
		ByteBuffer2.writeString(out, msg);

		ByteBuffer2.writeLong(out, msgId);
		ByteBuffer2.writeLong(out, timestamp);

		if (useCompress) {
			// finish() must run before toByteArray, or the deflater's buffered tail would be
			// missing from data.
			compressor.finish();
			compressor.close();
		}

		byte[] data = bao.toByteArray();
		bao.close();
		// Writes the byte count after the 8-byte header into offset 4. For a compressed body this
		// is the deflated size.
		ByteBuffer2.writeInt(data, 4, data.length - 8);

		return data;
	}

	@Override
	public short getErrCode() {
		return errCode;
	}

	public String getMsg() {
		return msg;
	}

	@Override
	public String toString() {
		return "UnBindIdentityResponse<errCode:" + errCode + ", msg:" + msg + ">";
	}

	public static final int TYPE = 144;

}
