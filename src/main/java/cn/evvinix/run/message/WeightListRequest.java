/*
 * Message type 122 asking for weight records, carrying one synchTime long. The caller constructs
 * it with synchTime, attaches a listener for WeightListResponse and calls submit. submit registers
 * that listener by msgId and sends the message through the socket connector. encode writes
 * synchTime, msgId and timestamp after the 8-byte header, and parseBody reads them back.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * 同步体重信息
 * 122
 */
public class WeightListRequest extends Message2 {
	
	/**
	 * 同步时间
	 */
	protected long synchTime;

	protected TimeoutListener<WeightListResponse> listener = null;
	
	public WeightListRequest() {
	}

	public WeightListRequest(long synchTime) {
		msgId = super.generateId();
		this.synchTime = synchTime;
	}
	
	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		appendJson(json);
		return json.toString();
	}
	
	@Override
	public void parseBody(ByteBuffer2 buffer, int totalMsgLen) {
		// 消息末尾是 msgId 和 timestamp 两个 long
		int dataEnd = buffer.position + totalMsgLen - 8 - 8;

		// With totalMsgLen 24 the body holds exactly synchTime; with 16 only the trailing longs
		// exist and synchTime stays 0.
		if(buffer.position < dataEnd) {
			synchTime = buffer.readLong();
		}

		buffer.position = dataEnd;

		msgId = buffer.readLong();
		timestamp = buffer.readLong();
	}

	 
	public void setListener(TimeoutListener<WeightListResponse> l) {
		this.listener = l;
	}
	
	/**
	 * json格式字符串
	 * 
	 * @param json
	 *            出参
	 */
	public void appendJson(StringBuilder json) {
		json.append("{\"WeightListRequest\":{");

	
		json.append("\"synchTime\":").append("\"").append(this.synchTime).append("\"");
	

		json.append("}}");
	}

	public byte[] encode(boolean isFromRespond) throws IOException {
		ByteArrayOutputStream out = null;
		DeflaterOutputStream out2 = null;

		OutputStream dataOut = null;

		boolean compressed = !isFromRespond && compressedTypes.containsKey(getType());
		if (compressed) {
			out = new ByteArrayOutputStream();
			// OR-ing Integer.MIN_VALUE sets the sign bit, so type 122 goes out as a negative int
			// on compressed frames.
			ByteBuffer2.writeInt(out, (getType() | Integer.MIN_VALUE));
			ByteBuffer2.writeInt(out, 0);

			// The header was written to out directly, so only the body and trailing longs pass
			// through the deflater.
			dataOut = out2 = new DeflaterOutputStream(out);
		} else {
			dataOut = out = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(out, getType());
			ByteBuffer2.writeInt(out, 0);
		}

		{

		
			ByteBuffer2.writeLong(dataOut, this.synchTime);
		

		}

		ByteBuffer2.writeLong(dataOut, msgId);

		ByteBuffer2.writeLong(dataOut, timestamp);


		if (compressed) {
			out2.finish();
			out2.close();
		}

		byte[] data = out.toByteArray();
		out.close();

		ByteBuffer2.writeInt(data, 4, data.length - 8);

		return data;
	}

	@Override
	public int getType() {
		return 122; 
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<WeightListResponse> getListener() {
		return listener;
	}



	@Override
	public void submit() {

		// submit refuses to send without a listener, so every submitted request has one registered
		// under its msgId.
		if (null == listener) {

			throw new RuntimeException("Null listener, should call setListener(Listener<WeightListResponse> l) first !");
		}

		MessageHandler.getInstance().addAckListener(msgId, listener);
		
		SocketConnector.getInstance().sendMsg(this);
	}

	
	@Override
	public String toString() {

		return "WeightListRequest<synchTime:" + synchTime + ">";
	}

}
