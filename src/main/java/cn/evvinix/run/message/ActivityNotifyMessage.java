/*
 * Message type 68 carrying one activity timestamp in the shared frame: an 8-byte header of type
 * and body length, then the body, then msgId and timestamp as trailing longs. parseBody reads the
 * body up to where the trailing longs begin, and encode writes the same order, optionally
 * deflating everything after the header.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * 活动通知消息
 * 68
 */
public class ActivityNotifyMessage extends Message2 {
	
	/**
	 * 1 - 活动时间戳
	 */
	protected long activityTs;

	public ActivityNotifyMessage() {
	}

	public ActivityNotifyMessage(long activityTs) {
		// Only this constructor assigns a fresh msgId; the empty one leaves it for parseBody to
		// fill.
		msgId = super.generateId();
		this.activityTs = activityTs;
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

		// With totalMsgLen 24, dataEnd is 8 bytes ahead, exactly one long; with 16 nothing is read
		// and activityTs stays 0.
		if(buffer.position < dataEnd) {
			activityTs = buffer.readLong();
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
		json.append("{\"ActivityNotifyMessage\":{");

	
		json.append("\"activityTS\":").append("\"").append(this.activityTs).append("\"");
	

		json.append("}}");
	}

	public byte[] encode(boolean isFromRespond) throws IOException {
		ByteArrayOutputStream out = null;
		DeflaterOutputStream out2 = null;

		OutputStream dataOut = null;

		// Compression applies only when the type is a key of compressedTypes and isFromRespond is
		// false; the sign bit on the type is set only on this branch.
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

		
			ByteBuffer2.writeLong(dataOut, this.activityTs);
		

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
		return 68; 
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}



	

	public long getActivityTs() {
		return activityTs;
	}

	

	
	@Override
	public String toString() {

		return "ActivityNotifyMessage<activityTS:" + activityTs + ">";
	}

}
