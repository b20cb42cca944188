/*
 * Request, type 96, to enter the timeline entry with the given id, passing emotion and comment
 * timestamps and expecting an EnterTimeLineResponse. A caller must call setListener before submit,
 * which registers the listener under msgId and then sends the message. On the wire, the body is
 * three longs (timelineID, emotionTS and commentTS) followed by msgId and timestamp, all after an
 * 8-byte type and length header.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class EnterTimeLineRequest extends Message2
{
	protected TimeoutListener<EnterTimeLineResponse> listener = null;


	protected long timelineID;

	protected long emotionTS; // (点赞)时间戳

	protected long commentTS; // (点评时)时间戳

	
	public EnterTimeLineRequest() { }

	/**
	 * Only this constructor draws a new msgId; the empty one is for messages filled in by
	 * parseBody.
	 */
	public EnterTimeLineRequest (long timelineID, long emotionTS, long commentTS)
	{
		this.msgId = super.generateId();
		this.timelineID = timelineID;
		this.emotionTS = emotionTS;
		this.commentTS = commentTS;
	}
		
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
		// The trailer's 16 bytes are held back. With a 16-byte body only the trailer is present,
		// end equals the start, and all three fields stay 0.
		int end = ss.position + length - 16;

		if (ss.position < end) {
			timelineID = ss.readLong();
		}

		if (ss.position < end) {
			emotionTS = ss.readLong();
		}

		if (ss.position < end) {
			commentTS = ss.readLong();
		}

		// Resetting to end leaves the buffer at the trailer even if more fields follow.
		ss.position = end;

		this.msgId = ss.readLong();
		this.timestamp = ss.readLong();
	}
	
	public void setListener(TimeoutListener<EnterTimeLineResponse> listener) {
		this.listener = listener;
	}
	


	public void appendJson(StringBuilder sb) 
	{
		sb.append("{\"EnterTimeLineRequest\":{");
		
		// Every field here is a long and is quoted, so the JSON keeps exact digits.
		sb.append("\"timelineID\":").append("\"").append(timelineID).append("\"");
		sb.append(",\"emotionTS\":").append("\"").append(emotionTS).append("\"");
		sb.append(",\"commentTS\":").append("\"").append(commentTS).append("\"");
		
		sb.append("}}");
	}

	@Override
	public int getType() 
	{
		return 96;
	}

	@Override
	public byte[] serialize() throws IOException 
	{
		return encode(false);
	}

	@Override
	public TimeoutListener<EnterTimeLineResponse> getListener() 
	{
		return listener;
	}

	@Override
	public void submit() 
	{
		// A missing listener raises an error before registration. Otherwise the ack listener is
		// added under msgId before the send.
		if (listener == null) throw new RuntimeException("Null listener, should call setListener(Listener<EnterTimeLineResponse> l) first !");

		MessageHandler.getInstance().addAckListener(this.msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() 
	{
		return "EnterTimeLineRequest<timelineID:" + timelineID + ", emotionTS:" + emotionTS + ", commentTS:" + commentTS + ">";
	}

    public byte[] encode(boolean forceUncompress) throws IOException {
        java.util.zip.DeflaterOutputStream dos = null;

		ByteArrayOutputStream baos = null;

		java.io.OutputStream os = null;

		boolean needCompress = !forceUncompress && compressedTypes.containsKey(96);

		// Install a deflater to compress the message if needed
		if (needCompress) {
			baos = new ByteArrayOutputStream();

			// Type 96 with the top bit set flags a deflated body. The header is written before the
			// deflater, so it stays plain.
			ByteBuffer2.writeInt(baos, 0x80000060);

			ByteBuffer2.writeInt(baos, 0);

			dos = new java.util.zip.DeflaterOutputStream(baos);

			os = dos;
		} else {
			baos = new ByteArrayOutputStream();

			ByteBuffer2.writeInt(baos, 96);

			ByteBuffer2.writeInt(baos, 0);

			os = baos;
		}

		// Write body
    	ByteBuffer2.writeLong(os, this.timelineID);
		ByteBuffer2.writeLong(os, this.emotionTS);
		ByteBuffer2.writeLong(os, this.commentTS);
		ByteBuffer2.writeLong(os, this.msgId);
		ByteBuffer2.writeLong(os, this.timestamp);

		if (needCompress) {
			// finish and close push the last deflated bytes into baos before they are copied out.
			dos.finish();

			dos.close();
		}
    
        // Offset 4 gets the body length, which is the total less the 8 header bytes.
        byte[] ret = baos.toByteArray();

        baos.close();

        // Fill in the body length
        ByteBuffer2.writeInt(ret, 4, ret.length - 8);
        
        return ret;	  
    }

}
