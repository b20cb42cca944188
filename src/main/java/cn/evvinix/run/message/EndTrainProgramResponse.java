/*
 * Reply, type 128, to ending a training program, holding a short error code. encode writes errCode
 * and then the msgId and timestamp trailer behind an 8-byte type and length header. It deflates
 * the body when compressedTypes lists 128 and forceUncompress is false. parseBody reads the same
 * order.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class EndTrainProgramResponse extends Message2
{
	protected short errCode;

	
	public EndTrainProgramResponse() { }
		
	@Override
	public String toJson() 
	{
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 ss, int length)
	{
		// The fields end 16 bytes before the body end, where the trailer starts. errCode keeps 0
		// if there is no room for it.
		int end = ss.position + length - 16;

		if (ss.position < end) {
			errCode = ss.readShort();
		}

		// Skips any bytes between errCode and the trailer.
		ss.position = end;

		this.msgId = ss.readLong();
		this.timestamp = ss.readLong();
	}

	public void appendJson(StringBuilder sb) 
	{
		sb.append("{\"EndTrainProgramResponse\":{");
		
		sb.append("\"errCode\":").append(errCode);
		
		sb.append("}}");
	}

	@Override
	public int getType() 
	{
		return 128;
	}

	@Override
	public byte[] serialize() throws IOException 
	{
		return encode(false);
	}

	@Override
	public short getErrCode() 
	{
		return errCode;
	}

	@Override
	public String toString() 
	{
		return "EndTrainProgramResponse<errCode:" + errCode + ">";
	}

    public byte[] encode(boolean forceUncompress) throws IOException {
        java.util.zip.DeflaterOutputStream dos = null;

		ByteArrayOutputStream baos = null;

		java.io.OutputStream os = null;

		boolean needCompress = !forceUncompress && compressedTypes.containsKey(128);

		// Install a deflater to compress the message if needed
		if (needCompress) {
			baos = new ByteArrayOutputStream();

			// Type 128 with its top bit set, written before the deflater is installed so the
			// header is never compressed.
			ByteBuffer2.writeInt(baos, 0x80000080);

			ByteBuffer2.writeInt(baos, 0);

			dos = new java.util.zip.DeflaterOutputStream(baos);

			os = dos;
		} else {
			baos = new ByteArrayOutputStream();

			ByteBuffer2.writeInt(baos, 128);

			ByteBuffer2.writeInt(baos, 0);

			os = baos;
		}

		// Write body
    	ByteBuffer2.writeShort(os, this.errCode);
		ByteBuffer2.writeLong(os, this.msgId);
		ByteBuffer2.writeLong(os, this.timestamp);

		if (needCompress) {
			dos.finish();

			dos.close();
		}
    
        // The body length at offset 4 counts everything after the 8-byte header, which is the
        // compressed bytes when the body is deflated.
        byte[] ret = baos.toByteArray();

        baos.close();

        // Fill in the body length
        ByteBuffer2.writeInt(ret, 4, ret.length - 8);
        
        return ret;	  
    }

}
