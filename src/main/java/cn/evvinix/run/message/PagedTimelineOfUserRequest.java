package cn.evvinix.run.message;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class PagedTimelineOfUserRequest extends Message2
{
	/**
	 * No-arg form used before parseBody, which then fills every field including msgId and
	 * timestamp.
	 */
	public PagedTimelineOfUserRequest() {
	}

	/**
	 * Draws a fresh msgId, the key under which submit registers the listener.
	 */
	public PagedTimelineOfUserRequest(long userID, long referenceID, byte opType) {
		super();
		super.msgId = super.generateId();
		this.userID = userID;
		this.referenceID = referenceID;
		this.opType = opType;
	}

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		appendJson(json);
		return json.toString();
	}

	@Override
	public void parseBody(final ByteBuffer2 stream, int len) {
		// The last 16 bytes hold msgId and timestamp
		int nextPos = stream.position + len - 16;
		// Example: a 33-byte body gives nextPos 17 bytes ahead, room for userID (8), referenceID
		// (8) and opType (1).
		if (stream.position < nextPos) {
			this.userID = stream.readLong();
			if (stream.position < nextPos) {
				this.referenceID = stream.readLong();
				if (stream.position < nextPos) {
					this.opType = stream.readByte();
				}
			}
		}
		// Jumping to nextPos skips any extra fields, so msgId and timestamp are always read from
		// the body's last 16 bytes.
		stream.position = nextPos;
		this.msgId = stream.readLong();
		this.timestamp = stream.readLong();
	}

	public void setListener(TimeoutListener<PagedTimelineResponse> l) {
		this.listener = l;
	}

	public void appendJson(StringBuilder json) {
		json.append("{\"PagedTimelineOfUserRequest\":{");
		json.append("\"userID\":").append("\"").append(this.userID).append("\"");
		json.append(",\"referenceID\":").append("\"").append(this.referenceID).append("\"");
		json.append(",\"opType\":").append(this.opType);
		json.append("}}");
	}

	/**
	 * Compression is used only when the type is listed in Message2.compressedTypes and the caller
	 * does not force it off. The length slot starts as 0 and is patched once the bytes are
	 * complete. Uncompressed, the array is 8 + 33 = 41 bytes and the slot gets 33; compressed, it
	 * gets the deflated size.
	 */
	public byte[] encode(boolean forceNoCompress) throws IOException {
		boolean compress =
			(forceNoCompress == false && Message2.compressedTypes
				.containsKey(71));
		byte[] b = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		OutputStream out = null;
		DeflaterOutputStream z = null;
		// The compressed type is Integer.MIN_VALUE + 71, that is 71 with the sign bit on.
		if (compress) {
			byteArrayOutputStream = new ByteArrayOutputStream();
			// Type with the high bit set marks a compressed body
			ByteBuffer2.writeInt(byteArrayOutputStream, -2147483577);
			ByteBuffer2.writeInt(byteArrayOutputStream, 0);
			z = new DeflaterOutputStream(byteArrayOutputStream);
			out = z;
		}
		else {
			byteArrayOutputStream = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(byteArrayOutputStream, 71);
			ByteBuffer2.writeInt(byteArrayOutputStream, 0);
			out = byteArrayOutputStream;
		}
		ByteBuffer2.writeLong(out, this.userID);
		ByteBuffer2.writeLong(out, this.referenceID);
		ByteBuffer2.writeByte(out, this.opType);
		ByteBuffer2.writeLong(out, super.msgId);
		ByteBuffer2.writeLong(out, super.timestamp);
		if (compress) {
			// finish must run before toByteArray, or the deflater's buffered output would be
			// missing from the array.
			z.finish();
			z.close();
		}
		b = byteArrayOutputStream.toByteArray();
		byteArrayOutputStream.close();
		// Fill in the body length after the 8-byte header
		ByteBuffer2.writeInt(b, 4, b.length - 8);
		return b;
	}

	@Override
	public int getType() {
		return 71;
	}

	@Override
	public byte[] serialize() throws IOException {
		return this.encode(false);
	}

	@Override
	public TimeoutListener<PagedTimelineResponse> getListener() {
		return listener;
	}

	@Override
	public void submit() {
		if (listener == null) {
			throw new RuntimeException(
				"Null listener, should call setListener(Listener<PagedTimelineResponse> l) first !");
		}
		// Registering before sending puts the listener in place before the message is handed over.
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return ("PagedTimelineOfUserRequest<" + "userID:" + this.userID + ", " + "referenceID:"
			+ this.referenceID + ", " + "opType:" + this.opType + ">");
	}

	protected TimeoutListener<PagedTimelineResponse> listener = null; // 不作为消息字段，直接作为发送数据的回调
	protected long userID;
	protected long referenceID;
	protected byte opType;
}
