/*
 * Builds, sends and decodes a request of type 92 that has no fields of its own. A caller
 * constructs it, which assigns a fresh msgId, sets a listener for the RunningFriendNumResponse
 * reply, then calls submit. The frame is an 8-byte header (type, body length) followed by only the
 * msgId and timestamp longs, deflated when type 92 is in Message2.compressedTypes and the frame is
 * not for TCP.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * 跑友数量请求::无内容
 * 
 */
public class RunningFriendNumRequest extends Message2 {

	protected TimeoutListener<RunningFriendNumResponse> listener = null;

	public RunningFriendNumRequest() {
		this.msgId = generateId();
	}

	@Override
	public String toJson() {
		StringBuilder sbuilder = new StringBuilder();
		appendJson(sbuilder);
		return sbuilder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 stream, int contentLen) {
		// With no fields to read, parsing jumps straight to the 16-byte trailer at the end of the
		// body; contentLen 16 leaves position unchanged before the two readLong calls.
		stream.position = stream.position + contentLen - 16;
		msgId = stream.readLong();
		timestamp = stream.readLong();
	}

	/**
	 * 设置响应监听器
	 * 
	 * @param l
	 */
	public void setListener(TimeoutListener<RunningFriendNumResponse> l) {
		listener = l;
	}

	public void appendJson(StringBuilder sbuilder) {
		sbuilder.append("{\"RunningFriendNumRequest\":{}}");
	}

	public byte[] encode(boolean tcp) throws IOException {
		// serialize passes false, so on that path compression depends only on whether
		// compressedTypes has key 92.
		boolean doZip = (!tcp) && Message2.compressedTypes.containsKey(92);
		ByteArrayOutputStream bs = null;
		OutputStream out;
		DeflaterOutputStream deflateOut = null;
		if (doZip) {
			bs = new ByteArrayOutputStream();
			// 压缩时类型最高位置1
			ByteBuffer2.writeInt(bs, -2147483556);
			ByteBuffer2.writeInt(bs, 0);
			deflateOut = new DeflaterOutputStream(bs);
			out = deflateOut;
		} else {
			bs = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bs, 92);
			ByteBuffer2.writeInt(bs, 0);
			out = bs;
		}
		ByteBuffer2.writeLong(out, msgId);
		ByteBuffer2.writeLong(out, timestamp);
		if (doZip) {
			deflateOut.finish();
			deflateOut.close();
		}
		// Uncompressed, the frame is 8 + 16 = 24 bytes, so the length written back at offset 4 is
		// 24 - 8 = 16.
		byte[] buffer = bs.toByteArray();
		bs.close();
		// 回填包体长度
		ByteBuffer2.writeInt(buffer, 4, buffer.length - 8);
		return buffer;
	}

	@Override
	public int getType() {
		return 92;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<RunningFriendNumResponse> getListener() {
		return listener;
	}

	@Override
	public void submit() {
		if (listener == null)
			throw new RuntimeException(
					"Null listener, should call setListener(Listener<RunningFriendNumResponse> l) first !");
		// The listener is keyed by msgId before sendMsg runs, so it is already registered when the
		// message leaves.
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return "RunningFriendNumRequest<" + ">";
	}

}
