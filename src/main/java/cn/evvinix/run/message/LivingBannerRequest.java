/*
 * Type 172 request carrying one userID, with a TimeoutListener for the LivingBannerResponse. The
 * one-argument constructor assigns a new msgId, setListener must follow, and submit then registers
 * the listener under msgId and hands the message to SocketConnector. encode and parseBody agree on
 * the layout: userID, then msgId and timestamp.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class LivingBannerRequest extends Message2{
	
	protected TimeoutListener<LivingBannerResponse> listener = null;

	public LivingBannerRequest() {
		super();
	}

	/**
	 * Only this constructor generates msgId; the no-argument one is meant for decoding.
	 */
	public LivingBannerRequest(long userID) {
		super();
		this.msgId = super.generateId();
		this.userID = userID;
	}

	protected long userID;

	@Override
	public String toJson(){
		StringBuilder buf = new StringBuilder();
		appendJson(buf);
		return buf.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 buffer, int dataLength){
		// With dataLength 24, bodyEnd is position plus 8, exactly the userID long; with dataLength
		// 16 the read is skipped and userID keeps its current value.
		int bodyEnd = buffer.position + dataLength - 16;
		if(buffer.position < bodyEnd){
			//userID
			userID = buffer.readLong();
		}
		buffer.position = bodyEnd;

		this.msgId = buffer.readLong();
		this.timestamp = buffer.readLong();
	};

	public void setListener(TimeoutListener<LivingBannerResponse> l){
		listener = l;
	}

	public void appendJson(StringBuilder sb){
		sb.append('{');
		sb.append("\"LivingBannerRequest\":");
		sb.append('{');
		sb.append("\"userID\":");
		sb.append('\"').append(userID).append('\"');
		sb.append('}');
		sb.append('}');
	}

	public byte[] encode(boolean noZip) throws IOException{
		// compress only when allowed and the type is registered as compressed
		boolean shouldZip = !noZip&&compressedTypes.containsKey(172);
		ByteArrayOutputStream baos = null;
		OutputStream dos  = null;
		DeflaterOutputStream ddos  = null;
		if(shouldZip){
			baos = new ByteArrayOutputStream();
			// -2147483476 is -2147483648 plus 172, the type with its sign bit set, written on the
			// compressed path only.
			ByteBuffer2.writeInt(baos, -2147483476);
			ByteBuffer2.writeInt(baos, 0);
			ddos = new DeflaterOutputStream(baos);
			dos = ddos;
		}else{
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 172);
			ByteBuffer2.writeInt(baos, 0);
			dos = baos;
		}
		//userID
		ByteBuffer2.writeLong(dos,userID);

		ByteBuffer2.writeLong(dos,msgId);
		ByteBuffer2.writeLong(dos,timestamp);

		if(shouldZip){
			ddos.finish();
			ddos.close();
		}

		byte[] b = baos.toByteArray();
		baos.close();
		// Replaces the placeholder at offset 4 with the size of everything after the 8-byte
		// header.
		ByteBuffer2.writeInt(b, 4, b.length-8);
		return b;
	}

	@Override
	public int getType(){
		return 172;
	}

	@Override
	public byte[] serialize() throws IOException{
		return encode(false);
	}

	@Override
	public TimeoutListener<LivingBannerResponse> getListener(){
		return listener;
	}

	@Override
	public void submit(){
		// Submitting without a listener throws before anything is registered or sent.
		if(listener == null){
			throw new RuntimeException("Null listener, should call setListener(Listener<LivingBannerResponse> l) first !");
		}
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("LivingBannerRequest<");
		buf.append("userID:").append(userID);
		buf.append('>');
		return buf.toString();
	}
}
