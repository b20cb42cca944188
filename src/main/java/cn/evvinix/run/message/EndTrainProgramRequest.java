/*
 * Request, type 127, to end the training program with the given id, answered by an
 * EndTrainProgramResponse. The caller constructs it, sets a listener and then calls submit, which
 * registers the listener under msgId and sends it through the socket connector. Its body is the id
 * string followed by the msgId and timestamp trailer. encode writes it and parseBody reads it
 * back, behind an 8-byte type and length header.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class EndTrainProgramRequest extends Message2
{
	protected TimeoutListener<EndTrainProgramResponse> listener = null;


	protected String currentrainID; // 当前正在做的训练项目id

	
	/**
	 * Leaves msgId unset so parseBody can fill every field from bytes.
	 */
	public EndTrainProgramRequest() { }

	public EndTrainProgramRequest (String currentrainID)
	{
		this.msgId = super.generateId();
		this.currentrainID = currentrainID;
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
		// The trailer's 16 bytes are excluded from the field area. If only the trailer is present,
		// the id stays null.
		int end = ss.position + length - 16;

		if (ss.position < end) {
			currentrainID = ss.readString();
		}

		// Moving to end places the buffer at the trailer even if extra fields follow the id.
		ss.position = end;

		this.msgId = ss.readLong();
		this.timestamp = ss.readLong();
	}
	
	public void setListener(TimeoutListener<EndTrainProgramResponse> listener) {
		this.listener = listener;
	}
	


	public void appendJson(StringBuilder sb) 
	{
		sb.append("{\"EndTrainProgramRequest\":{");
		
		sb.append("\"currentrainID\":").append(Message2.quoteJson(currentrainID));
		
		sb.append("}}");
	}

	@Override
	public int getType() 
	{
		return 127;
	}

	@Override
	public byte[] serialize() throws IOException 
	{
		return encode(false);
	}

	@Override
	public TimeoutListener<EndTrainProgramResponse> getListener() 
	{
		return listener;
	}

	@Override
	public void submit() 
	{
		// Throws before any registration or send when setListener was not called. Otherwise the
		// listener goes in under msgId ahead of the send.
		if (listener == null) throw new RuntimeException("Null listener, should call setListener(Listener<EndTrainProgramResponse> l) first !");

		MessageHandler.getInstance().addAckListener(this.msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() 
	{
		return "EndTrainProgramRequest<currentrainID:" + currentrainID + ">";
	}

    public byte[] encode(boolean forceUncompress) throws IOException {
        java.util.zip.DeflaterOutputStream dos = null;

		ByteArrayOutputStream baos = null;

		java.io.OutputStream os = null;

		boolean needCompress = !forceUncompress && compressedTypes.containsKey(127);

		// Install a deflater to compress the message if needed
		if (needCompress) {
			baos = new ByteArrayOutputStream();

			// Type 127 with the top bit set marks a deflated body. The 8 header bytes are written
			// before the deflater wraps the buffer, so they stay readable.
			ByteBuffer2.writeInt(baos, 0x8000007F);

			ByteBuffer2.writeInt(baos, 0);

			dos = new java.util.zip.DeflaterOutputStream(baos);

			os = dos;
		} else {
			baos = new ByteArrayOutputStream();

			ByteBuffer2.writeInt(baos, 127);

			ByteBuffer2.writeInt(baos, 0);

			os = baos;
		}

		// Write body
    	ByteBuffer2.writeString(os, this.currentrainID);
		ByteBuffer2.writeLong(os, this.msgId);
		ByteBuffer2.writeLong(os, this.timestamp);

		if (needCompress) {
			// finish and close flush the last deflated block into baos before its bytes are taken.
			dos.finish();

			dos.close();
		}
    
        // Offset 4 then receives the body length, which is the total minus the 8-byte header.
        byte[] ret = baos.toByteArray();

        baos.close();

        // Fill in the body length
        ByteBuffer2.writeInt(ret, 4, ret.length - 8);
        
        return ret;	  
    }

}
