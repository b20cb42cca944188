/*
 * Requests data for a list of timeline IDs as message type 85 and carries the reply listener. The
 * ID array travels as a four-byte count followed by one long per ID, ahead of the shared msgId and
 * timestamp trailer. Callers create it with the array constructor, which draws a new msgId, then
 * set a listener for TeletoriumExpressesResponse and call submit.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class TeletoriumExpressesRequest extends Message2 {
	protected TimeoutListener<TeletoriumExpressesResponse> listener = null;
	/**
	 * null stands for an empty list: parseBody stores a zero count as null, and encode writes null
	 * as count 0.
	 */
	protected Long[] timelineIDs;


	public TeletoriumExpressesRequest() {
	}

	public TeletoriumExpressesRequest(Long[] timelineIDs) {
		msgId = super.generateId();
		this.timelineIDs = timelineIDs;
	}

	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		appendJson(builder);
		return builder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 bb, int bodySize) {
		int oldPos = bb.position;

		int remain = oldPos + bodySize - 16;

		if(bb.position < remain) {
			int arrayLen = bb.readInt();
			// Each ID is 8 bytes, so with 20 bytes before remain the count may be at most 2. A
			// negative or larger count throws before the array is allocated.
			if(arrayLen < 0 || arrayLen > (remain - bb.position) / 8) {
				throw new IllegalArgumentException("Invalid array length: " + arrayLen);
			}
			timelineIDs = arrayLen == 0 ? null : new Long[arrayLen];
			for(int i = 0; i < arrayLen; i++) {
				timelineIDs[i] = Long.valueOf(bb.readLong());
			}

		}

		// Skips unread bytes so that msgId and timestamp are read from the last 16 bytes of the
		// body.
		bb.position = remain;
		msgId = bb.readLong();
		timestamp = bb.readLong();
	}

	public void setListener(TimeoutListener<TeletoriumExpressesResponse> l) {
		this.listener = l;
	}

	public void appendJson(StringBuilder builder) {
		builder.append("{").append("\"TeletoriumExpressesRequest\":{").append("\"timelineIDs\":");
				Message2.appendNumbers(timelineIDs, builder);
			builder.append("}").append("}");
	}

	public byte[] encode(boolean forceUncompressed) throws IOException {
		boolean useDeflater = false;
		if(!forceUncompressed) {
			if(compressedTypes.containsKey(85)) {
				useDeflater = true;
			}
		}

		ByteArrayOutputStream baos = null;
		OutputStream rootStream = null;
		DeflaterOutputStream deflater = null;

		if(useDeflater) {
			baos = new ByteArrayOutputStream();
			rootStream = baos;

			// The high bit set flags a deflated body.
			ByteBuffer2.writeInt(rootStream, 85 | 0x80000000);
			ByteBuffer2.writeInt(rootStream, 0);	// size not known yet

			deflater = new DeflaterOutputStream(baos);
			rootStream = deflater;
		} else {
			baos = new ByteArrayOutputStream();
			rootStream = baos;

			ByteBuffer2.writeInt(rootStream, 85);
			ByteBuffer2.writeInt(rootStream, 0);	// size not known yet
		}

		OutputStream hStream = rootStream;
		int arrayLen = timelineIDs != null ? timelineIDs.length : 0;
		ByteBuffer2.writeInt(hStream, arrayLen);
		for(int i = 0; i < arrayLen; i++) {
			// Every element must be non-null, as each Long is unboxed here.
			ByteBuffer2.writeLong(hStream, timelineIDs[i].longValue());
		}

		ByteBuffer2.writeLong(hStream, msgId);
		ByteBuffer2.writeLong(hStream, timestamp);

		if(useDeflater) {
			deflater.finish();
			deflater.close();
		}

		byte[] content = baos.toByteArray();
		baos.close();
		// The size excludes the 8-byte header. With two IDs uncompressed it is 4+16+16 = 36.
		int contentSize = content.length - 8;
		ByteBuffer2.writeInt(content, 4, contentSize);

		return content;
	}

	@Override
	public int getType() {
		return 85;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<TeletoriumExpressesResponse> getListener() {
		return listener;
	}

	@Override
	public void submit() {
		if(listener == null) {
			throw new RuntimeException("Null listener, should call setListener(Listener<TeletoriumExpressesResponse> l) first !");
		}

		// Registers the listener under msgId before sendMsg. Without a listener, submit throws
		// above and nothing is sent.
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return "TeletoriumExpressesRequest<" + "timelineIDs:" + timelineIDs + ">";
	}
}
