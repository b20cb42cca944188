/*
 * Wraps a list of RecommendFriendInfo as one length-prefixed block, as read inside
 * RecommendFriendListResponse bodies. readFrom reads the block length, then the count and entries
 * through RecommendFriendInfo.readList. writeTo buffers the count and entries first so their total
 * size can be written ahead of them.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class RecommendFriendData implements JsonConvertible {

	// member declaration
	public List<RecommendFriendInfo> recommend;

	// constructor
	public RecommendFriendData(List<RecommendFriendInfo> recommend) {
		this.recommend = recommend;
	}

	public static RecommendFriendData readFrom(ByteBuffer2 buf) throws UnsupportedEncodingException {
		
		List<RecommendFriendInfo> recommend = null;
		RecommendFriendData record = null;
		int dataLen = buf.readInt();
		// A zero length yields a null record. Otherwise the position is forced to the block's end
		// afterwards, so bytes the reader doesn't consume are skipped.
		if (dataLen != 0) {
			int dataOffset = buf.position + dataLen;
			
			if (buf.position < dataOffset)	recommend= RecommendFriendInfo.readList(buf);
			record = new RecommendFriendData(recommend);
			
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
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int listLen = (recommend == null) ? 0 : recommend.size();
		// The count is always written, so even a null list gives a block of length 4 with count 0,
		// which readFrom returns as data holding an empty list rather than null.
		ByteBuffer2.writeInt(baos, listLen);
			
		for (int i = 0; i < listLen; i++) {
		    RecommendFriendInfo rec = recommend.get(i);
		    // A null entry is written as a zero length, which RecommendFriendInfo.readFrom reads
		    // back as null.
		    if (rec == null) {
		    	ByteBuffer2.writeInt(baos, 0);
		    }
		    else {
		    	rec.writeTo(baos);
		    }
		}

		// dataLen covers only the buffered count and entries, not the 4-byte prefix written before
		// them.
		int dataLen = baos.size();
		ByteBuffer2.writeInt(out, dataLen);
		if (dataLen > 0) {
			out.write(baos.toByteArray());
		}
	}
	
	public void appendJson(StringBuilder sb) {
	    
		sb.append("{\"recommend\":");
		Message2.appendList(recommend, sb);
		sb.append("}");
	    
    }

	// toString
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();	

		sb.append("RecommendFriendDataBean{");
		sb.append("recommend|").append(recommend);
		sb.append("}");
		return sb.toString();
	}
	
	
	
}
