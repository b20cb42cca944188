/*
 * Builds, sends and decodes the logout request of type 21, whose body holds nothing but the
 * message id and timestamp. Unlike the other requests, the no-arg constructor assigns the message
 * id. A decoded instance therefore gets a generated id that parseBody then overwrites with the one
 * from the frame. The caller must set a listener for the LogoutResponseMessage before submit,
 * which registers it under the id and then sends.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class LogoutMessage extends Message2 {
	protected TimeoutListener<LogoutResponseMessage> listener = null;

	public LogoutMessage() {
		msgId = super.generateId();
	}

	@Override
	public String toJson() {
		StringBuilder sBuilder = new StringBuilder();
		appendJson(sBuilder);
		return sBuilder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 stream, int bodyLength) {
		// With no fields, end is 16 bytes short of the body's end, and any extra bytes before the
		// id and timestamp are skipped.
		int end = stream.position + bodyLength - 16;

		stream.position = end;
		// read field MsgId
		msgId = stream.readLong();
		// read field timestamp
		timestamp = stream.readLong();
	}

	/**
	 * 设置回复监听器
	 * 
	 * @param listener
	 */
	public void setListener(TimeoutListener<LogoutResponseMessage> listener) {
		this.listener = listener;
	};

	/**
	 * Append the json representaion of this object to the given StringBuilder.
	 * 
	 * @param sBuilder
	 */
	public void appendJson(StringBuilder sBuilder) {
		sBuilder.append("{");
		sBuilder.append("\"LogoutMessage\":{");
		sBuilder.append("}");
		sBuilder.append("}");
	}

	public byte[] serialize(boolean disableZip) throws IOException {
		byte[] pkg;
		ByteArrayOutputStream bout;
		OutputStream out;
		DeflaterOutputStream zout = null;
		boolean compressed = !disableZip && compressedTypes.containsKey(21);
		if (compressed) {
			bout = new ByteArrayOutputStream();
			// bitwise or 0x80000000
			ByteBuffer2.writeInt(bout, -2147483627);
			ByteBuffer2.writeInt(bout, 0);
			zout = new DeflaterOutputStream(bout);
			out = zout;
		} else {
			bout = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bout, 21);
			ByteBuffer2.writeInt(bout, 0);
			out = bout;
		}
		// write field MsgId
		ByteBuffer2.writeLong(out, msgId);
		// write field timestamp
		ByteBuffer2.writeLong(out, timestamp);
		if (compressed) {
			// finish flushes the deflater before the bytes are collected.
			zout.finish();
			zout.close();
		}
		pkg = bout.toByteArray();
		bout.close();
		// Uncompressed, the body is just the id and timestamp, the 16 bytes parseBody reserves, so
		// the length slot holds 16.
		ByteBuffer2.writeInt(pkg, 4, pkg.length - 8);
		return pkg;
	}

	@Override
	public int getType() {
		return 21;
	}

	@Override
	public byte[] serialize() throws IOException {
		return serialize(false);
	}

	@Override
	public TimeoutListener<LogoutResponseMessage> getListener() {
		return listener;
	}

	@Override
	public void submit() {
		// Submitting without a listener throws, so every logout request has a handler waiting for
		// its reply.
		if (this.listener == null)
			throw new RuntimeException(
					"Null listener, should call setListener(Listener<LogoutResponseMessage> l) first !");
		// The listener is registered before sending so that an immediate reply still finds it.
		MessageHandler.getInstance().addAckListener(msgId, this.listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return "LogoutMessage<>";
	}

}
