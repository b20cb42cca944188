/*
 * Holds reply type 114, which carries an error code and an optional TrainingProgramInfo. parseBody
 * and encode share one layout: type, length, errCode, the program, then msgId and timestamp.
 * serialize calls encode(false), which deflates the body only when type 114 is in compressedTypes.
 * toJson renders the fields under the key "GenerateTrainingProgramResponse".
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class GenerateTrainingProgramResponse extends Message2
{
	protected short errCode;
	protected TrainingProgramInfo trainingProgram;

	@Override
	public short getErrCode()
	{
		return errCode;
	}
	public TrainingProgramInfo getTrainingProgram()
	{
		return trainingProgram;
	}
	
	@Override
	public byte[] serialize() throws IOException
	{
		return encode(false);
	}
	
	@Override
	public String toJson()
	{
		StringBuilder sb_ = new StringBuilder();
		appendJson(sb_);
		return sb_.toString();
	}
	
	@Override
	public void parseBody(ByteBuffer2 buffer, int length) throws UnsupportedEncodingException
	{
		// the body ends before the trailing msgId and timestamp
		int limit = buffer.position + length - 16;
		// Each field is read only while the cursor is before limit, so a body holding only errCode
		// leaves trainingProgram null.
		if(buffer.position < limit)
		{
			errCode = buffer.readShort();
		}
		if(buffer.position < limit)
		{
			// TrainingProgramInfo.parse reads the nested program from the current position.
			trainingProgram = TrainingProgramInfo.parse(buffer);
		}
		// Jumping to limit discards unknown body bytes before the trailing msgId and timestamp.
		buffer.position = limit;
		msgId = buffer.readLong();
		timestamp = buffer.readLong();
	}
	
	@Override
	public String toString()
	{
		return "GenerateTrainingProgramResponse<" +
		"errCode:" + errCode + ", " +
		"trainingProgram:" + trainingProgram +
		">";
	}
	
	@Override
	public int getType()
	{
		return 114;
	}
	public void appendJson(StringBuilder sb_)
	{
		sb_.append("{\"GenerateTrainingProgramResponse\":{");
		sb_.append("\"errCode\":");
		sb_.append(errCode);
		sb_.append(",");
		sb_.append("\"trainingProgram\":");
		// A missing program is rendered as an empty object "{}" rather than null.
		if(trainingProgram == null)
		{
			sb_.append("{}");
		}
		else
		{
			trainingProgram.appendJson(sb_);
		}
		sb_.append("}}");
	}
	
	public byte[] encode(boolean compress_) throws java.io.IOException
	{
		ByteArrayOutputStream baos_ = null;
		OutputStream dos_ = null;
		DeflaterOutputStream gzip_ = null;
		// Passing false, as serialize does, enables deflating when type 114 is registered; true
		// forces the plain form.
		boolean compress_flag_ = !compress_ && compressedTypes.containsKey(114);
		if(compress_flag_)
		{
			baos_ = new ByteArrayOutputStream();
			// the high bit of the type marks a deflated body
			ByteBuffer2.writeInt(baos_, 114 | -2147483648);
			ByteBuffer2.writeInt(baos_, 0);
			dos_ = gzip_ = new DeflaterOutputStream(baos_);
		}
		else
		{
			baos_ = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos_, 114);
			ByteBuffer2.writeInt(baos_, 0);
			dos_ = baos_;
		}
		ByteBuffer2.writeShort(dos_, errCode);
		if(trainingProgram == null)
		{
			// A null program is written as a zero int.
			ByteBuffer2.writeInt(dos_, 0);
		}
		else
		{
			trainingProgram.writeTo(dos_);
		}
		ByteBuffer2.writeLong(dos_, msgId);
		ByteBuffer2.writeLong(dos_, timestamp);
		if(compress_flag_)
		{
			// The deflater has to be finished before baos_ is read, or compressed bytes would be
			// lost.
			gzip_.finish();
			gzip_.close();
		}
		// The stored length is the total minus the 8 header bytes, written at offset 4.
		byte[] res_ = baos_.toByteArray();
		baos_.close();
		// fill in the length field that follows the type
		ByteBuffer2.writeInt(res_, 4, res_.length - 8);
		return res_;
	}
}
