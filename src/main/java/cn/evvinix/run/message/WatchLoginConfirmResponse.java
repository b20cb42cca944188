/*
 * Message type 169 with an error code and an optional text, read from and written to the shared
 * frame that ends in msgId and timestamp. parseBody reads the code and then the text only while
 * bytes remain before the trailing longs, so a body holding just the code leaves msg null.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

/**
 * 服务器确认登录的响应
 * 169
 */
public class WatchLoginConfirmResponse extends Message2 {
	
	

	/**
	 * 错误码
	 */
	protected short errCode;

	/**
	 * 错误描述, 可选
	 */
	protected String msg;

	public WatchLoginConfirmResponse() {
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

		// Fields nest: msg is tried only after errCode was read, and an empty body leaves errCode
		// 0 and msg null.
		if(buffer.position < dataEnd) {
			errCode = buffer.readShort();

		

			if(buffer.position < dataEnd) {
				msg = buffer.readString();
			}
		}

		// Moving to dataEnd skips any bytes beyond the known fields, so msgId and timestamp are
		// read from their fixed place at the frame end.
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
		json.append("{\"WatchLoginConfirmResponse\":{");

	
		json.append("\"errCode\":");
		json.append(this.errCode);

		json.append(',');
		json.append("\"msg\":").append(quoteJson(msg));
	

		json.append("}}");
	}

	public byte[] encode(boolean isFromRespond) throws IOException {
		ByteArrayOutputStream out = null;
		DeflaterOutputStream out2 = null;

		OutputStream dataOut = null;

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

		
			ByteBuffer2.writeShort(dataOut, this.errCode);

		
			ByteBuffer2.writeString(dataOut, this.msg);
		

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
		return 169; 
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}



	

	/**
	 * Declared in a supertype, so callers holding only the base type can read the code.
	 */
	@Override
	public short getErrCode() {
		return errCode;
	}

	

	public String getMsg() {
		return msg;
	}

	
	@Override
	public String toString() {

		return "WatchLoginConfirmResponse<errCode:" + errCode + ", msg:" + msg + ">";
	}

}
