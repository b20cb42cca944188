/*
 * Request that looks up a user by a numeric user ID and an encrypted user ID string, framed with
 * type 38. encode writes the 8-byte header, then userID, the string, msgId and timestamp,
 * optionally deflated. It then patches the body length into the header. parseBody reads the fields
 * back and always takes the last 16 bytes as the trailer. submit requires setListener first, files
 * the QueryUserResponse listener under msgId with MessageHandler and then sends through
 * SocketConnector.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class QueryUserRequest extends Message2
{
	/**
	 * No-arg form used before parseBody fills the fields.
	 */
	public QueryUserRequest() {
	}

	/**
	 * Draws a fresh msgId used as the key for the ack listener.
	 */
	public QueryUserRequest(long userID, String encryptedUserID) {
		super();
		super.msgId = super.generateId();
		this.userID = userID;
		this.encryptedUserID = encryptedUserID;
	}

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		appendJson(json);
		return json.toString();
	}

	@Override
	public void parseBody(final ByteBuffer2 stream, int len)
		throws UnsupportedEncodingException {
		// The last 16 bytes hold msgId and timestamp
		int nextPos = stream.position + len - 16;
		// A body with only the trailer leaves both fields unchanged; one with just userID leaves
		// encryptedUserID unchanged.
		if (stream.position < nextPos) {
			this.userID = stream.readLong();
			if (stream.position < nextPos) {
				this.encryptedUserID = stream.readString();
			}
		}
		// Jumping to nextPos skips any bytes after the known fields before the trailer is read.
		stream.position = nextPos;
		this.msgId = stream.readLong();
		this.timestamp = stream.readLong();
	}

	public void setListener(TimeoutListener<QueryUserResponse> l) {
		this.listener = l;
	}

	public void appendJson(StringBuilder json) {
		json.append("{\"QueryUserRequest\":{");
		json.append("\"userID\":").append("\"").append(this.userID).append("\"");
		json.append(",\"encryptedUserID\":").append(Message2.quoteJson(this.encryptedUserID));
		json.append("}}");
	}

	/**
	 * The body length is patched after writing, as the array size minus the 8 header bytes. The
	 * compressed type is Integer.MIN_VALUE + 38, that is 38 with the sign bit set.
	 */
	public byte[] encode(boolean forceNoCompress) throws IOException {
		boolean compress =
			(forceNoCompress == false && Message2.compressedTypes
				.containsKey(38));
		byte[] b = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		OutputStream out = null;
		DeflaterOutputStream z = null;
		if (compress) {
			byteArrayOutputStream = new ByteArrayOutputStream();
			// Type with the high bit set marks a compressed body
			ByteBuffer2.writeInt(byteArrayOutputStream, -2147483610);
			ByteBuffer2.writeInt(byteArrayOutputStream, 0);
			z = new DeflaterOutputStream(byteArrayOutputStream);
			out = z;
		}
		else {
			byteArrayOutputStream = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(byteArrayOutputStream, 38);
			ByteBuffer2.writeInt(byteArrayOutputStream, 0);
			out = byteArrayOutputStream;
		}
		// The order here must match parseBody: userID, then encryptedUserID, then the 16-byte
		// trailer.
		ByteBuffer2.writeLong(out, this.userID);
		ByteBuffer2.writeString(out, this.encryptedUserID);
		ByteBuffer2.writeLong(out, super.msgId);
		ByteBuffer2.writeLong(out, super.timestamp);
		if (compress) {
			// finish runs before toByteArray so all deflated bytes are in the array.
			z.finish();
			z.close();
		}
		b = byteArrayOutputStream.toByteArray();
		byteArrayOutputStream.close();
		// Fill in the body length after the 8-byte header
		ByteBuffer2.writeInt(b, 4, b.length - 8);
		return b;
	}

	@Override
	public int getType() {
		return 38;
	}

	@Override
	public byte[] serialize() throws IOException {
		return this.encode(false);
	}

	@Override
	public TimeoutListener<QueryUserResponse> getListener() {
		return listener;
	}

	@Override
	public void submit() {
		if (listener == null) {
			throw new RuntimeException(
				"Null listener, should call setListener(Listener<QueryUserResponse> l) first !");
		}
		// Registering before sending puts the listener in place before the message leaves.
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return ("QueryUserRequest<" + "userID:" + this.userID + ", " + "encryptedUserID:"
			+ this.encryptedUserID + ">");
	}

	protected TimeoutListener<QueryUserResponse> listener = null; // 不作为消息字段，直接作为发送数据的回调
	protected long userID;
	protected String encryptedUserID;
}
