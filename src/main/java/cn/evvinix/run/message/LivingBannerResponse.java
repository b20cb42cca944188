/*
 * Type 173 reply with a status code and a list of TimeLineAdsBean banners, decoded by parseBody
 * and re-encoded by encode in the same order, followed by msgId and timestamp. getErrCode and
 * getBannerList expose the decoded values; appendJson and toString render them.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class LivingBannerResponse extends Message2{

	protected short errCode;

	protected List<TimeLineAdsBean> bannerList;

	@Override
	public String toJson(){
		StringBuilder buf = new StringBuilder();
		appendJson(buf);
		return buf.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 buffer, int dataLength) throws UnsupportedEncodingException{
		// The body stops 16 bytes short of dataLength to leave msgId and timestamp for the trailer
		// reads.
		int bodyEnd = buffer.position + dataLength - 16;
		if(buffer.position < bodyEnd){
			//errCode
			errCode = buffer.readShort();
		}
		if(buffer.position < bodyEnd){
			//bannerList
			int len = buffer.readInt();
			// Zero banners decode to null, so getBannerList returns null rather than an empty list
			// in that case.
			bannerList = len == 0 ? null : new ArrayList<TimeLineAdsBean>(len);
			for(int i = 0;i<len;i++){
				bannerList.add(TimeLineAdsBean.parse(buffer));
			}
		}
		// Skips any unread body bytes so the trailer reads start at msgId.
		buffer.position = bodyEnd;

		this.msgId = buffer.readLong();
		this.timestamp = buffer.readLong();
	};

	public void appendJson(StringBuilder sb){
		sb.append('{');
		sb.append("\"LivingBannerResponse\":");
		sb.append('{');
		sb.append("\"errCode\":");
		sb.append(errCode);
		sb.append(',');
		sb.append("\"bannerList\":");
		appendList(bannerList, sb);
		sb.append('}');
		sb.append('}');
	}

	public byte[] encode(boolean noZip) throws IOException{
		// compress only when allowed and the type is registered as compressed
		boolean shouldZip = !noZip&&compressedTypes.containsKey(173);
		ByteArrayOutputStream baos = null;
		OutputStream dos  = null;
		DeflaterOutputStream ddos  = null;
		if(shouldZip){
			baos = new ByteArrayOutputStream();
			// -2147483475 is -2147483648 plus 173, the type with its sign bit set, written only
			// when compressing.
			ByteBuffer2.writeInt(baos, -2147483475);
			ByteBuffer2.writeInt(baos, 0);
			ddos = new DeflaterOutputStream(baos);
			dos = ddos;
		}else{
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 173);
			ByteBuffer2.writeInt(baos, 0);
			dos = baos;
		}
		//errCode
		ByteBuffer2.writeShort(dos,errCode);
		//bannerList
		int len = bannerList!=null?bannerList.size():0;
		ByteBuffer2.writeInt(dos, len);
		for(int i = 0;i<len;i++){
			// A null element is written as an int 0 in place of an entry.
			if(bannerList.get(i) == null){
				ByteBuffer2.writeInt(dos, 0);
			}else{
				// Elements are written with writeTo and read back with TimeLineAdsBean.parse, so
				// both must keep the same layout.
				bannerList.get(i).writeTo(dos);
			}
		}
		ByteBuffer2.writeLong(dos,msgId);
		ByteBuffer2.writeLong(dos,timestamp);

		if(shouldZip){
			// finish flushes the remaining deflated bytes into baos before they are copied out.
			ddos.finish();
			ddos.close();
		}

		byte[] b = baos.toByteArray();
		baos.close();
		ByteBuffer2.writeInt(b, 4, b.length-8);
		return b;
	}

	@Override
	public int getType(){
		return 173;
	}

	@Override
	public byte[] serialize() throws IOException{
		return encode(false);
	}

	@Override
	public short getErrCode(){
		return errCode;
	}

	public List<TimeLineAdsBean> getBannerList(){
		return bannerList;
	}

	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("LivingBannerResponse<");
		buf.append("errCode:").append(errCode);
		buf.append(", bannerList:").append(bannerList);
		buf.append('>');
		return buf.toString();
	}
}
