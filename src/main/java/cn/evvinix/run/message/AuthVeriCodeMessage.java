/*
 * Requests that a verification code be sent. It carries the receiving terminal string, a channel
 * type, an auth type and an optional GeneralLoginInfo, and it expects an AuthVeriCodeResponse. The
 * four-argument constructor generates msgId. After setListener, submit registers the listener
 * under that id with MessageHandler and hands the message to SocketConnector. encode and parseBody
 * share one field order, followed by msgId and timestamp.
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

/**
 * 
 * 验证码发送消息
 * 
 */

public class AuthVeriCodeMessage extends Message2 {

	protected TimeoutListener<AuthVeriCodeResponse> listener = null;

	protected String receiveTerminal;

	protected int channelType;

	protected int authType;

	protected GeneralLoginInfo generalInfo;

	/**
	 * Leaves msgId unset; parseBody fills it from the wire.
	 */
	public AuthVeriCodeMessage() {
	}

	public AuthVeriCodeMessage(String receiveTerminal, int channelType,
			int authType, GeneralLoginInfo generalInfo) {
		this.msgId = super.generateId();
		this.receiveTerminal = receiveTerminal;
		this.channelType = channelType;
		this.authType = authType;
		this.generalInfo = generalInfo;
	}

	

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 buffer, int bodyLen) throws UnsupportedEncodingException{

		int limit = buffer.position + bodyLen - 16;
		if (buffer.position < limit)
			receiveTerminal = buffer.readString();
		if (buffer.position < limit)
			channelType = buffer.readInt();
		if (buffer.position < limit)
			authType = buffer.readInt();
		// The login info is read last and only if bytes remain, so a body without it leaves
		// generalInfo null.
		if (buffer.position < limit)
			generalInfo = GeneralLoginInfo.read(buffer);
		buffer.position = limit;

		msgId = buffer.readLong();
		this.timestamp = buffer.readLong();
	}

	public void setListener(TimeoutListener<AuthVeriCodeResponse> listener) {
		this.listener = listener;
	}

	

	/**
	 * A null generalInfo becomes an empty JSON object. The authType value appears under the key
	 * AuthType.
	 */
	public void appendJson(StringBuilder sb) {
		sb.append("{\"AuthVeriCodeMessage\":{")
				.append("\"receiveTerminal\":")
				.append(Message2.quoteJson((receiveTerminal))).append(",\"channelType\":")
				.append(channelType).append(",\"AuthType\":").append(authType)
				.append(",\"generalInfo\":");
		if (generalInfo == null)
			sb.append("{}");
		else
			generalInfo.appendJson(sb);
		sb.append("}}");
	}

	public byte[] encode(boolean compress) throws IOException {
		ByteArrayOutputStream baos = null;
		OutputStream out = null;

		boolean zip = !compress && compressedTypes.containsKey(TYPE);
		DeflaterOutputStream dout = null;
		if (zip) {
			baos = new ByteArrayOutputStream();
			// 0x800000a3 is TYPE 163 with the top bit set, and it is used when the body goes
			// through the Deflater.
			ByteBuffer2.writeInt(baos, 0x800000a3);
			ByteBuffer2.writeInt(baos, 0); // reserve, actually body length
			dout = new DeflaterOutputStream(baos);
			out = dout;
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, TYPE);
			ByteBuffer2.writeInt(baos, 0); // reserve, actually body length
			out = baos;
		}

		ByteBuffer2.writeString(out, receiveTerminal);
		ByteBuffer2.writeInt(out, channelType);
		ByteBuffer2.writeInt(out, authType);
		// A missing generalInfo is written as a bare int 0 in its place.
		if (generalInfo == null)
			ByteBuffer2.writeInt(out, 0);
		else
			generalInfo.writeTo(out);

		// msgId
		ByteBuffer2.writeLong(out, msgId);
		// timestamp
		ByteBuffer2.writeLong(out, timestamp);

		if (zip) {
			dout.finish();
			dout.close();
		}

		byte[] msgBuf = baos.toByteArray();
		baos.close();
		// The length covers everything after the eight-byte header: the string, 4+4 for the two
		// ints, the login info, and 16 for msgId and timestamp.
		ByteBuffer2.writeInt(msgBuf, 4, msgBuf.length - 8);
		return msgBuf;
	}

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<AuthVeriCodeResponse> getListener() {
		return listener;
	}

	@Override
	public void submit() {
		// A null listener throws before anything is registered or sent. Otherwise registration
		// precedes sendMsg, so the listener is in place when the message goes out.
		if (listener == null)
			throw new RuntimeException(
					"Null listener, should call setListener(Listener<AuthVeriCodeResponseMessage> l) first !");

		MessageHandler.getInstance().addAckListener(this.msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return "AuthVeriCodeMessage<receiveTerminal:" + receiveTerminal
				+ ", channelType:" + channelType + ", AuthType:" + authType
				+ ", generalInfo:" + generalInfo + ">";
	}

	public static final int TYPE = 163;
}
