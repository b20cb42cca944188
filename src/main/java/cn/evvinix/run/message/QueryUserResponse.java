/*
 * Carries the user-query reply, message type 0x27: an error code and an optional UserBaseInfoBean,
 * followed by the msgId and timestamp trailer that closes the body. parseBody reads these fields
 * back from a ByteBuffer2. encode builds the framed bytes behind an 8-byte header and can deflate
 * the body. appendJson and toString render the same two fields as text.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class QueryUserResponse extends Message2 {



	protected short errCode;
	protected UserBaseInfoBean userInfo;


	
	

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}
	
	
	@Override
	public void parseBody(ByteBuffer2 buf, int keepLimit) throws UnsupportedEncodingException {

		// The last 16 bytes of the body hold msgId and timestamp, so a field is read only while
		// the position is still before that trailer. A shorter body leaves errCode at 0 and
		// userInfo null.
		int inDataOffset = buf.position + keepLimit - 16;
		if (buf.position < inDataOffset)	errCode = buf.readShort();
		if (buf.position < inDataOffset)	userInfo = UserBaseInfoBean.read(buf);
		// Jumping to the trailer skips any bytes between the last field read and msgId.
		buf.position = inDataOffset;
		
		msgId = buf.readLong();
		timestamp = buf.readLong();
		
	}
	
	
	

	public void appendJson(StringBuilder sb) {
	    
		sb.append("{\"QueryUserResponse\":{\"errCode\":").append(errCode)
		.append(",\"userInfo\":");
		if (userInfo == null) {
			sb.append("{}");
		}
		else {
			userInfo.appendJson(sb);
		}
		sb.append("}}");
	    
    }


	public byte[] encode(boolean hasEncrypted) throws IOException {
		
		// The body is compressed only for unencrypted output whose type, 39 (0x27), is a key in
		// compressedTypes. The header's first int then carries 0x80000027 instead of 0x00000027.
		boolean needsCompress = !hasEncrypted && compressedTypes.containsKey(39);
		ByteArrayOutputStream byteArray;
		OutputStream bodyStream;
		DeflaterOutputStream deflater = null;
		if (needsCompress == true) {
			byteArray = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(byteArray, 0x80000027);
			ByteBuffer2.writeInt(byteArray, 0);
			
			// The 8 header bytes are written straight to byteArray before the deflater wraps it,
			// so they stay uncompressed and everything after them goes through the deflater.
			bodyStream = deflater = new DeflaterOutputStream(byteArray);
		}
		else {
			byteArray = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(byteArray, 0x00000027);
			ByteBuffer2.writeInt(byteArray, 0);
			
			bodyStream = byteArray;
		}
		
		// body
		ByteBuffer2.writeShort( bodyStream, errCode);
		if (userInfo == null) {
			// A zero length is written in place of a missing userInfo, so msgId and timestamp
			// still land where the reader expects them.
			ByteBuffer2.writeInt(bodyStream, 0);
		}
		else {
			userInfo.write(bodyStream);
		}
		
		ByteBuffer2.writeLong(bodyStream, msgId);
		ByteBuffer2.writeLong(bodyStream, timestamp);
		if (needsCompress == true) {
			// finish pushes out the remaining compressed bytes. Closing a ByteArrayOutputStream
			// has no effect, so byteArray still yields its contents below.
			deflater.finish();
			deflater.close();
		}
		
		byte[] data = byteArray.toByteArray();
		byteArray.close();

		// patch the body length into the header
		int bodyLen = data.length - 8;
		// Example: uncompressed with a null userInfo, the body is 2+4+8+8 = 22 bytes and data is
		// 30, so 22 goes into bytes 4..7. When compressed, this is the deflated length.
		ByteBuffer2.writeInt(data, 4, bodyLen);

		return data;
	}


	@Override
	public int getType() {
		return 0x0027;
	}


	@Override
	public short getErrCode() {
		return errCode;
	}


	public UserBaseInfoBean getUserInfo() {
		return userInfo;
	}


	@Override
	public String toString() {
		return "QueryUserResponse<errCode:"+errCode+", userInfo:" + userInfo + ">";
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

}
