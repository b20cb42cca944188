/*
 * Records a friend acceptance for the timeline: the accepted user's ID, icon URL and nickname.
 * These are read from and written to a length-prefixed record and rendered as JSON. writeTo puts
 * the fields into a scratch buffer so their total size can prefix them. parse uses that size to
 * read only the fields present and then skip to the record's end.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class TimeLineAddFriendBean implements JsonConvertible {
	public long acceptedUserid;
	public String acceptedIconUrl;
	public String acceptedNickname;
	
	public TimeLineAddFriendBean(long acceptedUserid, String acceptedIconUrl, String acceptedNickname) {
		this.acceptedUserid = acceptedUserid;
		this.acceptedIconUrl = acceptedIconUrl;
		this.acceptedNickname = acceptedNickname;
	}
	
	public static TimeLineAddFriendBean parse(ByteBuffer2 os) throws UnsupportedEncodingException {
		TimeLineAddFriendBean ret = null;
		int length = os.readInt();
		// A zero length stands for a null bean. Otherwise, missing trailing fields default to 0 or
		// null.
		if (0 != length) {
			int pEnd = os.position + length;
			long acceptedUserid = os.position < pEnd ? os.readLong() : 0;
			String acceptedIconUrl = os.position < pEnd ? os.readString() : null;
			String acceptedNickname = os.position < pEnd ? os.readString() : null;
			ret = new TimeLineAddFriendBean(acceptedUserid, acceptedIconUrl, acceptedNickname);
			os.position = pEnd;
		}
		return ret;
	}
	
	@Override
	public String toJson() {
        final StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }
	
	public void writeTo(OutputStream os) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ByteBuffer2.writeLong(bo, acceptedUserid);
		ByteBuffer2.writeString(bo, acceptedIconUrl);
		ByteBuffer2.writeString(bo, acceptedNickname);
		int length = bo.size();
		ByteBuffer2.writeInt(os, length);
		if (length > 0) os.write(bo.toByteArray());
	}

	public void appendJson(final StringBuilder sb) {
        // The user ID is quoted so the full 64-bit value survives JSON readers that use doubles.
        sb.append("{\"acceptedUserid\":").append("\"").append(acceptedUserid).append("\"");
        sb.append(",\"acceptedIconUrl\":").append(Message2.quoteJson(acceptedIconUrl));
        sb.append(",\"acceptedNickname\":").append(Message2.quoteJson(acceptedNickname));
        sb.append("}");
    }

	@Override
	public String toString() {
		return "TimeLineAddFriendBean{acceptedUserid|" + acceptedUserid + ";acceptedIconUrl|" + acceptedIconUrl + ";acceptedNickname|" + acceptedNickname + "}";
	}
}
