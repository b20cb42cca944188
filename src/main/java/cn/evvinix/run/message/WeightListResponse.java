/*
 * Message type 123 returning an error code, a synchTime and a list of WeightInfoBean records in
 * the shared frame that ends in msgId and timestamp. parseBody reads these fields in that order
 * only while bytes remain, caps the list count by the space left, and hands each record to
 * WeightInfoBean.read. encode writes the count and then each record's length-prefixed block, using
 * a bare zero length for null entries.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * 服务器返回指定时间和体重列表信息
 * 123
 */
public class WeightListResponse extends Message2 {
	
	

	/**
	 * 错误码
	 */
	protected short errCode;

	/**
	 * 同步时间
	 */
	protected long synchTime;

	/**
	 * 体重列表
	 */
	protected List<WeightInfoBean> weightInfo;

	public WeightListResponse() {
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

		if(buffer.position < dataEnd) {
			errCode = buffer.readShort();

		

			if(buffer.position < dataEnd) {
				synchTime = buffer.readLong();

			

				// The list is read only after errCode and synchTime were both present; otherwise
				// weightInfo stays null.
				if(buffer.position < dataEnd) {
					{
						int len = buffer.readInt();
						// 每个元素至少包含 4 字节的长度字段
						int maxLen = Math.max(0, (dataEnd - buffer.position) / 4);
						// Caps a claimed count that cannot fit: with 20 bytes left before dataEnd,
						// at most 5 entries are read even if the count says 1000.
						if (len > maxLen) {
							len = maxLen;
						}
						// A count of zero or less leaves weightInfo null, so an empty list and a
						// missing one look the same after parsing.
						weightInfo = len <= 0 ? null : new ArrayList<WeightInfoBean>(len);
						for (int i = 0; i < len; i++) {
							WeightInfoBean bean = WeightInfoBean.read(buffer);
							weightInfo.add(bean);
						}
					}
				}
			}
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
		json.append("{\"WeightListResponse\":{");

	
		json.append("\"errCode\":");
		json.append(this.errCode);

		json.append(',');
		json.append("\"synchTime\":").append("\"").append(this.synchTime).append("\"");
	
		json.append(',');
		json.append("\"weightInfo\":");
		Message2.appendList(weightInfo, json);
	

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

		
			ByteBuffer2.writeLong(dataOut, this.synchTime);
		
		
			{
				// A null list is written as count 0, which parseBody turns back into null.
				int len = weightInfo != null? weightInfo.size(): 0;
				ByteBuffer2.writeInt(dataOut, len);
				for (int i=0; i<len; i++) {
					if (weightInfo.get(i) == null) {
						// A zero length stands for a null entry; WeightInfoBean.read returns null
						// for it, so the entry round-trips.
						ByteBuffer2.writeInt(dataOut, 0);
					} else {
						weightInfo.get(i).writeTo(dataOut);
					}
				}
			}
		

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
		return 123; 
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}



	

	@Override
	public short getErrCode() {
		return errCode;
	}

	

	public long getSynchTime() {
		return synchTime;
	}

	

	public List<WeightInfoBean> getWeightInfo() {
		return weightInfo;
	}

	
	@Override
	public String toString() {

		return "WeightListResponse<errCode:" + errCode + ", synchTime:" + synchTime + ", weightInfo:" + weightInfo + ">";
	}

}
