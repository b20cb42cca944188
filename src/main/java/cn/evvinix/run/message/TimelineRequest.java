/*
 * Builds, parses and sends the type-23 request for a page of the timeline, given as a start index
 * and a count. encode writes a type and length header and then the body, optionally deflated.
 * parseBody reads the body back, tolerating missing fields. submit registers the listener for this
 * msgId and passes the message to the socket connector. Replies are expected as TimelineResponse.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class TimelineRequest extends Message2 {
	protected int startIdx;
	protected int requestLength;
	protected TimeoutListener<TimelineResponse> listener = null;

	/**
	 * Leaves msgId unset, for messages that parseBody will fill in.
	 */
	public TimelineRequest() {
	}

	/**
	 * Generates msgId here, which submit relies on to key the listener.
	 */
	public TimelineRequest(int startIdx, int requestLength) {
		super.msgId = super.generateId();
		this.startIdx = startIdx;
		this.requestLength = requestLength;
	}

	public void setListener(TimeoutListener<TimelineResponse> l) {
		this.listener = l;
	}

	@Override
	public String toJson() {
		StringBuilder b = new StringBuilder();
		appendJson(b);
		return b.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 buf, int msgLen) {

		// msgId and timestamp occupy the body's last 16 bytes. With msgLen 20, pos is 4 bytes
		// ahead, so startIdx is read and requestLength stays 0.
		int pos = buf.position + msgLen - 16;

		if (buf.position < pos)
			this.startIdx = buf.readInt();
		if (buf.position < pos)
			this.requestLength = buf.readInt();
		// Skips any unread trailing fields so the two longs below are read from the right place.
		buf.position = pos;

		this.msgId = buf.readLong();

		this.timestamp = buf.readLong();
	}

	public void appendJson(StringBuilder b) {
		b.append("{\"TimelineRequest\":{");
		b.append("\"startIdx\":").append(startIdx);
		b.append(",\"requestLength\":").append(requestLength);		
		b.append("}}");
	}

	public byte[] encode(boolean zip) throws IOException {
		// serialize passes false, so only membership of 23 in compressedTypes decides whether the
		// body is deflated.
		boolean zipped = !zip && compressedTypes.containsKey(23);
		DeflaterOutputStream def = null;
		OutputStream outs;
		ByteArrayOutputStream buf;
		if (zipped) {
			buf = new ByteArrayOutputStream();
			// message type with the compression flag (high bit) set
			ByteBuffer2.writeInt(buf, -2147483625);
			ByteBuffer2.writeInt(buf, 0);
			def = new DeflaterOutputStream(buf);
			outs = def;
		} else {
			buf = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(buf, 23);
			ByteBuffer2.writeInt(buf, 0);
			outs = buf;
		}

		ByteBuffer2.writeInt(outs, this.startIdx);

		ByteBuffer2.writeInt(outs, this.requestLength);

		ByteBuffer2.writeLong(outs, this.msgId);

		ByteBuffer2.writeLong(outs, this.timestamp);

		// Flushing the deflater before toByteArray is required, or buf would lack the tail of the
		// compressed body.
		if (zipped) {
			def.finish();
			def.close();
		}
		byte[] data = buf.toByteArray();
		buf.close();
		// Stores the body length after the 8-byte header at offset 4. Unzipped that is 32 - 8 = 24
		// bytes.
		ByteBuffer2.writeInt(data, 4, data.length - 8);
		return data;
	}

	@Override
	public int getType() {
		return 23;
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
	 * Fails fast without a listener. Registration happens before sendMsg, keyed by msgId.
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
		b.append("TimelineRequest<");
		b.append("startIdx:").append(startIdx);
		b.append(", requestLength:").append(requestLength);		
		b.append(">");
		return b.toString();
	}
}
