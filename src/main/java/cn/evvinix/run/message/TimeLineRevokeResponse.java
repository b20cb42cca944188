/*
 * Represents the reply of message type 91, which carries only a short error code before the msgId
 * and timestamp tail. parseBody and encode handle that same layout in opposite directions, and
 * getErrCode exposes the code.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class TimeLineRevokeResponse extends Message2{
	protected short errCode;

	@Override
	public String toJson() {
		final StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}
	
	@Override
	public void parseBody(ByteBuffer2 buf, int bodylen) {
		int plimit = buf.position + bodylen;
		// Setting aside the 16-byte tail means errCode stays 0 when the body holds nothing else.
		plimit -= 16;
		final ByteBuffer2 buffer = buf;
		if (buf.position < plimit) {
			errCode = buffer.readShort();
		}
		buf.position = plimit;
		msgId = buffer.readLong();
		timestamp = buffer.readLong();
	}
		
	public void appendJson(StringBuilder sb) {
		sb.append("{\"TimeLineRevokeResponse\":{\"errCode\":").append(errCode);
		sb.append("}}");
	}
	
	public byte[] encode(boolean disablez) throws IOException {
		// The body is deflated only when disablez is false and compressedTypes holds key 91;
		// serialize passes false, so the map alone decides.
		boolean z = !disablez && compressedTypes.containsKey((int)91);
		final ByteArrayOutputStream bos;
		OutputStream os;
		DeflaterOutputStream dos = null;
		if (z) {
			bos = new ByteArrayOutputStream();
			int mask = 0x80000000;ByteBuffer2.writeInt(bos, 91 | mask);
			ByteBuffer2.writeInt(bos, 0);								//pretend
			dos = new DeflaterOutputStream(bos);
			os = dos;
		} else {
			bos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bos, 91);
			ByteBuffer2.writeInt(bos, 0);								//pretend
			os = bos;
		}
		final OutputStream dos_f = os;
	//encode
		//body
		ByteBuffer2.writeShort(dos_f, errCode);
		//tail
		ByteBuffer2.writeLong(dos_f, msgId);
		ByteBuffer2.writeLong(dos_f, timestamp);
	//packet constructed
		if (z) {
			dos.finish();
			dos.close();
		}
		byte[] b = bos.toByteArray();
		bos.close();
	//retrieve length
		ByteBuffer2.writeInt(b, 4, b.length - 8);
		return b;
	}

		
	@Override
	public int getType() {
		return 91;
	}

	@Override
	public byte[] serialize()  throws IOException  {
		return encode(false);
	}
		
	@Override
	public short getErrCode() {
		return errCode;
	}
	
	@Override
	public String toString() {
		return "TimeLineRevokeResponse<errCode:" + errCode + ">";
	}
	

}
