/*
 * Carries the server's reply to the training program list request, type 118: an error code and a
 * list of simple program entries. parseBody reads those fields only while more than the trailing
 * 16 bytes remain. It then takes msgId and timestamp from the last 16 bytes. encode writes the
 * same order behind an 8-byte header of a leading int and a length, optionally deflating the body.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class TrainingProgramListResponse extends Message2 {
	protected short errCode;
	protected List<TrainingProgramSimpleInfo> manifest;

	public TrainingProgramListResponse() {
		super();
	}

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 in, int length) throws UnsupportedEncodingException {
		int end = in.position + length;
		// end - 16 is where the trailing msgId and timestamp start. A body of exactly 16 bytes
		// leaves errCode at 0 and manifest null.
		if (in.position < end - 16) {
			this.errCode = in.readShort();

			if (in.position < end - 16) {
				{
					int expectedSize = in.readInt();
					// Each entry starts with a 4-byte size, so the count cannot exceed the
					// remaining bytes divided by 4. For example, 40 bytes left allow at most 10
					// entries. A negative or larger count throws IllegalArgumentException.
					if (expectedSize < 0 || expectedSize > (end - 16 - in.position) / 4) {
						throw new IllegalArgumentException("Invalid manifest size: " + expectedSize);
					}
					// A count of 0 gives a null manifest rather than an empty list, which matches
					// encode writing 0 for a null list.
					if (expectedSize == 0) {
						this.manifest = null;
					} else {
						this.manifest = new ArrayList<TrainingProgramSimpleInfo>(expectedSize);
						for (int i = 0; i < expectedSize; ++i) {
							// Entries whose size prefix is 0 are added as null.
							this.manifest.add(TrainingProgramSimpleInfo.parse(in));
						}
					}
				}
			}
		}
		// Resetting to end - 16 skips any bytes after the known fields, so the trailing longs are
		// always read from the right offset.
		in.position = end - 16;

		// -16 for msgId and timestamp
		this.msgId = in.readLong();
		this.timestamp = in.readLong();
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{\"TrainingProgramListResponse\":{");
		sb.append("\"errCode\":").append(errCode).append(",");
		sb.append("\"manifest\":");
		Message2.appendList(manifest, sb);
		sb.append("}}");
	}

	public byte[] encode(boolean forceRaw) throws IOException {
		boolean isCompressed = !forceRaw && compressedTypes.containsKey(118);
		OutputStream out = null;
		ByteArrayOutputStream bout = null;
		DeflaterOutputStream dout = null;

		if (isCompressed) {
			bout = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bout, -2147483530);
			ByteBuffer2.writeInt(bout, 0);

			out = dout = new DeflaterOutputStream(bout);
		} else {
			bout = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bout, 118);
			ByteBuffer2.writeInt(bout, 0);

			out = bout;
		}

		ByteBuffer2.writeShort(out, this.errCode);

		{
			int expectedSize = this.manifest == null ? 0 : this.manifest.size();
			ByteBuffer2.writeInt(out, expectedSize);
			for (int i = 0; i < expectedSize; ++i) {
				cn.evvinix.run.message.TrainingProgramSimpleInfo element = this.manifest.get(i);
				// A null entry is written as a 0 size, which TrainingProgramSimpleInfo.parse reads
				// back as null.
				if (element == null) {
					ByteBuffer2.writeInt(out, 0);
				} else {
					element.writeTo(out);
				}
			}
		}

		ByteBuffer2.writeLong(out, msgId);
		ByteBuffer2.writeLong(out, timestamp);

		if (isCompressed) {
			dout.finish();
			dout.close();
		}

		byte[] result = bout.toByteArray();
		bout.close();
		// The length counts the bytes after the 8-byte header, whether or not they were
		// compressed.
		ByteBuffer2.writeInt(result, 4, result.length - 8); // update length

		return result;
	}

	@Override
	public int getType() {
		return 118;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public short getErrCode() {
		return this.errCode;
	}

	public List<TrainingProgramSimpleInfo> getManifest() {
		return this.manifest;
	}

	@Override
	public String toString() {
		return "TrainingProgramListResponse<" + "errCode:" + this.errCode + ", " + "manifest:" + this.manifest + ">";
	}
}
