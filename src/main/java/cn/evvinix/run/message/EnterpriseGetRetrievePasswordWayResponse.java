/*
 * Holds the reply of type 0xB3, an error code and message plus two strings named mobileWay and
 * emailWay, and converts it to and from the framed binary layout and JSON. The frame is an 8-byte
 * header of type and body length, then the four fields, then the trailing msgId and timestamp
 * longs.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class EnterpriseGetRetrievePasswordWayResponse extends Message2 {

	protected short errCode;
	protected String errorMsg;
	protected String mobileWay;
	protected String emailWay;

	public EnterpriseGetRetrievePasswordWayResponse() {
	}

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		this.appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 ps, int len)
			throws UnsupportedEncodingException {
		// bound is where the 16 trailing bytes of msgId and timestamp begin; len 60 at position 8
		// gives bound 52.
		int bound = ps.position + len - 16;
		// Each guarded read stops at bound, so a body carrying only errCode leaves the three
		// strings null.
		if (ps.position < bound) this.errCode = ps.readShort();
		if (ps.position < bound) this.errorMsg = ps.readString();
		if (ps.position < bound) this.mobileWay = ps.readString();
		if (ps.position < bound) this.emailWay = ps.readString();
		// Moves to bound to skip unread bytes before the two longs.
		ps.position = bound;
		this.msgId = ps.readLong();
		this.timestamp = ps.readLong();
	}

	/**
	 * Nests the four fields under the class name, in the same order as the wire.
	 */
	public void appendJson(StringBuilder fb) {
		fb.append("{\"EnterpriseGetRetrievePasswordWayResponse\":{");
		fb.append("\"errCode\":");
		fb.append(this.errCode);
		fb.append(",\"errorMsg\":");
		fb.append(Message2.quoteJson(this.errorMsg));
		fb.append(",\"mobileWay\":");
		fb.append(Message2.quoteJson(this.mobileWay));
		fb.append(",\"emailWay\":");
		fb.append(Message2.quoteJson(this.emailWay));
		{
			fb.append('}');
		}
		{
			fb.append('}');
		}
	}

	public byte[] encode(boolean compress) throws IOException {
		// On the serialize path the flag is false, so compression depends on whether
		// compressedTypes contains 0xB3.
		compress = (!compress)
				&& Message2.compressedTypes
						.containsKey(
								0xB3);

		ByteArrayOutputStream baos = null;
		DeflaterOutputStream dos = null;
		OutputStream ps = null;
		if (compress) {
			baos = new ByteArrayOutputStream();
			// The high bit on the type marks the deflated form; the zero int is the length slot.
			ByteBuffer2.writeInt(baos, 0x800000B3);
			ByteBuffer2.writeInt(baos, 0);
			dos = new DeflaterOutputStream(baos);
			ps = dos;
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 0xB3);
			ByteBuffer2.writeInt(baos, 0);
			ps = baos;
		}

		// The write order must match parseBody, because the fields carry no tags.
		ByteBuffer2.writeShort(ps, this.errCode);
		ByteBuffer2.writeString(ps, this.errorMsg);
		ByteBuffer2.writeString(ps, this.mobileWay);
		ByteBuffer2.writeString(ps, this.emailWay);
		ByteBuffer2.writeLong(ps, this.msgId);
		ByteBuffer2.writeLong(ps, this.timestamp);
		if (compress) {
			// Flushes the deflater's remaining output into baos before the bytes are read.
			dos.finish();
			dos.close();
		}
		byte[] data = baos.toByteArray();
		baos.close();
		// Stores the post-header length at offset 4, which is the deflated size when compression
		// was used.
		ByteBuffer2.writeInt(data, 4, data.length - 8);
		return data;
	}

	@Override
	public int getType() {
		return 0xB3;
	}

	@Override
	public byte[] serialize() throws java.io.IOException {
		return this.encode(false);
	}

	@Override
	public short getErrCode() {
		return this.errCode;
	}

	public String getErrorMsg() {
		return this.errorMsg;
	}

	public String getMobileWay() {
		return this.mobileWay;
	}

	public String getEmailWay() {
		return this.emailWay;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("EnterpriseGetRetrievePasswordWayResponse<");
		sb.append("errCode:");
		sb.append(this.errCode);
		sb.append(", errorMsg:");
		sb.append(this.errorMsg);
		sb.append(", mobileWay:");
		sb.append(this.mobileWay);
		sb.append(", emailWay:");
		sb.append(this.emailWay);
		sb.append(">");
		return sb.toString();
	}
}
