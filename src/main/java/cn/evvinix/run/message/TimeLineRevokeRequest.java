/*
 * Builds, parses and sends the request of message type 90, whose body is a single timelineID long
 * followed by the msgId and timestamp tail. A caller constructs it with an ID, calls setListener,
 * then calls submit. submit registers the listener under msgId with MessageHandler and hands the
 * message to SocketConnector, and the listener is typed for a TimeLineRevokeResponse.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class TimeLineRevokeRequest extends Message2{
	protected TimeoutListener<TimeLineRevokeResponse> listener = null;
	protected long timelineID;

	/**
	 * Unlike the other constructor, this one generates no msgId; parseBody fills msgId in from the
	 * packet tail.
	 */
	public TimeLineRevokeRequest() {
	}
	
//constructor
	public TimeLineRevokeRequest(long timelineID) {
		msgId = super.generateId();
		this.timelineID = timelineID;
	}

	@Override
	public String toJson() {
		final StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}
	
	@Override
	public void parseBody(ByteBuffer2 buf, int bodylen) {
		int plimit = buf.position + bodylen;
		// Excludes the trailing 16 bytes of msgId and timestamp, and timelineID is read only if
		// the body has room before them.
		plimit -= 16;
		final ByteBuffer2 buffer = buf;
		if (buf.position < plimit) {
			timelineID = buffer.readLong();
		}
		buf.position = plimit;
		msgId = buffer.readLong();
		timestamp = buffer.readLong();
	}
		

	public void setListener(TimeoutListener<TimeLineRevokeResponse> l) {
		listener = l;
	}
	
	public void appendJson(StringBuilder sb) {
		sb.append("{\"TimeLineRevokeRequest\":{\"timelineID\":").append("\"").append(timelineID).append("\"");
		sb.append("}}");
	}

	
	public byte[] encode(boolean disablez) throws IOException {
		// Compression applies only when disablez is false and compressedTypes has key 90;
		// serialize always passes false, so only the map decides.
		boolean z = !disablez && compressedTypes.containsKey((int)90);
		final ByteArrayOutputStream bos;
		OutputStream os;
		DeflaterOutputStream dos = null;
		if (z) {
			bos = new ByteArrayOutputStream();
			int mask = 0x80000000;ByteBuffer2.writeInt(bos, 90 | mask);
			ByteBuffer2.writeInt(bos, 0);								//pretend
			dos = new DeflaterOutputStream(bos);
			os = dos;
		} else {
			bos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bos, 90);
			ByteBuffer2.writeInt(bos, 0);								//pretend
			os = bos;
		}
		final OutputStream dos_f = os;
	//encode
		//body
		ByteBuffer2.writeLong(dos_f, timelineID);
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
		return 90;
	}

	@Override
	public byte[] serialize()  throws IOException  {
		return encode(false);
	}
	
	
	
	@Override
	public TimeoutListener<TimeLineRevokeResponse> getListener() {
		return listener;
	}

	@Override
	public void submit() {
	//precondition
		if (listener == null) {
			// submit cannot proceed without a listener, because the acknowledgement for this msgId
			// would have nowhere to go.
			throw new RuntimeException("Null listener, should call setListener(Listener<TimeLineRevokeResponse> l) first !");
		}
		// The listener is registered under msgId before the send, so the reply carrying that ID
		// already has a listener to reach.
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return "TimeLineRevokeRequest<timelineID:" + timelineID + ">";
	}
	

}
