/*
 * Message type 99 carries a single activity ID, decoded by parseBody, encoded by encode and sent
 * by submit. submit registers the listener for TeletoriumStatisticResponse under msgId with
 * MessageHandler, then passes the message to SocketConnector. The body is one long for the ID,
 * followed by the shared msgId and timestamp longs.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class TeletoriumStatisticRequest extends Message2 {
	protected long activityID;
	protected TimeoutListener<TeletoriumStatisticResponse> listener = null;


	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		appendJson(builder);
		return builder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 bb, int bodySize) {
		int oldPos = bb.position;

		// The trailing 16 bytes hold msgId and timestamp, so remain is where the activity ID area
		// ends.
		int remain = oldPos + bodySize - 16;

		// With no bytes before remain, activityID stays as it was, which is zero for a new object.
		if(bb.position < remain) {
			activityID = bb.readLong();

		}

		bb.position = remain;
		msgId = bb.readLong();
		timestamp = bb.readLong();
	}

	public void appendJson(StringBuilder builder) {
		// activityID is quoted so its full 64-bit value survives JSON readers that use doubles.
		builder.append("{").append("\"TeletoriumStatisticRequest\":{").append("\"activityID\":").append("\"").append(activityID).append("\"").append("}").append("}");
	}

	public byte[] encode(boolean forceUncompressed) throws IOException {
		boolean useDeflater = false;
		if(!forceUncompressed) {
			if(compressedTypes.containsKey(99)) {
				useDeflater = true;
			}
		}

		ByteArrayOutputStream baos = null;
		OutputStream rootStream = null;
		DeflaterOutputStream deflater = null;

		if(useDeflater) {
			baos = new ByteArrayOutputStream();
			rootStream = baos;

			// The high bit marks a deflated body.
			ByteBuffer2.writeInt(rootStream, 99 | 0x80000000);
			ByteBuffer2.writeInt(rootStream, 0);	// size not known yet

			deflater = new DeflaterOutputStream(baos);
			rootStream = deflater;
		} else {
			baos = new ByteArrayOutputStream();
			rootStream = baos;

			ByteBuffer2.writeInt(rootStream, 99);
			ByteBuffer2.writeInt(rootStream, 0);	// size not known yet
		}

		OutputStream hStream = rootStream;
		ByteBuffer2.writeLong(hStream, activityID);

		ByteBuffer2.writeLong(hStream, msgId);
		ByteBuffer2.writeLong(hStream, timestamp);

		if(useDeflater) {
			deflater.finish();
			deflater.close();
		}

		byte[] content = baos.toByteArray();
		baos.close();
		// Uncompressed this is 8+8+8 = 24, written at offset 4 after the type word.
		int contentSize = content.length - 8;
		ByteBuffer2.writeInt(content, 4, contentSize);

		return content;
	}

	@Override
	public int getType() {
		return 99;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<TeletoriumStatisticResponse> getListener() {
		return listener;
	}

	@Override
	public void submit() {
		// A listener is required; without one, submit throws before registering or sending.
		if(listener == null) {
			throw new RuntimeException("Null listener, should call setListener(Listener<TeletoriumStatisticResponse> l) first !");
		}

		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return "TeletoriumStatisticRequest<" + "activityID:" + activityID + ">";
	}
}
