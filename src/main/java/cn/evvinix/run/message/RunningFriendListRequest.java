/*
 * Requests the running-friends list as message type 0x5e, whose body is only the msgId and
 * timestamp trailer. The constructor assigns a fresh msgId. setListener must be called before
 * submit, which registers that listener with MessageHandler under the msgId and then passes the
 * message to SocketConnector for sending. The listener is typed for a RunningFriendListResponse.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class RunningFriendListRequest extends Message2{



	/**
	 * Stays null until setListener is called, and submit throws while it is null.
	 */
	protected TimeoutListener<RunningFriendListResponse> listener = null;

	// constructor
	public RunningFriendListRequest() {
		this.msgId = super.generateId();
	}


	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}
	
	
	@Override
	public void parseBody(ByteBuffer2 buf, int keepLimit) {

		// The request has no fields, so parsing goes straight to the 16-byte trailer at keepLimit
		// - 16 past the current position.
		int inDataOffset = buf.position + keepLimit - 16;
		buf.position = inDataOffset;
		
		msgId = buf.readLong();
		timestamp = buf.readLong();
		
	}
	
	

	
	public void setListener(TimeoutListener<RunningFriendListResponse> listener)
	{
		this.listener=listener;
	}
	
	
	

	public void appendJson(StringBuilder sb) {
	    
		sb.append("{\"RunningFriendListRequest\":{}}");
	    
    }


	public byte[] encode(boolean hasEncrypted) throws IOException {
		
		// Compression needs unencrypted output and type 94 (0x5e) in compressedTypes. The header
		// then carries 0x8000005e instead of 0x0000005e.
		boolean needsCompress = !hasEncrypted && compressedTypes.containsKey(94);
		ByteArrayOutputStream byteArray;
		OutputStream bodyStream;
		DeflaterOutputStream deflater = null;
		if (needsCompress == true) {
			byteArray = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(byteArray, 0x8000005e);
			ByteBuffer2.writeInt(byteArray, 0);
			
			// Only the trailer passes through the deflater; the 8 header bytes were already
			// written uncompressed.
			bodyStream = deflater = new DeflaterOutputStream(byteArray);
		}
		else {
			byteArray = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(byteArray, 0x0000005e);
			ByteBuffer2.writeInt(byteArray, 0);
			
			bodyStream = byteArray;
		}
		
		// body
		
		ByteBuffer2.writeLong(bodyStream, msgId);
		ByteBuffer2.writeLong(bodyStream, timestamp);
		if (needsCompress == true) {
			deflater.finish();
			deflater.close();
		}
		
		byte[] data = byteArray.toByteArray();
		byteArray.close();

		// patch the body length into the header
		int bodyLen = data.length - 8;
		// Example: uncompressed, the body is 8+8 = 16 bytes and data is 24, so 16 goes into bytes
		// 4..7.
		ByteBuffer2.writeInt(data, 4, bodyLen);

		return data;
	}


	@Override
	public int getType() {
		return 0x005e;
	}


	@Override
	public TimeoutListener<RunningFriendListResponse> getListener() {
		return listener;
	}


	@Override
	public String toString() {
		return "RunningFriendListRequest<"+">";
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
    	
	}
	
	@Override
	public void submit()
	{
		// Checked before anything is registered or sent, so a failed call leaves MessageHandler
		// and the connection untouched.
		if(this.listener ==null)
			throw new RuntimeException("Null listener, should call setListener(Listener<RunningFriendListResponse> l) first !");
		// Registering before sending means the listener is already keyed by this msgId when a
		// reply carrying the same msgId arrives.
		MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
		SocketConnector.getInstance().sendMsg(this);
	}
}
