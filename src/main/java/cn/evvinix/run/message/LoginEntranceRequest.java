/*
 * Builds, sends and decodes the request of type 111, which carries a latitude and a longitude. A
 * caller uses the two-argument constructor, which assigns a fresh message id, then sets a listener
 * and calls submit. submit registers that listener under the id and then hands the message to the
 * socket connector. The frame has two header ints, then the two floats, then the id and timestamp,
 * and the length slot is filled after the body is written.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class LoginEntranceRequest extends Message2 {
	protected float latitude;// 纬度
	protected float longitude;// 经度
	protected TimeoutListener<LoginEntranceResponse> listener = null;

	/**
	 * Leaves msgId unset; parseBody fills it from the frame.
	 */
	public LoginEntranceRequest() {
	}

	public LoginEntranceRequest(float latitude, float longitude) {
		msgId = super.generateId();
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toJson() {
		StringBuilder sBuilder = new StringBuilder();
		appendJson(sBuilder);
		return sBuilder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 stream, int bodyLength) {
		// Sixteen bytes at the end of the body are reserved for the id and timestamp. A body that
		// holds only the latitude leaves longitude at 0.
		int end = stream.position + bodyLength - 16;
		if (stream.position < end) {
			// latitude
			latitude = stream.readFloat();
			if (stream.position < end) {
				// longitude
				longitude = stream.readFloat();
			}
		}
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
	public void setListener(TimeoutListener<LoginEntranceResponse> listener) {
		this.listener = listener;
	};

	/**
	 * Append the json representaion of this object to the given StringBuilder.
	 * 
	 * @param sBuilder
	 */
	public void appendJson(StringBuilder sBuilder) {
		sBuilder.append("{");
		sBuilder.append("\"LoginEntranceRequest\":{");
		// Formats as a plain decimal with up to 17 fraction digits and no exponent. For example,
		// 30f is written as 30 rather than 30.0, and small values do not switch to E notation as
		// Float.toString would.
		DecimalFormat decf = new DecimalFormat("#.#################");
		// "latitude":{"name":"latitude","typeName":"float"} //纬度
		sBuilder.append("\"latitude\":").append(decf.format(latitude));
		// ,"longitude":{"name":"longitude","typeName":"float"} //经度
		sBuilder.append(",\"longitude\":").append(decf.format(longitude));
		sBuilder.append("}");
		sBuilder.append("}");
	}

	public byte[] serialize(boolean disableZip) throws IOException {
		byte[] pkg;
		ByteArrayOutputStream bout;
		OutputStream out;
		DeflaterOutputStream zout = null;
		boolean compressed = !disableZip && compressedTypes.containsKey(111);
		if (compressed) {
			bout = new ByteArrayOutputStream();
			// bitwise or 0x80000000
			ByteBuffer2.writeInt(bout, -2147483537);
			ByteBuffer2.writeInt(bout, 0);
			zout = new DeflaterOutputStream(bout);
			out = zout;
		} else {
			bout = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bout, 111);
			ByteBuffer2.writeInt(bout, 0);
			out = bout;
		}
		// write field latitude
		ByteBuffer2.writeFloat(out, latitude);
		// write field longitude
		ByteBuffer2.writeFloat(out, longitude);
		// write field MsgId
		ByteBuffer2.writeLong(out, msgId);
		// write field timestamp
		ByteBuffer2.writeLong(out, timestamp);
		if (compressed) {
			zout.finish();
			// finish must come before toByteArray so the deflater has flushed everything into
			// bout.
			zout.close();
		}
		pkg = bout.toByteArray();
		bout.close();
		// Fills the length slot with the total size minus the eight header bytes.
		ByteBuffer2.writeInt(pkg, 4, pkg.length - 8);
		return pkg;
	}

	@Override
	public int getType() {
		return 111;
	}

	@Override
	public byte[] serialize() throws IOException {
		return serialize(false);
	}

	@Override
	public TimeoutListener<LoginEntranceResponse> getListener() {
		return listener;
	}

	@Override
	public void submit() {
		// Sending without a listener is refused, so every submitted request has a handler
		// registered for its reply.
		if (listener == null)
			throw new RuntimeException(
					"Null listener, should call setListener(Listener<LoginEntranceResponse> l) first !");
		// Registering before sending means a reply that arrives immediately still finds its
		// listener.
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return new StringBuilder().append("LoginEntranceRequest<latitude:")
				.append(latitude).append(", longitude:").append(longitude)
				.append(">").toString();
	}
}
