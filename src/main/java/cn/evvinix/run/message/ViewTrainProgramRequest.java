/*
 * Builds a request naming a training id, encodes it for the socket and routes the reply to a
 * timeout listener. The constructor with an id assigns a fresh msgId; setListener65 stores the
 * listener, and submit registers it with MessageHandler under msgId before handing the message to
 * SocketConnector. parseBody and encode share one field order: the id string, then msgId and
 * timestamp.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class ViewTrainProgramRequest extends Message2 {

	protected String currentTrainId;
	/**
	 * Receives the ViewTrainProgramResponse matched by msgId; submit throws while it is null.
	 */
	protected TimeoutListener<ViewTrainProgramResponse> listener = null;

	public ViewTrainProgramRequest() {
		super();
	}

	/**
	 * The id from generateId is what submit registers the listener under; the no-arg constructor
	 * leaves msgId as Message2 sets it.
	 */
	public ViewTrainProgramRequest(String trainId) {
		super();
		this.msgId = generateId();
		// field: String currentTrainId
		this.currentTrainId = trainId;
	}

	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		writeJson(builder);
		return builder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 bb, int length) throws UnsupportedEncodingException {

		// end excludes the trailing 16 bytes, so currentTrainId is read only if some body bytes
		// precede them.
		int end = bb.position + length - 16;// 16 = trailing msgId + timestamp

		// field: String currentTrainID
		if (bb.position < end) {
			this.currentTrainId = bb.readString();
		}
		
		// Realigns to end so msgId and timestamp are read from the last 16 bytes.
		bb.position = end;	// force the position

		// field: long msgId
		this.msgId = bb.readLong();

		// field: long timestamp
		this.timestamp = bb.readLong();
	}

	/**
	 * Must be called before submit, which throws while the listener is null.
	 */
	public void setListener65(TimeoutListener<ViewTrainProgramResponse> listener) {
		this.listener = listener;
	}

	public void writeJson(StringBuilder builder) {
		// The JSON key is the literal "currentrainID", not the field name, so anything reading
		// this JSON must use that spelling.
		builder.append("{\"ViewTrainProgramRequest\":{")
		// field: String currentTrainID
				.append("\"currentrainID\":").append(Message2.quoteJson(currentTrainId)).append("}}");
	}

	public byte[] encode(boolean uncompressed) throws IOException {
		ByteArrayOutputStream baos = null;

		// Compression applies only when type 125 is in compressedTypes and the caller allows it.
		boolean compressed = !uncompressed && compressedTypes.containsKey(125);
		OutputStream os = null;

		if (compressed) {
			baos = new ByteArrayOutputStream();
			// The top bit marks the body as deflated; the eight-byte header is written to baos
			// before the deflater wraps it.
			ByteBuffer2.writeInt(baos, 125 | 0x80000000);		// messageType
			ByteBuffer2.writeInt(baos, 0);						// length placeholder

			os = new DeflaterOutputStream(baos);
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 125);					// messageType
			ByteBuffer2.writeInt(baos, 0);						// length placeholder
			os = baos;
		}

		// field: String currentTrainID
		ByteBuffer2.writeString(os, this.currentTrainId);

		// field: long msgId
		ByteBuffer2.writeLong(os, msgId);

		// field: long timestamp
		ByteBuffer2.writeLong(os, timestamp);

		// finish flushes the deflater so baos holds the full compressed body.
		if (compressed) {
			((DeflaterOutputStream) os).finish();
			((DeflaterOutputStream) os).close();
		}

		byte[] ret = baos.toByteArray();
		baos.close();

		// The length at offset 4 counts only bytes after the header: the string plus 16.
		ByteBuffer2.writeInt(ret, 4, ret.length - 8);
		return ret;
	}

	@Override
	public int getType() {
		return 125;
	}

	// defaultUncompressed = false

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<ViewTrainProgramResponse> getListener() {
		return listener;
	}

	@Override
	public void submit() {
		// Fails before registration or sending, so no message goes out without a listener.
		if (listener == null)
			throw new RuntimeException("Null listener, should call setListener(Listener<ViewTrainProgramResponse> l) first !");
		// should add the listener first !
		MessageHandler.getInstance().addAckListener(msgId, listener);
		// Sent only after the listener is registered, so a reply carrying this msgId has somewhere
		// to go.
		SocketConnector.getInstance().sendMsg(this);		// send it
	}

	@Override
	public String toString() {
		return "ViewTrainProgramRequest" + "<"
		// fields
				+ "currentrainID:" + currentTrainId + ">";
	}
}
