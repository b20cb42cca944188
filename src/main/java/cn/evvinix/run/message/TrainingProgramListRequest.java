/*
 * Builds and sends the request for the training program list: a message of type 117 whose body
 * holds nothing but the trailing message id and timestamp. encode writes an 8-byte header of a
 * leading int and a length, then the body, which may be deflated. submit registers the reply
 * listener and hands the message to the socket connector.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class TrainingProgramListRequest extends Message2 {
	protected TimeoutListener<TrainingProgramListResponse> listener = null;

	/**
	 * Assigns a fresh id at construction, so the id already exists when submit registers the
	 * listener under it.
	 */
	public TrainingProgramListRequest() {
		super();
		this.msgId = super.generateId();
	}

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 buffer, int length) {
		// -16 for msgId and timestamp
		buffer.position = buffer.position + length - 16;

		// A length of 16 makes the skip zero. A larger length jumps over body bytes this message
		// does not define.
		this.msgId = buffer.readLong();
		this.timestamp = buffer.readLong();
	}

	public void setListener(TimeoutListener<TrainingProgramListResponse> l) {
		this.listener = l;
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{\"TrainingProgramListRequest\":{}}");
	}

	public byte[] encode(boolean forceRaw) throws IOException {
		// Compression applies only when compressedTypes has this type's key and forceRaw is false.
		// The compressed branch writes a different leading int from the raw 117.
		boolean isCompressed = !forceRaw && compressedTypes.containsKey(117);
		OutputStream out = null;
		ByteArrayOutputStream bout = null;
		DeflaterOutputStream dout = null;

		if (isCompressed) {
			bout = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bout, -2147483531);
			ByteBuffer2.writeInt(bout, 0);

			// Only the body goes through the deflater; the 8 header bytes were written straight to
			// bout.
			out = dout = new DeflaterOutputStream(bout);
		} else {
			bout = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bout, 117);
			ByteBuffer2.writeInt(bout, 0);

			out = bout;
		}

		ByteBuffer2.writeLong(out, msgId);
		ByteBuffer2.writeLong(out, timestamp);

		if (isCompressed) {
			// finish pushes the remaining deflated data into bout before its bytes are read.
			dout.finish();
			dout.close();
		}

		byte[] result = bout.toByteArray();
		bout.close();
		// Patches bytes 4 to 7 with the byte count after the 8-byte header, which is 16 in raw
		// form for this body.
		ByteBuffer2.writeInt(result, 4, result.length - 8); // update length

		return result;
	}

	@Override
	public int getType() {
		return 117;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<TrainingProgramListResponse> getListener() {
		return this.listener;
	}

	@Override
	public void submit() {
		if (this.listener == null)
			throw new RuntimeException("Null listener, should call setListener(Listener<TrainingProgramListResponse> l) first !");
		
		// The listener is registered under msgId before sending, so it is in place when the reply
		// is dispatched.
		MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return "TrainingProgramListRequest<>";
	}
}
