/*
 * Carries the running-friends reply of type 0x5f: an error code and a counted list of
 * TimelineItem, then the msgId and timestamp trailer. parseBody reads the count and items without
 * passing the trailer offset. encode writes the count and each item after the 8-byte header,
 * optionally deflated. appendJson renders the list through Message2.appendList.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class RunningFriendListResponse extends Message2 {



	protected short errCode;
	protected List<TimelineItem> items;


	
	

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}
	
	
	@Override
	public void parseBody(ByteBuffer2 buf, int keepLimit) throws UnsupportedEncodingException {

		int inDataOffset = buf.position + keepLimit - 16;
		if (buf.position < inDataOffset)	errCode = buf.readShort();
		if (buf.position < inDataOffset)	{
			int listLen = buf.readInt();
			// A count of zero or less leaves items null rather than empty. Because encode writes 0
			// for an empty list, an empty list reads back as null.
			if (listLen <= 0) {
			    items = null;
			} else {
			    // every item occupies at least its 4-byte length field
			    int maxItems = Math.max(0, (inDataOffset - buf.position) / 4);
			    // Example: a count of 1,000,000 with 40 bytes left before the trailer gives an
			    // initial capacity of only 10.
			    items = new ArrayList<TimelineItem>(Math.min(listLen, maxItems));
			    // The loop also stops once the position reaches the trailer, so fewer items than
			    // the count can be read from a short body.
			    for (int i = 0; i < listLen && buf.position < inDataOffset; i++) {
				items.add(TimelineItem.parse(buf));
			    }
			}
		}
		// Whatever the items consumed, the trailer is read from its fixed offset.
		buf.position = inDataOffset;
		
		msgId = buf.readLong();
		timestamp = buf.readLong();
		
	}
	
	
	

	public void appendJson(StringBuilder sb) {
	    
		sb.append("{\"RunningFriendListResponse\":{\"errCode\":").append(errCode)
		.append(",\"items\":");
		Message2.appendList(items, sb);
		sb.append("}}");
	    
    }


	public byte[] encode(boolean hasEncrypted) throws IOException {
		
		// Compression needs unencrypted output and type 95 (0x5f) in compressedTypes. The header
		// then carries 0x8000005f instead of 0x0000005f.
		boolean needsCompress = !hasEncrypted && compressedTypes.containsKey(95);
		ByteArrayOutputStream byteArray;
		OutputStream bodyStream;
		DeflaterOutputStream deflater = null;
		if (needsCompress == true) {
			byteArray = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(byteArray, 0x8000005f);
			ByteBuffer2.writeInt(byteArray, 0);
			
			bodyStream = deflater = new DeflaterOutputStream(byteArray);
		}
		else {
			byteArray = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(byteArray, 0x0000005f);
			ByteBuffer2.writeInt(byteArray, 0);
			
			bodyStream = byteArray;
		}
		
		// body
		ByteBuffer2.writeShort( bodyStream, errCode);
		// The count written here includes null entries, so each null is written as a zero length
		// to keep the entry count and the data in step.
		int listLen = (items == null) ?  0: items.size();
		ByteBuffer2.writeInt(bodyStream, listLen);
		for (int i = 0; i < listLen; i++) {
		    if (items.get(i) == null) {
			ByteBuffer2.writeInt(bodyStream, 0);
		    } else {
			items.get(i).write(bodyStream);
		    }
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
		// Example: uncompressed with null items, the body is 2+4+8+8 = 22 bytes and data is 30, so
		// 22 goes into bytes 4..7.
		ByteBuffer2.writeInt(data, 4, bodyLen);

		return data;
	}


	@Override
	public int getType() {
		return 0x005f;
	}


	@Override
	public short getErrCode() {
		return errCode;
	}


	public List<TimelineItem> getItems() {
		return items;
	}


	@Override
	public String toString() {
		return "RunningFriendListResponse<errCode:"+errCode+", items:" + items + ">";
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}
}
