/*
 * Describes why a friend is recommended: a one-byte type, a text content and an optional user,
 * stored as one length-prefixed record. readFrom and writeTo keep the order type, content, user.
 * The length goes first, so a reader can stop at or skip to the record's end. appendJson quotes
 * content through Message2.quoteJson.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class RecommendReason implements JsonConvertible {
	
	public byte	type;
	public String	content;
	public SimpleUserInfoBean	user;
	
	public RecommendReason(byte type, String content, SimpleUserInfoBean user) {
		this.type	=	type;
		this.content	=	content;
		this.user	=	user;
	}

	public static RecommendReason readFrom(ByteBuffer2 buf) throws UnsupportedEncodingException {
		byte	type = 0;
		String	content = null;
		SimpleUserInfoBean	user = null;
		RecommendReason record = null;
		int dataLen = buf.readInt();
		// A zero length yields null. A truncated record leaves type 0, content null or user null
		// for the fields it doesn't reach.
		if (dataLen != 0) {
			int dataOffset = buf.position + dataLen;
			if (buf.position < dataOffset)	type= buf.readByte();
			if (buf.position < dataOffset)	content= buf.readString();
			if (buf.position < dataOffset)	user= SimpleUserInfoBean.read(buf);
			record = new RecommendReason(type, content, user);
			// Bytes after the user that the reader doesn't consume are skipped by moving to the
			// record's end.
			buf.position = dataOffset;
		}
		return record;	
	}
	
	
	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}
	
	public void writeTo(OutputStream out) throws IOException {
		// The fields are buffered first because their total length must be written before them.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int dataLen = 0;
		ByteBuffer2.writeByte(baos,  type);
		ByteBuffer2.writeString(baos,  content);
		
		if (user == null) {
			// A missing user is written as a zero length so readers stay aligned.
			ByteBuffer2.writeInt(baos, 0);
		}
		else {
			user.write(baos);
		}

		dataLen = baos.size();
		ByteBuffer2.writeInt(out, dataLen);
		
		// The type byte is always written, so dataLen is at least 1 and readFrom never mistakes an
		// existing reason for a missing one.
		if (dataLen > 0) {
			out.write(baos.toByteArray());
		}
	}
	
	
	public void appendJson(StringBuilder sb) {
	    
		sb.append("{\"type\":").append(type)
			.append(",\"content\":").append(Message2.quoteJson(content))
			.append(",\"user\":");
		if (user == null) {
			sb.append("{}");
		}
		else {
			user.appendJson(sb);
		}
		sb.append("}");
	    
    }
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();	

		sb.append("RecommendReasonBean{");
		sb.append("type|").append(type).append(";");
		sb.append("content|").append(content).append(";");
		sb.append("user|").append(user);
		sb.append("}");
		return sb.toString();
	}
	

}
