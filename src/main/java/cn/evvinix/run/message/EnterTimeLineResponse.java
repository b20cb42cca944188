/*
 * Reply, type 97, to entering a timeline, holding an error code and one nested TimelineItem. The
 * item is encoded by its own write after errCode and read back by TimelineItem.parse. The usual
 * msgId and timestamp trailer follows it. The whole body may be deflated when compressedTypes
 * lists 97.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class EnterTimeLineResponse extends Message2
{
	protected short errCode;

	/**
	 * Null when the reply carried no item; appendJson then prints {} and encode writes a zero
	 * length.
	 */
	protected TimelineItem item;


	
	public EnterTimeLineResponse() { }
		
	@Override
	public String toJson() 
	{
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 ss, int length) throws UnsupportedEncodingException
	{
		// Excludes the 16-byte trailer. The item is parsed only if bytes remain after errCode;
		// otherwise it stays null.
		int end = ss.position + length - 16;

		if (ss.position < end) {
			errCode = ss.readShort();
		}

		if (ss.position < end) {
			item = TimelineItem.parse(ss);
		}

		// Whatever TimelineItem.parse consumed, this resets the position to the start of the
		// trailer.
		ss.position = end;

		this.msgId = ss.readLong();
		this.timestamp = ss.readLong();
	}

	public void appendJson(StringBuilder sb) 
	{
		sb.append("{\"EnterTimeLineResponse\":{");
		
		sb.append("\"errCode\":").append(errCode);
		sb.append(",\"item\":");
		if (item == null) sb.append("{}"); else item.appendJson(sb);
		
		sb.append("}}");
	}

	@Override
	public int getType() 
	{
		return 97;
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

	public TimelineItem getItem()
	{
		return item;
	}

	@Override
	public String toString() 
	{
		return "EnterTimeLineResponse<errCode:" + errCode + ", item:" + item + ">";
	}

    public byte[] encode(boolean forceUncompress) throws IOException {
        java.util.zip.DeflaterOutputStream dos = null;

		ByteArrayOutputStream baos = null;

		java.io.OutputStream os = null;

		boolean needCompress = !forceUncompress && compressedTypes.containsKey(97);

		// Install a deflater to compress the message if needed
		if (needCompress) {
			baos = new ByteArrayOutputStream();

			// Type 97 with the top bit set, kept outside the deflater like the length slot after
			// it.
			ByteBuffer2.writeInt(baos, 0x80000061);

			ByteBuffer2.writeInt(baos, 0);

			dos = new java.util.zip.DeflaterOutputStream(baos);

			os = dos;
		} else {
			baos = new ByteArrayOutputStream();

			ByteBuffer2.writeInt(baos, 97);

			ByteBuffer2.writeInt(baos, 0);

			os = baos;
		}

		// Write body
    	ByteBuffer2.writeShort(os, this.errCode);
		// A null item is written as a bare zero int, the same empty marker that the bean parsers
		// shown here turn back into null.
		if (item == null) {
			ByteBuffer2.writeInt(os, 0);
		} else {
			item.write(os);
		}
		ByteBuffer2.writeLong(os, this.msgId);
		ByteBuffer2.writeLong(os, this.timestamp);

		if (needCompress) {
			dos.finish();

			dos.close();
		}
    
        // The length at offset 4 is filled with the size past the 8-byte header.
        byte[] ret = baos.toByteArray();

        baos.close();

        // Fill in the body length
        ByteBuffer2.writeInt(ret, 4, ret.length - 8);
        
        return ret;	  
    }

}
