/*
 * Reply carrying an error code and message, which it can read from and write to the framed binary
 * format used by the message classes. parseBody reads the optional leading fields and then the
 * fixed 16-byte tail of msgId and timestamp. encode writes an 8-byte header of type and length,
 * then the body in the same field order, deflated or not.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class AuthVeriCodeResponse extends Message2 {
	protected short errCode;
	protected String errorMsg;
	
	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		appendJson(builder);
		return builder.toString();
	}
	
	@Override
	public void parseBody(ByteBuffer2 buffer, int len) throws UnsupportedEncodingException {
		// pos marks where the 16-byte tail starts, and fields are read only before it: a body of
		// exactly 16 bytes leaves errCode 0 and errorMsg null, and any extra trailing fields are
		// skipped by the jump to pos.
		int pos = buffer.position + len;
		final int tailLen = 16;
		pos -= tailLen;
		if (buffer.position < pos) {
			errCode = buffer.readShort();
			if (buffer.position < pos) {
				errorMsg = buffer.readString();
			}
		}
		buffer.position = pos;
		msgId = buffer.readLong();
		timestamp = buffer.readLong();
	}
	
	public void appendJson(StringBuilder builder) {
		builder.append("{\"AuthVeriCodeResponseMessage\":{\"errCode\":").append(errCode).append(",\"errorMsg\":")
				.append(Message2.quoteJson(errorMsg)).append("}}");
	}
	
	public byte[] encode(boolean forced) throws IOException {
		// forced turns compression off; otherwise compression depends on whether type 164 is a key
		// in compressedTypes.
		boolean isCompress = !forced && compressedTypes.containsKey(164);
		ByteArrayOutputStream bytesOut = null;
		DeflaterOutputStream deflateOut = null;
		OutputStream ostream;
		if (isCompress) {
			bytesOut = new ByteArrayOutputStream();
			// The high bit marks a deflated body; the 8-byte header itself is always written
			// uncompressed.
			ByteBuffer2.writeInt(bytesOut, 0x80000000 | 164);
			ByteBuffer2.writeInt(bytesOut, 0); // 长度占位 4bytes
			deflateOut = new DeflaterOutputStream(bytesOut);
			ostream = deflateOut;
		} else {
			bytesOut = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bytesOut, 164);
			ByteBuffer2.writeInt(bytesOut, 0); // 长度占位 4bytes
			ostream = bytesOut;
		}
		ByteBuffer2.writeShort(ostream, errCode);
		ByteBuffer2.writeString(ostream, errorMsg);
		ByteBuffer2.writeLong(ostream, msgId);
		ByteBuffer2.writeLong(ostream, timestamp);
		if (isCompress) {
			// finish must run before toByteArray so that the deflater flushes every compressed
			// byte into bytesOut.
			deflateOut.finish();
			deflateOut.close();
		}
		byte[] data = bytesOut.toByteArray();
		bytesOut.close();
		// Fills the placeholder with the frame size minus the 8-byte header, measured after any
		// compression: a 40-byte frame stores 32.
		ByteBuffer2.writeInt(data, 4, data.length - 8);
		return data;
	}
	
	@Override
	public int getType() {
		return 164;
	}
	
	@Override
	public byte[] serialize() throws IOException {
		return this.encode(false);
	}
	
	@Override
	public short getErrCode() {
		return errCode;
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}
	
	@Override
	public String toString() {
		return "AuthVeriCodeResponseMessage<errCode:" + errCode + ", errorMsg:" + errorMsg + ">";
	}
}
