/*
 * Request carrying a user id, answered by a BannerResponse acknowledgement. A caller builds it
 * with the id constructor, sets a listener with setListener2 and then calls submit. submit
 * registers the listener under msgId with MessageHandler before handing the message to
 * SocketConnector. parseBody and encode use the same layout: userId, then the tail of msgId and
 * timestamp.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class BannerRequest extends Message2 {
	protected TimeoutListener<BannerResponse> listener = null;
	protected long userId;

	/**
	 * Assigns no id; msgId stays 0 until parseBody fills it.
	 */
	public BannerRequest() {
	}

	public BannerRequest(long userID) {
		// The fresh id is the key under which submit registers the acknowledgement listener.
		msgId = super.generateId();
		userId = userID;
	}
	
	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		appendJson(builder);
		return builder.toString();
	}
	
	@Override
	public void parseBody(ByteBuffer2 buffer, int len) {
		// A body that holds only the 16-byte tail leaves userId at 0.
		int pos = buffer.position + len;
		final int tailLen = 16;
		pos -= tailLen;
		if (buffer.position < pos) {
			userId = buffer.readLong();
		}
		buffer.position = pos;
		msgId = buffer.readLong();
		timestamp = buffer.readLong();
	}
	
	public void setListener2(TimeoutListener<BannerResponse> l) {
		listener = l;
	}
	
	public void appendJson(StringBuilder builder) {
		// userId is written as a quoted JSON string, not as a number.
		builder.append("{\"BannerRequest\":{\"userID\":").append("\"").append(userId).append("\"").append("}}");
	}
	
	public byte[] encode(boolean forced) throws IOException {
		// Compression applies only when forced is false and type 160 is a key in compressedTypes.
		boolean isCompress = !forced && compressedTypes.containsKey(160);
		ByteArrayOutputStream bytesOut = null;
		DeflaterOutputStream deflateOut = null;
		OutputStream ostream;
		if (isCompress) {
			bytesOut = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bytesOut, 0x80000000 | 160);
			ByteBuffer2.writeInt(bytesOut, 0); // 长度占位 4bytes
			deflateOut = new DeflaterOutputStream(bytesOut);
			ostream = deflateOut;
		} else {
			bytesOut = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bytesOut, 160);
			ByteBuffer2.writeInt(bytesOut, 0); // 长度占位 4bytes
			ostream = bytesOut;
		}
		ByteBuffer2.writeLong(ostream, userId);
		ByteBuffer2.writeLong(ostream, msgId);
		ByteBuffer2.writeLong(ostream, timestamp);
		if (isCompress) {
			deflateOut.finish();
			deflateOut.close();
		}
		byte[] data = bytesOut.toByteArray();
		bytesOut.close();
		// Stores the frame length minus the 8-byte header, taken after deflating when compression
		// is on.
		ByteBuffer2.writeInt(data, 4, data.length - 8);
		return data;
	}
	
	@Override
	public int getType() {
		return 160;
	}
	
	@Override
	public byte[] serialize() throws IOException {
		return this.encode(false);
	}
	
	@Override
	public TimeoutListener<BannerResponse> getListener() {
		return listener;
	}
	
	@Override
	public void submit() {
		// Registering before sending means a fast reply already finds its listener; without a
		// listener, submit throws before anything is registered or sent.
		if (listener == null) {
			throw new RuntimeException("Null listener, should call setListener(Listener<BannerResponse> l) first !");
		}
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}
	
	@Override
	public String toString() {
		return "BannerRequest<userID:" + userId + ">";
	}
	
}
