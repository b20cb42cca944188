/*
 * Reply holding an error code and a list of UserEntryBean entries. parseBody reads fields only
 * before the 16-byte msgId/timestamp tail: the code, then a count and entries until the count or
 * the tail is reached, then it jumps to the tail. encode writes the same order behind an 8-byte
 * type/length header and deflates the body when type 146 is marked for compression and forced is
 * false.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class BindIdentityListResponse extends Message2 {
	protected short errCode;
	protected List<UserEntryBean> userEntryList;
	
	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		appendJson(builder);
		return builder.toString();
	}
	
	@Override
	public void parseBody(ByteBuffer2 buffer, int len) throws UnsupportedEncodingException {
		// pos is where the tail starts; a body of exactly 16 bytes leaves errCode 0 and
		// userEntryList null.
		int pos = buffer.position + len;
		final int tailLen = 16;
		pos -= tailLen;
		if (buffer.position < pos) {
			errCode = buffer.readShort();
			if (buffer.position < pos) { // 用户条目列表
				int size2 = buffer.readInt();
				// A count of zero or less yields a null list, and the initial capacity never
				// exceeds the bytes left before the tail, which limits what an oversized count can
				// allocate.
				userEntryList = (size2 <= 0 ? null : new ArrayList<UserEntryBean>(Math.min(size2, Math.max(pos - buffer.position, 0))));
				// Entries are parsed until either the declared count or the tail boundary is
				// reached.
				for (int i = 0; i < size2 && buffer.position < pos; i++) {
					UserEntryBean re = UserEntryBean.parse(buffer);
					userEntryList.add(re);
				}
			}
		}
		buffer.position = pos;
		msgId = buffer.readLong();
		timestamp = buffer.readLong();
	}
	
	public void appendJson(StringBuilder builder) {
		builder.append("{\"BindIdentityListResponse\":{\"errCode\":").append(errCode).append(",\"userEntryList\":");
		Message2.appendList(userEntryList, builder);
		builder.append("}}");
	}
	
	public byte[] encode(boolean forced) throws IOException {
		boolean isCompress = !forced && compressedTypes.containsKey(146);
		ByteArrayOutputStream bytesOut = null;
		DeflaterOutputStream deflateOut = null;
		OutputStream ostream;
		if (isCompress) {
			bytesOut = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bytesOut, 0x80000000 | 146);
			ByteBuffer2.writeInt(bytesOut, 0); // 长度占位 4bytes
			deflateOut = new DeflaterOutputStream(bytesOut);
			ostream = deflateOut;
		} else {
			bytesOut = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bytesOut, 146);
			ByteBuffer2.writeInt(bytesOut, 0); // 长度占位 4bytes
			ostream = bytesOut;
		}
		ByteBuffer2.writeShort(ostream, errCode);
		// A null or empty list is encoded as count 0, and parseBody turns that back into null.
		int size2 = (userEntryList != null ? userEntryList.size() : 0);
		ByteBuffer2.writeInt(ostream, size2);
		for (int i = 0; i < size2; i++) {
			// A null element is written as a single int 0 in its place.
			if (userEntryList.get(i) == null) {
				ByteBuffer2.writeInt(ostream, 0);
			} else {
				userEntryList.get(i).writeTo(ostream);
			}
		}
		ByteBuffer2.writeLong(ostream, msgId);
		ByteBuffer2.writeLong(ostream, timestamp);
		if (isCompress) {
			deflateOut.finish();
			deflateOut.close();
		}
		byte[] data = bytesOut.toByteArray();
		bytesOut.close();
		// The stored length is the frame size minus 8, taken after deflating when compression is
		// on.
		ByteBuffer2.writeInt(data, 4, data.length - 8);
		return data;
	}
	
	@Override
	public int getType() {
		return 146;
	}
	
	@Override
	public byte[] serialize() throws IOException {
		return this.encode(false);
	}
	
	@Override
	public short getErrCode() {
		return errCode;
	}
	
	public List<UserEntryBean> getUserEntryList() {
		return userEntryList;
	}
	
	@Override
	public String toString() {
		return "BindIdentityListResponse<errCode:" + errCode + ", userEntryList:" + userEntryList + ">";
	}
	
}
