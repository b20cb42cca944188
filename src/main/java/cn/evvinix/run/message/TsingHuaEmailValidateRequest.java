/*
 * Builds and sends a validation request of message type 170 carrying one email string, and parses
 * the same layout back. The body is the email followed by msgId and timestamp. encode puts an
 * 8-byte header of a leading int and a length in front and may deflate the body. submit registers
 * the reply listener before sending.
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

public class TsingHuaEmailValidateRequest extends Message2 {
	protected TimeoutListener<TsingHuaEmailValidateResponse> listener = null;
	protected String email;

	/**
	 * Leaves msgId at its default; parseBody fills it from the message bytes.
	 */
	public TsingHuaEmailValidateRequest() {
		super();
	}

	/**
	 * Generates a new msgId for an outgoing request, which submit later uses as the key for the
	 * reply listener.
	 */
	public TsingHuaEmailValidateRequest(String email) {
		super();
		this.msgId = super.generateId();
		this.email = email;
	}

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 in, int length) throws UnsupportedEncodingException {
		int end = in.position + length;
		// The email is read only when more than the trailing 16 bytes remain; otherwise it stays
		// null.
		if (in.position < end - 16) {
			this.email = in.readString();
		}
		// Moving to end - 16 skips anything past the email, so msgId and timestamp always come
		// from the last 16 bytes.
		in.position = end - 16;

		// -16 for msgId and timestamp
		this.msgId = in.readLong();
		this.timestamp = in.readLong();
	}

	public void setListener(TimeoutListener<TsingHuaEmailValidateResponse> l) {
		this.listener = l;
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{\"TsingHuaEmailValidateRequest\":{");
		sb.append("\"email\":").append(Message2.quoteJson(email));
		sb.append("}}");
	}

	public byte[] encode(boolean forceRaw) throws IOException {
		// Compression applies only when this type code is in compressedTypes and forceRaw is
		// false.
		boolean isCompressed = !forceRaw && compressedTypes.containsKey(170);
		OutputStream out = null;
		ByteArrayOutputStream bout = null;
		DeflaterOutputStream dout = null;

		if (isCompressed) {
			bout = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bout, -2147483478);
			ByteBuffer2.writeInt(bout, 0);

			out = dout = new DeflaterOutputStream(bout);
		} else {
			bout = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bout, 170);
			ByteBuffer2.writeInt(bout, 0);

			out = bout;
		}

		// The field order here must match parseBody: email first, then the two trailing longs.
		ByteBuffer2.writeString(out, this.email);

		ByteBuffer2.writeLong(out, msgId);
		ByteBuffer2.writeLong(out, timestamp);

		if (isCompressed) {
			dout.finish();
			dout.close();
		}

		byte[] result = bout.toByteArray();
		bout.close();
		// Bytes 4 to 7 receive the length of everything after the 8-byte header.
		ByteBuffer2.writeInt(result, 4, result.length - 8); // update length

		return result;
	}

	@Override
	public int getType() {
		return 170;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<TsingHuaEmailValidateResponse> getListener() {
		return this.listener;
	}

	@Override
	public void submit() {
		// Throws before any registration or send if setListener was not called.
		if (this.listener == null)
			throw new RuntimeException("Null listener, should call setListener(Listener<TsingHuaEmailValidateResponse> l) first !");
		
		MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return "TsingHuaEmailValidateRequest<" + "email:" + this.email + ">";
	}
}
