/*
 * Holds one advertisement record and converts it between the binary stream, JSON and text. On the
 * wire, each record is framed by an int byte length. parse reads that length and then the fields
 * in a fixed order. writeTo builds the fields in a scratch buffer so it can write the length
 * first. parseList reads an int count followed by that many framed records, and a length of 0
 * parses to null.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class AdvertisingInfoBean implements JsonConvertible {

	public long advertisingId;
	public int stayTime;
	public int frequency;
	public int state;
	public int open;
	public long updateTime;
	public long onlineTime;
	public long offlineTime;
	public String pictureUrl;
	public String jumpUrl;
		

	public AdvertisingInfoBean(
		long advertisingId, int stayTime, int frequency, int state, int open, long updateTime, long onlineTime, long offlineTime, String pictureUrl, String jumpUrl){
		this.advertisingId = advertisingId;
		this.stayTime = stayTime;
		this.frequency = frequency;
		this.state = state;
		this.open = open;
		this.updateTime = updateTime;
		this.onlineTime = onlineTime;
		this.offlineTime = offlineTime;
		this.pictureUrl = pictureUrl;
		this.jumpUrl = jumpUrl;
	}

	
	public static AdvertisingInfoBean parse(ByteBuffer2 buffer) throws UnsupportedEncodingException{
		AdvertisingInfoBean item = null;
		
		// A zero length means no record: parse returns null and consumes nothing after the prefix.
		int len = buffer.readInt();
		if(len == 0){
			item = null;
		}else{
			int limit = buffer.position + len;
			
			long advertisingId = 0; 
			int stayTime = 0;
			int frequency = 0;
			int state = 0;
			int open = 0;
			long updateTime = 0;
			long onlineTime = 0;
			long offlineTime = 0;
			String pictureUrl = null;
			String jumpUrl = null;
			
			// Fields are read in order only while position is before limit, so a record with fewer
			// bytes leaves its later fields at 0 or null.
			if (buffer.position < limit)
				advertisingId = buffer.readLong();
			if (buffer.position < limit)
				stayTime = buffer.readInt();
			if (buffer.position < limit)
				frequency = buffer.readInt();
			if (buffer.position < limit)
				state = buffer.readInt();
			if (buffer.position < limit)
				open = buffer.readInt();
			if (buffer.position < limit)
				updateTime = buffer.readLong();
			if (buffer.position < limit)
				onlineTime = buffer.readLong();
			if (buffer.position < limit)
				offlineTime = buffer.readLong();
			if (buffer.position < limit)
				pictureUrl = buffer.readString();
			if (buffer.position < limit)
				jumpUrl = buffer.readString();
			item = new AdvertisingInfoBean(
				advertisingId, stayTime, frequency, state, open, updateTime, onlineTime, offlineTime, pictureUrl, jumpUrl);
			
			// Moving to limit skips any bytes beyond the fields read. This keeps the next record
			// in parseList aligned even when a record carries more bytes than are read here.
			buffer.position = limit;
		}
		
		return item;
	}
	
	public static List<AdvertisingInfoBean> parseList(ByteBuffer2 buffer) throws UnsupportedEncodingException{
		int len = buffer.readInt();
		List<AdvertisingInfoBean> list = new ArrayList<AdvertisingInfoBean>();
		// Each element consumes its own length prefix, and a zero-length element is added as a
		// null entry. The list therefore has exactly len entries, or none if len is not positive.
		for(int i = 0; i < len; i++){
			list.add(AdvertisingInfoBean.parse(buffer));
		}
		return list;
	}
	
	@Override
	public String toJson(){
		StringBuilder sb = new StringBuilder();
		this.appendJson(sb);
		return sb.toString();
	}
	
	public void writeTo(OutputStream out) throws IOException{
		// The fields go into a scratch buffer first because the length prefix must come before
		// them. The fixed part is 8+4*4+8*3 = 48 bytes, and the two strings follow it.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ByteBuffer2.writeLong(baos, advertisingId);
			ByteBuffer2.writeInt(baos, stayTime);
			ByteBuffer2.writeInt(baos, frequency);
			ByteBuffer2.writeInt(baos, state);
			ByteBuffer2.writeInt(baos, open);
			ByteBuffer2.writeLong(baos, updateTime);
			ByteBuffer2.writeLong(baos, onlineTime);
			ByteBuffer2.writeLong(baos, offlineTime);
			ByteBuffer2.writeString(baos, pictureUrl);
			ByteBuffer2.writeString(baos, jumpUrl);
		
		int count = baos.size();
		ByteBuffer2.writeInt(out, count);
		
		if(count > 0)
			out.write(baos.toByteArray());
	}

	public void appendJson(StringBuilder sb) {
		// advertisingId and the three times are emitted as quoted strings, and the id appears
		// under the key advertisingID.
		sb.append("{\"advertisingID\":").append("\"").append(advertisingId).append("\"").append(",\"stayTime\":").append(stayTime).append(",\"frequency\":").append(frequency).append(",\"state\":").append(state).append(",\"open\":").append(open).append(",\"updateTime\":").append("\"").append(updateTime).append("\"").append(",\"onlineTime\":").append("\"").append(onlineTime).append("\"").append(",\"offlineTime\":").append("\"").append(offlineTime).append("\"").append(",\"pictureUrl\":").append(Message2.quoteJson(pictureUrl)).append(",\"jumpUrl\":").append(Message2.quoteJson(jumpUrl)).append("}");
	}
	

	@Override
	public String toString() {
		return "AdvertisingInfoBean{advertisingID|" + advertisingId + ";stayTime|" + stayTime + ";frequency|" + frequency + ";state|" + state + ";open|" + open + ";updateTime|" + updateTime + ";onlineTime|" + onlineTime + ";offlineTime|" + offlineTime + ";pictureUrl|" + pictureUrl + ";jumpUrl|" + jumpUrl + "}";
	}

}
