/*
 * Builds, parses and sends the type-25 request carrying a user id, a start index and a length.
 * encode writes an 8-byte header of type and body length, then the fields, msgId and timestamp,
 * deflating everything after the header when the type is listed in compressedTypes. parseBody
 * reads the same body back. submit registers the listener for msgId and then hands the message to
 * the socket.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class TimelineOfUserRequest extends Message2 {
	protected long userID;
	protected int startIdx;
	protected int requestLength;
	protected TimeoutListener<TimelineResponse> listener = null;

	@Override
	public String toJson() {
		StringBuilder b = new StringBuilder();
		appendJson(b);
		return b.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 buf, int msgLen) {

		// The last 16 bytes of the body are msgId and timestamp, so the fields end 16 bytes before
		// msgLen runs out. Each field is read only while it lies before that point.
		int pos = buf.position + msgLen - 16;

		if (buf.position < pos)
			this.userID = buf.readLong();
		if (buf.position < pos)
			this.startIdx = buf.readInt();
		if (buf.position < pos)
			this.requestLength = buf.readInt();
		// Jumping to pos skips any fields this class does not know and lines the reader up on
		// msgId.
		buf.position = pos;

		this.msgId = buf.readLong();

		this.timestamp = buf.readLong();
	}

	public void appendJson(StringBuilder b) {
		b.append("{\"TimelineOfUserRequest\":{");
		b.append("\"userID\":").append("\"").append(userID).append("\"");
		b.append(",\"startIdx\":").append(startIdx);
		b.append(",\"requestLength\":").append(requestLength);		
		b.append("}}");
	}

	public byte[] encode(boolean zip) throws IOException {
		// serialize passes false, so compression then depends only on whether compressedTypes
		// holds key 25.
		boolean zipped = !zip && compressedTypes.containsKey(25);
		DeflaterOutputStream def = null;
		OutputStream outs;
		ByteArrayOutputStream buf;
		if (zipped) {
			buf = new ByteArrayOutputStream();
			// message type with the compression flag (high bit) set
			ByteBuffer2.writeInt(buf, -2147483623);
			ByteBuffer2.writeInt(buf, 0);
			def = new DeflaterOutputStream(buf);
			outs = def;
		} else {
			buf = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(buf, 25);
			ByteBuffer2.writeInt(buf, 0);
			outs = buf;
		}

		ByteBuffer2.writeLong(outs, this.userID);

		ByteBuffer2.writeInt(outs, this.startIdx);

		ByteBuffer2.writeInt(outs, this.requestLength);

		ByteBuffer2.writeLong(outs, this.msgId);

		ByteBuffer2.writeLong(outs, this.timestamp);

		// finish and close push the remaining deflated bytes into buf. Without them toByteArray
		// would return a truncated body.
		if (zipped) {
			def.finish();
			def.close();
		}
		byte[] data = buf.toByteArray();
		buf.close();
		// Patches the header's length slot at offset 4 with everything after the 8 header bytes.
		// Unzipped, the array is 40 bytes (8 + 8 + 4 + 4 + 8 + 8), so 32 is stored. Zipped, it is
		// the compressed size.
		ByteBuffer2.writeInt(data, 4, data.length - 8);
		return data;
	}

	@Override
	public int getType() {
		return 25;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<TimelineResponse> getListener() {
		return listener;
	}

	/**
	 * The listener is stored under msgId, so msgId must hold the id the reply will carry before
	 * submit is called.
	 */
	@Override
	public void submit() {
		if (listener == null) {
			throw new RuntimeException(
			        "Null listener, should call setListener(Listener<TimelineResponse> l) first !");
		}
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("TimelineOfUserRequest<");
		b.append("userID:").append(userID);
		b.append(", startIdx:").append(startIdx);
		b.append(", requestLength:").append(requestLength);		
		b.append(">");
		return b.toString();
	}
}
