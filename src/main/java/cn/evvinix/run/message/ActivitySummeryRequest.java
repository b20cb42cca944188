package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

/**
 * get summery of the activities of the user
 * 
 */
public class ActivitySummeryRequest extends Message2 {

	/** id of the user */
	protected long userID;

	/**
	 * default constructor
	 */
	public ActivitySummeryRequest() {
		// Used when parsing; msgId is only set once parseBody reads it.
		super();
	}

	/**
	 * constructor of ActivitySummeryRequest
	 * 
	 * @param userID
	 *            id of the user
	 */
	public ActivitySummeryRequest(long userID) {
		super();
		// Each outgoing request gets its own id, and submit keys the response listener on it.
		this.msgId = super.generateId();
		this.userID = userID;
	}

	/** @see JsonConvertible#toJson() */
	@Override
	public String toJson() {
		StringBuilder s = new StringBuilder();
		appendJson(s);
		return s.toString();
	}

	/** @see Message2#parseBody(ByteBuffer2, int) */
	@Override
	public void parseBody(ByteBuffer2 bb, int len) {
		// the last 16 bytes hold msgId and timestamp
		int endPoi = bb.position + len - 16;
		// len counts the body including the trailing 16 bytes. For this message it is 24, so
		// endPoi is 8 bytes past the start and userID fits exactly.
		if (bb.position < endPoi) {
			this.userID = bb.readLong();
		}
		// Jump to endPoi so msgId and timestamp are read from the tail even when the body holds
		// more or fewer fields.
		bb.position = endPoi;
		this.msgId = bb.readLong();
		this.timestamp = bb.readLong();
	}

	protected TimeoutListener<ActivitySummeryResponse> listener = null;

	/** set listener to handle the response of this request */
	public void setListener(TimeoutListener<ActivitySummeryResponse> l) {
		this.listener = l;
	}

	/** append json string of this Message to a StringBuilder */
	public void appendJson(StringBuilder s) {
		s.append("{\"ActivitySummeryRequest\":{").append("\"userID\":").append("\"").append(this.userID)
				.append("\"").append("}}");
	}

	/**
	 * encode this object of ActivitySummeryRequest to byte array
	 * 
	 * @param notCompress
	 *            indicate whether don't compress
	 * @return byte array changed from object
	 */
	public byte[] encode(boolean notCompress) throws IOException {
		// Compression applies only when the caller allows it and type 17 is a key in
		// compressedTypes.
		boolean compress = (!notCompress) && Message2.compressedTypes.containsKey(17);
		ByteArrayOutputStream baos = null;
		DeflaterOutputStream dos = null;
		OutputStream os = null;
		// The 8-byte header (type, then length) goes straight into baos before any deflater wraps
		// it. That keeps the header uncompressed, so the length can be patched at offset 4.
		if (compress) {
			baos = new ByteArrayOutputStream();
			// -2147483648 + 17 = -2147483631, which is type 17 with the top bit flagging a
			// deflated body.
			ByteBuffer2.writeInt(baos, -2147483631); // set first bit
			ByteBuffer2.writeInt(baos, 0); // can't get the actual length in
											// advance when compress, so a empty
											// right value syntax as a
											// placeholder here, will be replaced
											// here.
			dos = new DeflaterOutputStream(baos);
			os = dos;
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 17);
			ByteBuffer2.writeInt(baos, 0); // can't get the actual length in
											// advance, so a empty right value
											// syntax as a placeholder here,
											// will be replaced here.
			os = baos;
		}
		ByteBuffer2.writeLong(os, this.userID);
		ByteBuffer2.writeLong(os, this.msgId);
		ByteBuffer2.writeLong(os, this.timestamp);
		if (compress) {
			// finish must run before toByteArray; otherwise deflated bytes still held by the
			// deflater would be missing from data.
			dos.finish();
			dos.close();
		}
		byte[] data = baos.toByteArray();
		baos.close();
		// The stored length excludes the 8 header bytes and is the deflated size when compressed.
		// Uncompressed example: three longs give 24 body bytes, data.length is 32, and the stored
		// length is 24.
		ByteBuffer2.writeInt(data, 4, data.length - 8);
		return data;
	}

	/** @see Message2#getType() */
	@Override
	public int getType() {
		return 17;
	}

	/** @see Message2#serialize() */
	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	/** @see Message2#getListener() */
	@Override
	public TimeoutListener<ActivitySummeryResponse> getListener() {
		return listener;
	}

	/**
	 * method to submit message to server
	 */
	@Override
	public void submit() {
		// A listener is required. It is registered before sending, so a response that arrives
		// quickly already finds it.
		if (this.listener == null)
			throw new RuntimeException("Null listener,"
					+ " should call setListener(Listener<ActivitySummeryResponse> l) first !");
		MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	/** @see Object#toString() */
	@Override
	public String toString() {
		return "ActivitySummeryRequest<userID:" + this.userID + ">";
	}
}
