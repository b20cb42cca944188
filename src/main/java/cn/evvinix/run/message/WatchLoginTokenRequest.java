/*
 * Message type 166 that sends a previously issued token to log in again and expects a
 * WatchLoginTokenResponse. Callers build it with the oldToken constructor, call setListener, then
 * submit. submit throws if no listener is set; otherwise it records the listener under msgId and
 * passes the message to the socket connector. encode and parseBody share one byte order: oldToken,
 * then msgId and timestamp as trailing longs.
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

/**
 * 精灵登录，token 二次登录使用
 * 166
 */
public class WatchLoginTokenRequest extends Message2 {
	
	/**
	 * 上一次有效token
	 */
	protected String  oldToken;

	protected TimeoutListener<WatchLoginTokenResponse> listener = null;
	
	public WatchLoginTokenRequest() {
	}

	public WatchLoginTokenRequest(String oldToken) {
		// msgId comes from generateId here; instances from the empty constructor get theirs only
		// from parseBody.
		super.msgId = super.generateId();
		this.oldToken = oldToken;
	}

	public void setListener(TimeoutListener<WatchLoginTokenResponse> l) {
		this.listener = l;
	}

	

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		appendJson(json);
		return json.toString();
	}
	
	@Override
	public void parseBody(ByteBuffer2 buffer, int totalMsgLen) throws UnsupportedEncodingException {
		// 消息末尾是 msgId 和 timestamp 两个 long
		int dataEnd = buffer.position + totalMsgLen - 8 - 8;

		// If the frame holds only the two trailing longs, dataEnd equals the current position and
		// oldToken stays null.
		if(buffer.position < dataEnd) {
			oldToken = buffer.readString();
		}

		buffer.position = dataEnd;

		msgId = buffer.readLong();
		timestamp = buffer.readLong();
	}

	

	/**
	 * json格式字符串
	 * 
	 * @param json
	 *            出参
	 */
	public void appendJson(StringBuilder json) {
		json.append("{\"WatchLoginTokenRequest\":{");

	
		json.append("\"oldToken\":").append(quoteJson(oldToken));
	

		json.append("}}");
	}

	public byte[] encode(boolean isFromRespond) throws IOException {
		ByteArrayOutputStream out = null;
		DeflaterOutputStream out2 = null;

		OutputStream dataOut = null;

		// Passing true keeps the body uncompressed whatever compressedTypes holds; serialize
		// passes false.
		boolean compressed = !isFromRespond && compressedTypes.containsKey(getType());
		if (compressed) {
			out = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(out, (getType() | Integer.MIN_VALUE));
			ByteBuffer2.writeInt(out, 0);

			dataOut = out2 = new DeflaterOutputStream(out);
		} else {
			dataOut = out = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(out, getType());
			ByteBuffer2.writeInt(out, 0);
		}

		{

		
			ByteBuffer2.writeString(dataOut, this.oldToken);
		

		}

		ByteBuffer2.writeLong(dataOut, msgId);

		ByteBuffer2.writeLong(dataOut, timestamp);


		if (compressed) {
			out2.finish();
			out2.close();
		}

		byte[] data = out.toByteArray();
		out.close();

		// Overwrites the zero at offset 4 with the size of everything after the header, so for a
		// compressed frame this is the deflated size, not the raw body size.
		ByteBuffer2.writeInt(data, 4, data.length - 8);

		return data;
	}

	@Override
	public int getType() {
		return 166; 
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<WatchLoginTokenResponse> getListener() {
		return listener;
	}



	@Override
	public void submit() {

		if (null == listener) {

			throw new RuntimeException("Null listener, should call setListener(Listener<WatchLoginTokenResponse> l) first !");
		}

		MessageHandler.getInstance().addAckListener(msgId, listener);
		
		SocketConnector.getInstance().sendMsg(this);
	}

	
	@Override
	public String toString() {

		return "WatchLoginTokenRequest<oldToken:" + oldToken + ">";
	}

}
