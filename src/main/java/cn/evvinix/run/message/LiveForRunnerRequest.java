/*
 * Builds, sends and decodes a type 53 request carrying liveID, messageNum, commentTS and a crashed
 * flag. A sender builds it with the four-argument constructor, which assigns a fresh msgId, then
 * sets a TimeoutListener and calls submit. submit registers the listener against msgId with
 * MessageHandler before SocketConnector sends the message. parseBody and encode share one field
 * order: liveID, messageNum, commentTS, crashed, then msgId and timestamp.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class LiveForRunnerRequest extends Message2{
	
	protected TimeoutListener<LiveForRunnerResponse> listener = null;

	/**
	 * Used when the message is decoded; msgId and timestamp stay unset until parseBody reads them
	 * from the trailer.
	 */
	public LiveForRunnerRequest() {
		super();
	}

	public LiveForRunnerRequest(String liveID, int messageNum, long commentTS, boolean crashed) {
		super();
		// Only this constructor assigns an id, and submit keys the ack listener by msgId, so
		// requests meant to be sent are built here.
		this.msgId = super.generateId();
		this.liveID = liveID;
		this.messageNum = messageNum;
		this.commentTS = commentTS;
		this.crashed = crashed;
	}

	protected String liveID;
	protected int messageNum;
	protected long commentTS;
	protected boolean crashed;

	@Override
	public String toJson(){
		StringBuilder buf = new StringBuilder();
		appendJson(buf);
		return buf.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 buffer, int dataLength) throws UnsupportedEncodingException{
		// The body ends 16 bytes before the data end, where msgId and timestamp sit. Each field
		// below is read only while bytes remain, so a shorter body leaves the later fields at
		// their current values.
		int bodyEnd = buffer.position + dataLength - 16;
		if(buffer.position < bodyEnd){
			//liveID
			liveID = buffer.readString();
		}
		if(buffer.position < bodyEnd){
			//messageNum
			messageNum = buffer.readInt();
		}
		if(buffer.position < bodyEnd){
			//commentTS
			commentTS = buffer.readLong();
		}
		if(buffer.position < bodyEnd){
			//crashed
			crashed = buffer.readBoolean();
		}
		buffer.position = bodyEnd;

		this.msgId = buffer.readLong();
		this.timestamp = buffer.readLong();
	};

	public void setListener(TimeoutListener<LiveForRunnerResponse> l){
		listener = l;
	}

	public void appendJson(StringBuilder sb){
		sb.append('{');
		sb.append("\"LiveForRunnerRequest\":");
		sb.append('{');
		sb.append("\"liveID\":");
		sb.append(quoteJson(liveID));
		sb.append(',');
		sb.append("\"messageNum\":");
		sb.append(messageNum);
		sb.append(',');
		sb.append("\"commentTS\":");
		// The long is written as a quoted JSON string, unlike messageNum, which is a bare number.
		sb.append('\"').append(commentTS).append('\"');
		sb.append(',');
		sb.append("\"crashed\":");
		sb.append(crashed);
		sb.append('}');
		sb.append('}');
	}

	public byte[] encode(boolean noZip) throws IOException{
		// compress only when allowed and the type is registered as compressed
		boolean shouldZip = !noZip&&compressedTypes.containsKey(53);
		ByteArrayOutputStream baos = null;
		OutputStream dos  = null;
		DeflaterOutputStream ddos  = null;
		if(shouldZip){
			baos = new ByteArrayOutputStream();
			// -2147483595 is -2147483648 plus 53, the type with its sign bit set, written only on
			// the compressed path; the header goes in before the deflater wraps baos, so it stays
			// plain.
			ByteBuffer2.writeInt(baos, -2147483595);
			ByteBuffer2.writeInt(baos, 0);
			ddos = new DeflaterOutputStream(baos);
			dos = ddos;
		}else{
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 53);
			ByteBuffer2.writeInt(baos, 0);
			dos = baos;
		}
		//liveID
		ByteBuffer2.writeString(dos,liveID);
		//messageNum
		ByteBuffer2.writeInt(dos,messageNum);
		//commentTS
		ByteBuffer2.writeLong(dos,commentTS);
		//crashed
		ByteBuffer2.writeBoolean(dos,crashed);

		ByteBuffer2.writeLong(dos,msgId);
		ByteBuffer2.writeLong(dos,timestamp);

		if(shouldZip){
			ddos.finish();
			ddos.close();
		}

		byte[] b = baos.toByteArray();
		baos.close();
		// Patches the length placeholder at offset 4 with the size of everything after the 8-byte
		// header.
		ByteBuffer2.writeInt(b, 4, b.length-8);
		return b;
	}

	@Override
	public int getType(){
		return 53;
	}

	@Override
	public byte[] serialize() throws IOException{
		return encode(false);
	}

	@Override
	public TimeoutListener<LiveForRunnerResponse> getListener(){
		return listener;
	}

	@Override
	public void submit(){
		// A null listener stops submit with a RuntimeException before anything is registered or
		// sent.
		if(listener == null){
			throw new RuntimeException("Null listener, should call setListener(Listener<LiveForRunnerResponse> l) first !");
		}
		// Registering before sendMsg means the listener for this msgId is in place by the time the
		// message is handed to the connector.
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("LiveForRunnerRequest<");
		buf.append("liveID:").append(liveID);
		buf.append(", messageNum:").append(messageNum);
		buf.append(", commentTS:").append(commentTS);
		buf.append(", crashed:").append(crashed);
		buf.append('>');
		return buf.toString();
	}
}
