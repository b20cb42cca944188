/*
 * Request for a timeline page around a reference ID, selected by an operation byte. It is framed
 * as an 8-byte header of type 69 and body length, then the body, whose last 16 bytes are msgId and
 * timestamp. encode can deflate everything after the header, and parseBody reads the fields back
 * from a body of known length. submit needs setListener first; it files the
 * PagedTimelineResponse-typed listener under msgId with MessageHandler, then sends through
 * SocketConnector.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class PagedTimelineRequest extends Message2
{
	/**
	 * No-arg form used before parseBody fills the fields.
	 */
	public PagedTimelineRequest() {
	}

	/**
	 * Draws a fresh msgId for matching the ack listener in submit.
	 */
	public PagedTimelineRequest(long referenceID, byte opType) {
		super();
		super.msgId = super.generateId();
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
		// Example: a 25-byte body leaves 9 bytes before the trailer, exactly referenceID (8) and
		// opType (1).
		if (stream.position < nextPos) {
			this.referenceID = stream.readLong();
			if (stream.position < nextPos) {
				this.opType = stream.readByte();
			}
		}
		// The trailer is read from the last 16 bytes however many leading fields were present.
		stream.position = nextPos;
		this.msgId = stream.readLong();
		this.timestamp = stream.readLong();
	}

	public void setListener(TimeoutListener<PagedTimelineResponse> l) {
		this.listener = l;
	}

	public void appendJson(StringBuilder json) {
		json.append("{\"PagedTimelineRequest\":{");
		json.append("\"referenceID\":").append("\"").append(this.referenceID).append("\"");
		json.append(",\"opType\":").append(this.opType);
		json.append("}}");
	}

	/**
	 * The body length is patched into bytes 4 to 7 after everything is written. Uncompressed, the
	 * array is 8 + 25 = 33 bytes, so 25 goes in the slot.
	 */
	public byte[] encode(boolean forceNoCompress) throws IOException {
		boolean compress =
			(forceNoCompress == false && Message2.compressedTypes
				.containsKey(69));
		byte[] b = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		OutputStream out = null;
		DeflaterOutputStream z = null;
		// When compressed, the type is Integer.MIN_VALUE + 69, which is 69 with the sign bit set.
		if (compress) {
			byteArrayOutputStream = new ByteArrayOutputStream();
			// Type with the high bit set marks a compressed body
			ByteBuffer2.writeInt(byteArrayOutputStream, -2147483579);
			ByteBuffer2.writeInt(byteArrayOutputStream, 0);
			z = new DeflaterOutputStream(byteArrayOutputStream);
			out = z;
		}
		else {
			byteArrayOutputStream = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(byteArrayOutputStream, 69);
			ByteBuffer2.writeInt(byteArrayOutputStream, 0);
			out = byteArrayOutputStream;
		}
		ByteBuffer2.writeLong(out, this.referenceID);
		ByteBuffer2.writeByte(out, this.opType);
		ByteBuffer2.writeLong(out, super.msgId);
		ByteBuffer2.writeLong(out, super.timestamp);
		if (compress) {
			// finish flushes the deflater's remaining output before the array is taken.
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
		return 69;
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
		// The listener is filed under msgId before the message is handed to the connector.
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return ("PagedTimelineRequest<" + "referenceID:" + this.referenceID + ", " + "opType:"
			+ this.opType + ">");
	}

	protected TimeoutListener<PagedTimelineResponse> listener = null; // 不作为消息字段，直接作为发送数据的回调
	protected long referenceID;
	protected byte opType;
}
