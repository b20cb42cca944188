/*
 * Request, type 45, carrying a live id and six progress values, whose reply is delivered to a
 * TeletoriumMessage listener. Three are int point counts for way points, steps and heart rate, one
 * is an int message count, and two are long emotion and comment timestamps. submit needs
 * setListener first, then registers the listener under msgId and sends the message. encode and
 * parseBody share one order: live id, way points, messages, emotion and comment timestamps, step
 * and heart-rate counts, then msgId and timestamp. Reordering either side breaks the other.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class EnterTeletoriumRequest extends Message2
{
	/**
	 * Typed for TeletoriumMessage, so the reply handed to this listener is of that class rather
	 * than a response named after the request.
	 */
	protected TimeoutListener<TeletoriumMessage> listener = null;


	protected String liveID;

	protected int wayPointNum;

	protected int messageNum;

	protected long emotionTS;

	protected long commentTS;

	protected int stepPointNum;

	protected int heartratePointNum;

	
	public EnterTeletoriumRequest() { }

	/**
	 * A fresh msgId is drawn here; the no-argument constructor leaves it for parseBody.
	 */
	public EnterTeletoriumRequest (String liveID, int wayPointNum, int messageNum, long emotionTS, long commentTS, int stepPointNum, int heartratePointNum)
	{
		this.msgId = super.generateId();
		this.liveID = liveID;
		this.wayPointNum = wayPointNum;
		this.messageNum = messageNum;
		this.emotionTS = emotionTS;
		this.commentTS = commentTS;
		this.stepPointNum = stepPointNum;
		this.heartratePointNum = heartratePointNum;
	}
		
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
		// The last 16 bytes of the body belong to the msgId and timestamp trailer. Every field
		// read below stops at end, so a body holding only liveID and wayPointNum leaves the
		// remaining five numbers at 0.
		int end = ss.position + length - 16;

		if (ss.position < end) {
			liveID = ss.readString();
		}

		if (ss.position < end) {
			wayPointNum = ss.readInt();
		}

		if (ss.position < end) {
			messageNum = ss.readInt();
		}

		if (ss.position < end) {
			emotionTS = ss.readLong();
		}

		if (ss.position < end) {
			commentTS = ss.readLong();
		}

		if (ss.position < end) {
			stepPointNum = ss.readInt();
		}

		if (ss.position < end) {
			heartratePointNum = ss.readInt();
		}

		// Jumping to end skips any unknown extra bytes and puts the buffer at the trailer.
		ss.position = end;

		this.msgId = ss.readLong();
		this.timestamp = ss.readLong();
	}
	
	public void setListener(TimeoutListener<TeletoriumMessage> listener) {
		this.listener = listener;
	}
	


	public void appendJson(StringBuilder sb) 
	{
		sb.append("{\"EnterTeletoriumRequest\":{");
		
		sb.append("\"liveID\":").append(Message2.quoteJson(liveID));
		sb.append(",\"wayPointNum\":").append(wayPointNum);
		sb.append(",\"messageNum\":").append(messageNum);
		// The two timestamps are JSON strings, which keeps all 64-bit digits for readers that hold
		// numbers as doubles. The int counts stay plain numbers.
		sb.append(",\"emotionTS\":").append("\"").append(emotionTS).append("\"");
		sb.append(",\"commentTS\":").append("\"").append(commentTS).append("\"");
		sb.append(",\"stepPointNum\":").append(stepPointNum);
		sb.append(",\"heartratePointNum\":").append(heartratePointNum);
		
		sb.append("}}");
	}

	@Override
	public int getType() 
	{
		return 45;
	}

	@Override
	public byte[] serialize() throws IOException 
	{
		return encode(false);
	}

	@Override
	public TimeoutListener<TeletoriumMessage> getListener() 
	{
		return listener;
	}

	@Override
	public void submit() 
	{
		// Fails before anything is registered or sent when no listener was set.
		if (listener == null) throw new RuntimeException("Null listener, should call setListener(Listener<TeletoriumMessage> l) first !");

		MessageHandler.getInstance().addAckListener(this.msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() 
	{
		return "EnterTeletoriumRequest<liveID:" + liveID + ", wayPointNum:" + wayPointNum + ", messageNum:" + messageNum + ", emotionTS:" + emotionTS + ", commentTS:" + commentTS + ", stepPointNum:" + stepPointNum + ", heartratePointNum:" + heartratePointNum + ">";
	}

    public byte[] encode(boolean forceUncompress) throws IOException {
        java.util.zip.DeflaterOutputStream dos = null;

		ByteArrayOutputStream baos = null;

		java.io.OutputStream os = null;

		// Compression is chosen per type from compressedTypes, and forceUncompress takes
		// precedence.
		boolean needCompress = !forceUncompress && compressedTypes.containsKey(45);

		// Install a deflater to compress the message if needed
		if (needCompress) {
			baos = new ByteArrayOutputStream();

			// The compressed header is type 45 with the top bit set. It and the zero length are
			// written straight into baos before the deflater wraps it.
			ByteBuffer2.writeInt(baos, 0x8000002D);

			ByteBuffer2.writeInt(baos, 0);

			dos = new java.util.zip.DeflaterOutputStream(baos);

			os = dos;
		} else {
			baos = new ByteArrayOutputStream();

			ByteBuffer2.writeInt(baos, 45);

			ByteBuffer2.writeInt(baos, 0);

			os = baos;
		}

		// Write body
    	ByteBuffer2.writeString(os, this.liveID);
		ByteBuffer2.writeInt(os, this.wayPointNum);
		ByteBuffer2.writeInt(os, this.messageNum);
		ByteBuffer2.writeLong(os, this.emotionTS);
		ByteBuffer2.writeLong(os, this.commentTS);
		ByteBuffer2.writeInt(os, this.stepPointNum);
		ByteBuffer2.writeInt(os, this.heartratePointNum);
		ByteBuffer2.writeLong(os, this.msgId);
		ByteBuffer2.writeLong(os, this.timestamp);

		if (needCompress) {
			// Finishing the deflater writes its final block into baos; without it, toByteArray
			// would return a truncated body.
			dos.finish();

			dos.close();
		}
    
        // The zero at offset 4 is then overwritten with the total minus the 8 header bytes.
        byte[] ret = baos.toByteArray();

        baos.close();

        // Fill in the body length
        ByteBuffer2.writeInt(ret, 4, ret.length - 8);
        
        return ret;	  
    }

}
