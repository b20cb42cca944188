package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * summery of activities
 * 
 */
public class ActivitySummeryResponse extends Message2 {

	/** error code of the response */
	protected short errCode;
	/** summery of the activities @see ActivitySummery */
	protected ActivitySummery summery;

	/**
	 * default constructor
	 */
	public ActivitySummeryResponse() {
		super();
	}

	/** @see JsonConvertible#toJson() */
	@Override
	public String toJson() {
		StringBuilder s = new StringBuilder();
		appendJson(s);
		return s.toString();
	}

	/** @see Message2#parseBody(ByteBuffer2, int) */
	@Override
	public void parseBody(ByteBuffer2 bb, int len) {
		// the last 16 bytes hold msgId and timestamp
		int endPoi = bb.position + len - 16;
		// errCode and then the summary are each read only while body bytes remain. A summary
		// written as a zero length parses to null.
		if (bb.position < endPoi) {
			this.errCode = bb.readShort();
			if (bb.position < endPoi) {
				this.summery = ActivitySummery.parse(bb);
			}
		}
		bb.position = endPoi;
		this.msgId = bb.readLong();
		this.timestamp = bb.readLong();
	}

	/** append json string of this Message to a StringBuilder */
	public void appendJson(StringBuilder s) {
		s.append("{\"ActivitySummeryResponse\":{").append("\"errCode\":").append(this.errCode)
				.append(",\"summery\":");
		if (this.summery == null) {
			s.append("{}");
		} else {
			this.summery.appendJson(s);
		}
		s.append("}}");
	}

	/**
	 * encode this object of ActivitySummeryResponse to byte array
	 * 
	 * @param notCompress
	 *            indicate whether don't compress
	 * @return byte array changed from object
	 */
	public byte[] encode(boolean notCompress) throws IOException {
		// Type 18 must agree with getType, the compressedTypes key and the header written below.
		boolean compress = (!notCompress) && Message2.compressedTypes.containsKey(18);
		ByteArrayOutputStream baos = null;
		DeflaterOutputStream dos = null;
		OutputStream os = null;
		if (compress) {
			baos = new ByteArrayOutputStream();
			// -2147483648 + 18 = -2147483630, which is type 18 with the compression flag bit.
			ByteBuffer2.writeInt(baos, -2147483630); // set first bit
			ByteBuffer2.writeInt(baos, 0); // can't get the actual length in
											// advance when compress, so a empty
											// right value syntax as a
											// placeholder here, will be replaced
											// here.
			dos = new DeflaterOutputStream(baos);
			os = dos;
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 18);
			ByteBuffer2.writeInt(baos, 0); // can't get the actual length in
											// advance, so a empty right value
											// syntax as a placeholder here,
											// will be replaced here.
			os = baos;
		}
		ByteBuffer2.writeShort(os, this.errCode);
		// A null summary is written as a bare zero length, which ActivitySummery.parse reads back
		// as null.
		if (this.summery == null) {
			ByteBuffer2.writeInt(os, 0);
		} else {
			this.summery.writeTo(os);
		}
		// msgId and timestamp must stay the last 16 bytes, because parseBody locates them from the
		// end of the body.
		ByteBuffer2.writeLong(os, this.msgId);
		ByteBuffer2.writeLong(os, this.timestamp);
		if (compress) {
			dos.finish();
			dos.close();
		}
		byte[] data = baos.toByteArray();
		baos.close();
		// Length of everything after the 8-byte header. Uncompressed, with a null summary, the
		// body is 2 + 4 + 16 = 22 bytes.
		ByteBuffer2.writeInt(data, 4, data.length - 8);
		return data;
	}

	/** @see Message2#getType() */
	@Override
	public int getType() {
		return 18;
	}

	/** @see Message2#serialize() */
	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	/** get error code */
	@Override
	public short getErrCode() {
		return this.errCode;
	}

	/** get summery @see ActivitySummery */
	public ActivitySummery getSummery() {
		return this.summery;
	}

	/** @see Object#toString() */
	@Override
	public String toString() {
		return "ActivitySummeryResponse<errCode:" + this.errCode + ", summery:" + this.summery
				+ ">";
	}
}
