/*
 * Holds a reply with a short error code and an optional training program, and converts it between
 * the binary wire form, JSON and a debug string. parseBody reads errCode, then the nested program,
 * then the trailing msgId and timestamp. encode writes the same order after an eight-byte header
 * and fills in the length at the end. A missing program is written as a zero int and shown as {}
 * in JSON.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class ViewTrainProgramResponse extends Message2 {

	protected short errCode;

	/**
	 * Null when absent; encode writes a zero int in its place and writeJson prints {}.
	 */
	protected TrainingProgramInfo trainingProgram;

	public ViewTrainProgramResponse() {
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

			// field: TrainingProgramInfo trainingProgram
			if (bb.position < end) {
				// Parsed only if errCode left bytes before end; however far
				// TrainingProgramInfo.parse reads, the forced position below realigns to end.
				this.trainingProgram = TrainingProgramInfo.parse(bb);
			}
		}
		
		bb.position = end;	// force the position

		// field: long msgId
		this.msgId = bb.readLong();

		// field: long timestamp
		this.timestamp = bb.readLong();
	}

	public void writeJson(StringBuilder builder) {
		builder.append("{\"ViewTrainProgramResponse\":{")
		// field: short errCode
				.append("\"errCode\":").append(errCode)
				// field: TrainingProgramInfo trainingProgram
				.append(",\"trainingProgram\":");
		// An absent program still yields valid JSON as an empty object.
		if (trainingProgram == null)
			builder.append("{}");
		else
			trainingProgram.appendJson(builder);
		builder.append("}}");
	}

	public byte[] encode(boolean uncompressed) throws IOException {
		ByteArrayOutputStream baos = null;

		// Compressed only when type 126 is in compressedTypes and uncompressed output was not
		// requested.
		boolean compressed = !uncompressed && compressedTypes.containsKey(126);
		OutputStream os = null;

		if (compressed) {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 126 | 0x80000000);		// messageType
			ByteBuffer2.writeInt(baos, 0);						// length placeholder

			os = new DeflaterOutputStream(baos);
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 126);					// messageType
			ByteBuffer2.writeInt(baos, 0);						// length placeholder
			os = baos;
		}

		// field: short errCode
		ByteBuffer2.writeShort(os, this.errCode);

		// field: TrainingProgramInfo trainingProgram
		if (trainingProgram == null)
			ByteBuffer2.writeInt(os, 0);
		else
			trainingProgram.writeTo(os);

		// field: long msgId
		ByteBuffer2.writeLong(os, msgId);

		// field: long timestamp
		ByteBuffer2.writeLong(os, timestamp);

		// finish flushes the last deflated bytes into baos before the array is taken.
		if (compressed) {
			((DeflaterOutputStream) os).finish();
			((DeflaterOutputStream) os).close();
		}

		byte[] ret = baos.toByteArray();
		baos.close();

		// Offset 4 receives the size of everything after the eight-byte header.
		ByteBuffer2.writeInt(ret, 4, ret.length - 8);
		return ret;
	}

	@Override
	public int getType() {
		return 126;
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

	public TrainingProgramInfo getTrainingProgram() {
		return trainingProgram;
	}

	@Override
	public String toString() {
		return "ViewTrainProgramResponse" + "<"
				// fields
				+ "errCode:" + errCode 
				+ ", trainingProgram:" + trainingProgram
				+ ">";
	}
}
