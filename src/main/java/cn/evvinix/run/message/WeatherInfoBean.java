/*
 * Holds a temperature and a weather code as a length-prefixed binary block, with JSON and
 * debug-string forms. read and writeTo agree on the order temperature then weather. A zero length
 * reads back as null, and a shorter block leaves the missing field 0.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * 指定天气信息
 */
public class WeatherInfoBean implements JsonConvertible {
	
	/**
	 * 温度
	 */
	public float temperature;
	
	/**
	 * 天气
	 */
	public byte weather;

	public WeatherInfoBean(float temperature, byte weather) {
		this.temperature = temperature;
		this.weather = weather;
	}

	public static WeatherInfoBean read(ByteBuffer2 buffer) {
		int dataLen = buffer.readInt();
		WeatherInfoBean bean = null;
		if(0==dataLen) bean = null;
		else {
			int dataEnd = buffer.position + dataLen;

			float temperature_ = 0f;
			if(buffer.position < dataEnd) {
				temperature_ = buffer.readFloat();
			}

			byte weather_ = 0;
			if(buffer.position < dataEnd) {
				weather_ = buffer.readByte();
			}

			// Skipping to dataEnd drops any extra bytes in the block, keeping the buffer aligned
			// for whatever follows.
			buffer.position = dataEnd;

			bean = new WeatherInfoBean(temperature_, weather_);
		}
		return bean;
	}

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		appendJson(json);
		return json.toString();
	}
	
	public void writeTo(OutputStream dataOut) throws IOException {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		ByteBuffer2.writeFloat(bao, this.temperature);
		ByteBuffer2.writeByte(bao, this.weather);


		// The prefix counts only the buffered fields, so read can jump to the end of this block.
		int dataLen = bao.size();
		ByteBuffer2.writeInt(dataOut, dataLen);
		if (dataLen > 0) dataOut.write(bao.toByteArray());
	}

	public void appendJson(StringBuilder json) {
		DecimalFormat df = new DecimalFormat("#.#################");

		json.append("{");

		json.append("\"temperature\":").append(df.format(this.temperature));
		// The byte is appended as a signed decimal, from -128 to 127.
		json.append(",\"weather\":").append(this.weather);
		json.append("}");
	}

	@Override
	public String toString() {

		return "WeatherInfoBean{"
		+"temperature|" + temperature 
		+";weather|" + weather
		+"}";
	}

}
