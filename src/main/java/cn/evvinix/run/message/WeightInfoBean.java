/*
 * Holds a measurement time and a weight as a length-prefixed binary block, plus JSON and debug
 * text. read decodes one block, and readList reads an int count followed by that many blocks.
 * writeTo writes timestamp then weight behind the length that read uses to find the block end.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 体重信息
 */
public class WeightInfoBean implements JsonConvertible {
	
	/**
	 * 体重测量时间
	 */
	public long timestamp;
	
	/**
	 * 体重
	 */
	public float weight;

	public WeightInfoBean(long timestamp, float weight) {
		this.timestamp = timestamp;
		this.weight = weight;
	}

	public static WeightInfoBean read(ByteBuffer2 buffer) {
		int dataLen = buffer.readInt();
		WeightInfoBean bean = null;
		// A zero length returns null, matching the 0 that WeightListResponse.encode writes for a
		// null entry.
		if(0==dataLen) bean = null;
		else {
			int dataEnd = buffer.position + dataLen;

			long timestamp_ = 0l;
			if(buffer.position < dataEnd) {
				timestamp_ = buffer.readLong();
			}

			float weight_ = 0f;
			if(buffer.position < dataEnd) {
				weight_ = buffer.readFloat();
			}

			buffer.position = dataEnd;

			bean = new WeightInfoBean(timestamp_, weight_);
		}
		return bean;
	}

	/**
	 * The count is used as is: a negative count gives an empty list, and null entries from
	 * zero-length blocks are kept in place.
	 */
	public static List<WeightInfoBean> readList(ByteBuffer2 buffer) {
		List<WeightInfoBean> beans = null;
		int len = buffer.readInt();
		
		beans = new ArrayList<WeightInfoBean>();	
		
		for (int i = 0; i<len; i++) {
			WeightInfoBean bean = WeightInfoBean.read(buffer);
			beans.add(bean);
		} 
		return beans;
	}

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		appendJson(json);
		return json.toString();
	}
	
	public void writeTo(OutputStream dataOut) throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		ByteBuffer2.writeLong(bao, this.timestamp);
		ByteBuffer2.writeFloat(bao, this.weight);


		int dataLen = bao.size();
		ByteBuffer2.writeInt(dataOut, dataLen);
		if (dataLen > 0) dataOut.write(bao.toByteArray());
	}

	public void appendJson(StringBuilder json) {
		DecimalFormat df = new DecimalFormat("#.#################");

		json.append("{");

		// The long timestamp is emitted as a JSON string, not a number.
		json.append("\"timestamp\":").append("\"").append(this.timestamp).append("\"");
		json.append(",\"weight\":").append(df.format(this.weight));
		json.append("}");
	}

	@Override
	public String toString() {

		return "WeightInfoBean{"
		+"timestamp|" + timestamp 
		+";weight|" + weight
		+"}";
	}

}
