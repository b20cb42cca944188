/*
 * Carries the recommendation-list reply of type 0x6a: an error code and an optional
 * RecommendFriendData block, then the msgId and timestamp trailer. parseBody reads the fields only
 * up to the trailer offset and then reads the trailer. encode writes the same fields in the same
 * order after an 8-byte header, optionally deflated. appendJson nests the data block's own JSON,
 * or {} when it is absent.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class RecommendFriendListResponse extends Message2 {



	protected short errCode;
	protected RecommendFriendData recommendData;


	
	

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}
	
	
	@Override
	public void parseBody(ByteBuffer2 buf, int keepLimit) throws UnsupportedEncodingException {

		// Example: keepLimit 26 holds errCode (2 bytes), a data block of length 4 carrying a zero
		// count (8 bytes), then the 16-byte trailer starting 10 bytes in.
		int inDataOffset = buf.position + keepLimit - 16;
		if (buf.position < inDataOffset)	errCode = buf.readShort();
		if (buf.position < inDataOffset)	recommendData = RecommendFriendData.readFrom(buf);
		// Any bytes between the data block and the trailer are skipped here.
		buf.position = inDataOffset;
		
		msgId = buf.readLong();
		timestamp = buf.readLong();
		
	}
	
	
	

	public void appendJson(StringBuilder sb) {
	    
		sb.append("{\"RecommendFriendListResponse\":{\"errCode\":").append(errCode)
		.append(",\"recommendData\":");
		if (recommendData == null) {
			sb.append("{}");
		}
		else {
			recommendData.appendJson(sb);
		}
		sb.append("}}");
	    
    }


	public byte[] encode(boolean hasEncrypted) throws IOException {
		
		// Compression needs unencrypted output and type 106 (0x6a) in compressedTypes. The header
		// then carries 0x8000006a instead of 0x0000006a.
		boolean needsCompress = !hasEncrypted && compressedTypes.containsKey(106);
		ByteArrayOutputStream byteArray;
		OutputStream bodyStream;
		DeflaterOutputStream deflater = null;
		if (needsCompress == true) {
			byteArray = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(byteArray, 0x8000006a);
			ByteBuffer2.writeInt(byteArray, 0);
			
			bodyStream = deflater = new DeflaterOutputStream(byteArray);
		}
		else {
			byteArray = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(byteArray, 0x0000006a);
			ByteBuffer2.writeInt(byteArray, 0);
			
			bodyStream = byteArray;
		}
		
		// body
		ByteBuffer2.writeShort( bodyStream, errCode);
		if (recommendData == null) {
			// A zero length is what RecommendFriendData.readFrom turns back into null, so a
			// missing block survives a round trip.
			ByteBuffer2.writeInt(bodyStream, 0);
		}
		else {
			recommendData.writeTo(bodyStream);
		}
		
		ByteBuffer2.writeLong(bodyStream, msgId);
		ByteBuffer2.writeLong(bodyStream, timestamp);
		if (needsCompress == true) {
			// finish must run before toByteArray, or compressed bytes still held by the deflater
			// would be missing from data.
			deflater.finish();
			deflater.close();
		}
		
		byte[] data = byteArray.toByteArray();
		byteArray.close();

		// patch the body length into the header
		int bodyLen = data.length - 8;
		// Example: uncompressed with null recommendData, the body is 2+4+8+8 = 22 bytes and data
		// is 30, so 22 goes into bytes 4..7.
		ByteBuffer2.writeInt(data, 4, bodyLen);

		return data;
	}


	@Override
	public int getType() {
		return 0x006a;
	}


	@Override
	public short getErrCode() {
		return errCode;
	}


	public RecommendFriendData getRecommendData() {
		return recommendData;
	}


	@Override
	public String toString() {
		return "RecommendFriendListResponse<errCode:"+errCode+", recommendData:" + recommendData + ">";
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}
}
