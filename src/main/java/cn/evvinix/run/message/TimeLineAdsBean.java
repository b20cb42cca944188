/*
 * Holds an advert's URL and picture info, with a length-prefixed binary form and a JSON form.
 * parseList reads a count followed by that many records.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TimeLineAdsBean implements JsonConvertible {
	public String adsURL;
	public TimeLinePicInfoBean adsPicInfo;
	
	public TimeLineAdsBean(String adsURL, TimeLinePicInfoBean adsPicInfo) {
		this.adsURL = adsURL;
		this.adsPicInfo = adsPicInfo;
	}
	
	public static TimeLineAdsBean parse(ByteBuffer2 os) throws UnsupportedEncodingException {
		TimeLineAdsBean ret = null;
		int length = os.readInt();
		if (0 != length) {
			// pEnd bounds the optional fields and is where the cursor lands afterwards, so any
			// unread bytes are skipped.
			int pEnd = os.position + length;
			String adsURL = os.position < pEnd ? os.readString() : null;
			TimeLinePicInfoBean adsPicInfo = os.position < pEnd ? cn.evvinix.run.message.TimeLinePicInfoBean.parse(os) : null;
			ret = new TimeLineAdsBean(adsURL, adsPicInfo);
			os.position = pEnd;
		}
		return ret;
	}
	
	/**
	 * Always returns a list, which is empty when the count is 0 or negative. An entry is null
	 * wherever its record had zero length.
	 */
	public static List<TimeLineAdsBean> parseList(ByteBuffer2 os) throws UnsupportedEncodingException {
        int metaSize = os.readInt();
        final List<TimeLineAdsBean> beans = new ArrayList<TimeLineAdsBean>();
        for (int _i = 0; _i < metaSize; _i++)
            beans.add(parse(os));
        return beans;
    }
	
	@Override
	public String toJson() {
        final StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }
	
	/**
	 * The fields go to a scratch buffer first so their byte count can be written ahead of them. A
	 * null picture info becomes a 4-byte zero.
	 */
	public void writeTo(OutputStream os) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ByteBuffer2.writeString(bo, adsURL);
		if (null == adsPicInfo) {
			ByteBuffer2.writeInt(bo, 0);
		} else {
			adsPicInfo.writeTo(bo);
		}
		int length = bo.size();
		ByteBuffer2.writeInt(os, length);
		if (length > 0) os.write(bo.toByteArray());
	}

	public void appendJson(final StringBuilder sb) {
        sb.append("{\"adsURL\":").append(Message2.quoteJson(adsURL));
        sb.append(",\"adsPicInfo\":");
        if (null == adsPicInfo) sb.append("{}");
        else adsPicInfo.appendJson(sb);
        sb.append("}");
    }

	@Override
	public String toString() {
		return "TimeLineAdsBean{adsURL|" + adsURL + ";adsPicInfo|" + adsPicInfo + "}";
	}
}
