/*
 * Builds a request carrying a version string and a bundle identifier, encodes it for the socket
 * and routes the reply to a timeout listener. submit registers the listener with MessageHandler
 * under msgId and only then hands the message to SocketConnector, so a listener must be set before
 * submit is called. parseBody and encode use the same field order, and toJson renders both strings
 * through quoteJson.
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

public class VersionCheckRequest extends Message2 {

	protected String version;

	protected String bundleIdentifier;

	/**
	 * Receives the VersionCheckResponse matched by msgId; it stays null until set, and submit
	 * refuses to run while it is null.
	 */
	protected TimeoutListener<VersionCheckResponse> listener = null;

	public VersionCheckRequest() {
		super();
	}

	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		writeJson(builder);
		return builder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 bb, int length) throws UnsupportedEncodingException {

		// end excludes the trailing 16 bytes, so the two strings are read only from the bytes
		// before them.
		int end = bb.position + length - 16;// 16 = trailing msgId + timestamp

		// field: String version
		if (bb.position < end) {
			this.version = bb.readString();

			// field: String bundleIdentifier
			if (bb.position < end) {
				this.bundleIdentifier = bb.readString();
			}
		}
		
		// Realigns to end whatever the string reads consumed, so the two longs are always the last
		// 16 bytes.
		bb.position = end;	// force the position

		// field: long msgId
		this.msgId = bb.readLong();

		// field: long timestamp
		this.timestamp = bb.readLong();
	}

	public void writeJson(StringBuilder builder) {
		builder.append("{\"VersionCheckRequest\":{")
		// field: String version
				.append("\"version\":").append(Message2.quoteJson(version))
				// field: String bundleIdentifier
				.append(",\"bundleIdentifier\":").append(Message2.quoteJson(bundleIdentifier)).append("}}");
	}

	public byte[] encode(boolean uncompressed) throws IOException {
		ByteArrayOutputStream baos = null;

		// Compression applies only when type 77 is in compressedTypes and the caller allows it.
		boolean compressed = !uncompressed && compressedTypes.containsKey(77);
		OutputStream os = null;

		if (compressed) {
			baos = new ByteArrayOutputStream();
			// The top bit flags a deflated body; the header itself is written uncompressed before
			// the deflater wraps baos.
			ByteBuffer2.writeInt(baos, 77 | 0x80000000);		// messageType
			ByteBuffer2.writeInt(baos, 0);						// length placeholder

			os = new DeflaterOutputStream(baos);
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 77);						// messageType
			ByteBuffer2.writeInt(baos, 0);						// length placeholder
			os = baos;
		}

		// field: String version
		ByteBuffer2.writeString(os, this.version);

		// field: String bundleIdentifier
		ByteBuffer2.writeString(os, this.bundleIdentifier);

		// field: long msgId
		ByteBuffer2.writeLong(os, msgId);

		// field: long timestamp
		ByteBuffer2.writeLong(os, timestamp);

		// finish flushes the deflater; without it the last compressed bytes would be missing from
		// baos.
		if (compressed) {
			((DeflaterOutputStream) os).finish();
			((DeflaterOutputStream) os).close();
		}

		byte[] ret = baos.toByteArray();
		baos.close();

		// Stores the number of bytes after the eight-byte header, so the length covers the strings
		// plus 16.
		ByteBuffer2.writeInt(ret, 4, ret.length - 8);
		return ret;
	}

	@Override
	public int getType() {
		return 77;
	}

	// defaultUncompressed = false

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<VersionCheckResponse> getListener() {
		return listener;
	}

	@Override
	public void submit() {
		// Throws before anything is registered or sent, so a missing listener never leaves a
		// message in flight.
		if (listener == null)
			throw new RuntimeException("Null listener, should call setListener(Listener<VersionCheckResponse> l) first !");
		// should add the listener first !
		MessageHandler.getInstance().addAckListener(msgId, listener);
		// Sending comes after registration, so a reply carrying this msgId already has a listener
		// to reach.
		SocketConnector.getInstance().sendMsg(this);		// send it
	}

	@Override
	public String toString() {
		return "VersionCheckRequest" + "<"
		// fields
				+ "version:" + version + ", " + "bundleIdentifier:" + bundleIdentifier + ">";
	}
}
