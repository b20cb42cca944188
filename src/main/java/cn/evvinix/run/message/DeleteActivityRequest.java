/*
 * Client request, message type 79, that asks for the activity with the given id to be deleted and
 * expects a DeleteActivityResponse. A caller builds it with the id, calls setListener and then
 * submit, which registers the listener under the message id and hands the message to the socket
 * connector. encode writes an 8-byte header of type and body length, then the id, msgId and
 * timestamp. parseBody reads the same layout back.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DeleteActivityRequest extends Message2
{
	protected TimeoutListener<DeleteActivityResponse> listener = null;


	protected long activityID; // 要删除活动的id

	
	/**
	 * Leaves msgId unset; this constructor is used when parseBody fills the message from bytes.
	 */
	public DeleteActivityRequest() { }

	public DeleteActivityRequest (long activityID)
	{
		this.msgId = super.generateId();
		this.activityID = activityID;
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
		// The body ends with msgId and timestamp, so the fields stop 16 bytes short of the body
		// end. A body of length 24 leaves 8 bytes for activityID.
		int end = ss.position + length - 16;

		if (ss.position < end) {
			activityID = ss.readLong();
		}

		// Jumping to end ignores any unknown extra fields, so the trailer is read from the right
		// place.
		ss.position = end;

		this.msgId = ss.readLong();
		this.timestamp = ss.readLong();
	}
	
	public void setListener(TimeoutListener<DeleteActivityResponse> listener) {
		this.listener = listener;
	}
	


	public void appendJson(StringBuilder sb) 
	{
		sb.append("{\"DeleteActivityRequest\":{");
		
		sb.append("\"activityID\":").append("\"").append(activityID).append("\"");
		
		sb.append("}}");
	}

	@Override
	public int getType() 
	{
		return 79;
	}

	@Override
	public byte[] serialize() throws IOException 
	{
		return encode(false);
	}

	@Override
	public TimeoutListener<DeleteActivityResponse> getListener() 
	{
		return listener;
	}

	@Override
	public void submit() 
	{
		// Throws before anything is registered or sent. The listener is then registered under
		// msgId ahead of the send, so it is in place before the message leaves.
		if (listener == null) throw new RuntimeException("Null listener, should call setListener(Listener<DeleteActivityResponse> l) first !");

		MessageHandler.getInstance().addAckListener(this.msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() 
	{
		return "DeleteActivityRequest<activityID:" + activityID + ">";
	}

    public byte[] encode(boolean forceUncompress) throws IOException {
        java.util.zip.DeflaterOutputStream dos = null;

		ByteArrayOutputStream baos = null;

		java.io.OutputStream os = null;

		// compressedTypes decides compression per type, and forceUncompress overrides it to give
		// the plain form.
		boolean needCompress = !forceUncompress && compressedTypes.containsKey(79);

		// Install a deflater to compress the message if needed
		if (needCompress) {
			baos = new ByteArrayOutputStream();

			// The header stays outside the deflater and is not compressed. The type 79 is written
			// with its top bit set to flag a deflated body.
			ByteBuffer2.writeInt(baos, 0x8000004F);

			ByteBuffer2.writeInt(baos, 0);

			dos = new java.util.zip.DeflaterOutputStream(baos);

			os = dos;
		} else {
			baos = new ByteArrayOutputStream();

			ByteBuffer2.writeInt(baos, 79);

			ByteBuffer2.writeInt(baos, 0);

			os = baos;
		}

		// Write body
    	ByteBuffer2.writeLong(os, this.activityID);
		ByteBuffer2.writeLong(os, this.msgId);
		ByteBuffer2.writeLong(os, this.timestamp);

		if (needCompress) {
			// finish has to run before toByteArray, or the buffer lacks the final deflated bytes.
			dos.finish();

			dos.close();
		}
    
        // The length placeholder at offset 4 is overwritten once the full size is known. It counts
        // everything after the 8-byte header, which is the compressed size when the body is
        // deflated.
        byte[] ret = baos.toByteArray();

        baos.close();

        // Fill in the body length
        ByteBuffer2.writeInt(ret, 4, ret.length - 8);
        
        return ret;	  
    }

}
