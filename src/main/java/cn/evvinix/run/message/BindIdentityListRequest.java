/*
 * Parameterless request for the user's bound identity entries, answered by
 * BindIdentityListResponse. Its body is only the msgId/timestamp tail, so parseBody jumps straight
 * to it and encode writes nothing else after the 8-byte type/length header. A listener must be set
 * with setListener3 before submit. submit registers that listener under msgId and then sends the
 * message through SocketConnector.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class BindIdentityListRequest extends Message2 {
	protected TimeoutListener<BindIdentityListResponse> listener = null;

	public BindIdentityListRequest() {
		// Every instance gets a fresh id here, including one about to be filled by parseBody,
		// which then overwrites it.
		msgId = super.generateId();
	}
	
	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		appendJson(builder);
		return builder.toString();
	}
	
	@Override
	public void parseBody(ByteBuffer2 buffer, int len) {
		int pos = buffer.position + len;
		final int tailLen = 16;
		pos -= tailLen;
		// Any bytes before the tail are skipped, so extra fields from a sender do not break
		// parsing.
		buffer.position = pos;
		msgId = buffer.readLong();
		timestamp = buffer.readLong();
	}
	
	public void setListener3(TimeoutListener<BindIdentityListResponse> l) {
		listener = l;
	}
	
	public void appendJson(StringBuilder builder) {
		builder.append("{\"BindIdentityListRequest\":{}}");
	}
	
	public byte[] encode(boolean forced) throws IOException {
		// Compression is used only when forced is false and type 145 is a key in compressedTypes;
		// the high bit of the type int then marks the deflated body.
		boolean isCompress = !forced && compressedTypes.containsKey(145);
		ByteArrayOutputStream bytesOut = null;
		DeflaterOutputStream deflateOut = null;
		OutputStream ostream;
		if (isCompress) {
			bytesOut = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bytesOut, 0x80000000 | 145);
			ByteBuffer2.writeInt(bytesOut, 0); // 长度占位 4bytes
			deflateOut = new DeflaterOutputStream(bytesOut);
			ostream = deflateOut;
		} else {
			bytesOut = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bytesOut, 145);
			ByteBuffer2.writeInt(bytesOut, 0); // 长度占位 4bytes
			ostream = bytesOut;
		}
		ByteBuffer2.writeLong(ostream, msgId);
		ByteBuffer2.writeLong(ostream, timestamp);
		if (isCompress) {
			deflateOut.finish();
			deflateOut.close();
		}
		byte[] data = bytesOut.toByteArray();
		bytesOut.close();
		// Stores the frame length minus the 8-byte header, after any compression.
		ByteBuffer2.writeInt(data, 4, data.length - 8);
		return data;
	}
	
	@Override
	public int getType() {
		return 145;
	}
	
	@Override
	public byte[] serialize() throws IOException {
		return this.encode(false);
	}
	
	@Override
	public TimeoutListener<BindIdentityListResponse> getListener() {
		return listener;
	}
	
	@Override
	public void submit() {
		// Throws before registering or sending, so a missing listener never leaves a registered
		// entry without a sent message.
		if (listener == null) {
			throw new RuntimeException("Null listener, should call setListener(Listener<BindIdentityListResponse> l) first !");
		}
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}
	
	@Override
	public String toString() {
		return "BindIdentityListRequest<>";
	}
	
}
