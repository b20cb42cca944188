/*
 * Asks for a user's activity list from a start time, as message type 0x40. A caller builds it with
 * the two-argument constructor, calls setListener and then submit. submit registers the listener
 * under msgId and sends the message. encode writes the body as two longs followed by the 16-byte
 * msgId/timestamp trailer, and parseBody reads the same layout back.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

/**
 * 返回指定月份的跑动列表请求的消息体 消息类型：0x40
 */

public class MonthsActivityListRequest extends Message2 {
	protected long startTimeMin;
	protected long userId;
	/**
	 * Must be set before submit, which throws while it is null; getListener returns it.
	 */
	protected TimeoutListener<MonthsActivityListResponse> listener = null;

	public MonthsActivityListRequest() {
	}

	/**
	 * 返回指定月份的跑步列表请求
	 * 
	 * @param startTimeMin
	 *            开始时间
	 * @param userId
	 *            需要查询的用户ID
	 */
	public MonthsActivityListRequest(long startTimeMin, long userId) {
		// The new id, built by Message2's clock-and-random scheme, is the key under which submit
		// registers the listener.
		this.msgId = super.generateId();
		this.startTimeMin = startTimeMin;
		this.userId = userId;
	}

	public String toJson() {
		StringBuilder b = new StringBuilder();
		appendJson(b);
		return b.toString();
	}

	public void parseBody(ByteBuffer2 in, int remain) {
		// guardPos is where the 16-byte trailer starts, and fields are read only while the
		// position is before it. With remain 24, only startTimeMin is read and userId stays 0.
		// With remain 40, both are read and the jump to guardPos skips 8 extra bytes.
		int guardPos = in.position + remain - 16;

		if (in.position < guardPos) {
			startTimeMin = in.readLong();
			if (in.position < guardPos) {
				userId = in.readLong();
			}
		}

		in.position = guardPos;
		msgId = in.readLong();
		timestamp = in.readLong();
	}

	public void setListener(TimeoutListener<MonthsActivityListResponse> listener) {
		this.listener = listener;
	}

	public void appendJson(StringBuilder b) {
		b.append("{\"MonthsActivityListRequest\":{").append("\"startTimeMin\":")
				.append("\"").append(startTimeMin).append("\"")
				.append(",\"userID\":").append("\"").append(userId).append("\"")
				.append("}}");
	}

	public byte[] encode(boolean disableCompress) throws IOException {
		OutputStream out = null;
		DeflaterOutputStream dout = null;
		ByteArrayOutputStream buffer;
		// Compression is used only when the caller does not disable it and 0x40 is a key of
		// compressedTypes.
		final boolean compress = (!disableCompress && Message2.compressedTypes
				.containsKey(0x40));
		int lengthOffset = 4;
		if (compress) {
			buffer = new ByteArrayOutputStream();
			out = buffer;

			int type = 0x40;
			type |= 0x80000000;
			ByteBuffer2.writeInt(out, type);
			ByteBuffer2.writeInt(out, 0); // message body length will be set
			// put here later

			dout = new DeflaterOutputStream(buffer);
			// The 8-byte header stays uncompressed in buffer; from here on, the fields and the
			// trailer pass through the deflater.
			out = dout;
		} else {
			buffer = new ByteArrayOutputStream();
			out = buffer;
			ByteBuffer2.writeInt(out, 0x40);
			ByteBuffer2.writeInt(out, 0); // message body length will be set
			// put here later
		}

		ByteBuffer2.writeLong(out, startTimeMin);
		ByteBuffer2.writeLong(out, userId);
		ByteBuffer2.writeLong(out, msgId);
		ByteBuffer2.writeLong(out, timestamp);

		if (compress) {
			// finish pushes the last deflated bytes into buffer; without it, toByteArray would
			// miss the tail.
			dout.finish();
			dout.close();
		}

		byte[] bytes = buffer.toByteArray();
		buffer.close();

		// Fills the placeholder with the byte count after the header. Uncompressed, that is 32
		// (four longs); compressed, it is the deflated size.
		ByteBuffer2.writeInt(bytes, lengthOffset, bytes.length - 8);
		return bytes;
	}

	@Override
	public int getType() {
		return 0x40;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<MonthsActivityListResponse> getListener() {
		return listener;
	}

	public void submit() {
		if (listener == null) {
			throw new RuntimeException(
					"Null listener, should call setListener(Listener<MonthsActivityListResponse> l) first !");
		}
		// The listener is registered under msgId before sendMsg is called.
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	public String toString() {
		return "MonthsActivityListRequest<startTimeMin:" + startTimeMin
				+ ", userID:" + userId + ">";
	}

}
