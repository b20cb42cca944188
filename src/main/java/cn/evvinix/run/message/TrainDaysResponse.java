/*
 * Carries the type-142 reply with an error code and two short day counts, read by parseBody and
 * written by encode in the same order. Each field is read only if it lies before the trailing
 * msgId and timestamp, so shorter bodies leave later counts at 0. encode uses the same header,
 * optional deflate and length patch as the other messages.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class TrainDaysResponse extends Message2 {
	protected short errCode;
	protected short cycleDays;
	protected short trainDays;

	@Override
	public String toJson() {
		StringBuilder b = new StringBuilder();
		appendJson(b);
		return b.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 buf, int msgLen) {

		// Everything from pos onward is msgId then timestamp, which together take 16 bytes.
		int pos = buf.position + msgLen - 16;

		if (buf.position < pos)
			this.errCode = buf.readShort();
		if (buf.position < pos)
			this.cycleDays = buf.readShort();
		if (buf.position < pos)
			this.trainDays = buf.readShort();
		// Jumps past any extra fields a newer sender might append.
		buf.position = pos;

		this.msgId = buf.readLong();

		this.timestamp = buf.readLong();
	}

	public void appendJson(StringBuilder b) {
		b.append("{\"TrainDaysResponse\":{");
		b.append("\"errCode\":").append(errCode);
		b.append(",\"cycleDays\":").append(cycleDays);
		b.append(",\"trainDays\":").append(trainDays);
		b.append("}}");
	}

	public byte[] encode(boolean zip) throws IOException {
		// Deflation is chosen only when key 142 is in compressedTypes, since serialize passes
		// false.
		boolean zipped = !zip && compressedTypes.containsKey(142);
		DeflaterOutputStream def = null;
		OutputStream outs;
		ByteArrayOutputStream buf;
		if (zipped) {
			buf = new ByteArrayOutputStream();
			// message type with the compression flag (high bit) set
			ByteBuffer2.writeInt(buf, -2147483506);
			ByteBuffer2.writeInt(buf, 0);
			def = new DeflaterOutputStream(buf);
			outs = def;
		} else {
			buf = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(buf, 142);
			ByteBuffer2.writeInt(buf, 0);
			outs = buf;
		}

		ByteBuffer2.writeShort(outs, this.errCode);

		ByteBuffer2.writeShort(outs, this.cycleDays);

		ByteBuffer2.writeShort(outs, this.trainDays);

		ByteBuffer2.writeLong(outs, this.msgId);

		ByteBuffer2.writeLong(outs, this.timestamp);

		if (zipped) {
			def.finish();
			def.close();
		}
		byte[] data = buf.toByteArray();
		buf.close();
		// The unzipped array is 8 + 2 + 2 + 2 + 8 + 8 = 30 bytes, so 22 goes into the length slot
		// at offset 4.
		ByteBuffer2.writeInt(data, 4, data.length - 8);
		return data;
	}

	@Override
	public int getType() {
		return 142;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public short getErrCode() {
		return errCode;
	}

	/**
	 * Returns 0 when the body ended before this field.
	 */
	public short getCycleDays() {
		return cycleDays;
	}

	public short getTrainDays() {
		return trainDays;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("TrainDaysResponse<");
		b.append("errCode:").append(errCode);
		b.append(", cycleDays:").append(cycleDays);
		b.append(", trainDays:").append(trainDays);
		b.append(">");
		return b.toString();
	}
}
