/*
 * Builds and sends a request of message type 143 carrying one long user entry id, and parses the
 * same layout back. The body is the id followed by msgId and timestamp. encode prefixes an 8-byte
 * header of a leading int and a length and may deflate the body. submit registers the reply
 * listener under msgId before handing the message to the socket connector.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class UnBindIdentityRequest extends Message2 {
	protected TimeoutListener<UnBindIdentityResponse> listener = null;
	protected long userEntryId;

	/**
	 * Used for decoding, so msgId is left unset until parseBody reads it.
	 */
	public UnBindIdentityRequest() {
		super();
	}

	/**
	 * Generates the msgId that submit uses as the key for the reply listener.
	 */
	public UnBindIdentityRequest(long userEntryId) {
		super();
		this.msgId = super.generateId();
		this.userEntryId = userEntryId;
	}

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 in, int length) {
		int end = in.position + length;
		// The id is read only if more than 16 bytes remain, so a 16-byte body leaves it at 0.
		if (in.position < end - 16) {
			this.userEntryId = in.readLong();
		}
		// Skips any extra body bytes so the trailing msgId and timestamp are read from the last 16
		// bytes.
		in.position = end - 16;

		// -16 for msgId and timestamp
		this.msgId = in.readLong();
		this.timestamp = in.readLong();
	}

	public void setListener(TimeoutListener<UnBindIdentityResponse> l) {
		this.listener = l;
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{\"UnBindIdentityRequest\":{");
		// The long id is written as a quoted string in the JSON.
		sb.append("\"userEntryId\":").append("\"").append(userEntryId).append("\"");
		sb.append("}}");
	}

	public byte[] encode(boolean forceRaw) throws IOException {
		boolean isCompressed = !forceRaw && compressedTypes.containsKey(143);
		OutputStream out = null;
		ByteArrayOutputStream bout = null;
		DeflaterOutputStream dout = null;

		if (isCompressed) {
			bout = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bout, -2147483505);
			ByteBuffer2.writeInt(bout, 0);

			out = dout = new DeflaterOutputStream(bout);
		} else {
			bout = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bout, 143);
			ByteBuffer2.writeInt(bout, 0);

			out = bout;
		}

		// Adds 8 bytes, so the raw length patched in later is 24: the id plus msgId and timestamp.
		ByteBuffer2.writeLong(out, this.userEntryId);

		ByteBuffer2.writeLong(out, msgId);
		ByteBuffer2.writeLong(out, timestamp);

		if (isCompressed) {
			dout.finish();
			dout.close();
		}

		byte[] result = bout.toByteArray();
		bout.close();
		// The length excludes the 8 header bytes.
		ByteBuffer2.writeInt(result, 4, result.length - 8); // update length

		return result;
	}

	@Override
	public int getType() {
		return 143;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<UnBindIdentityResponse> getListener() {
		return this.listener;
	}

	@Override
	public void submit() {
		// Throws before any registration or send if no listener was set.
		if (this.listener == null)
			throw new RuntimeException("Null listener, should call setListener(Listener<UnBindIdentityResponse> l) first !");
		
		MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return "UnBindIdentityRequest<" + "userEntryId:" + this.userEntryId + ">";
	}
}
