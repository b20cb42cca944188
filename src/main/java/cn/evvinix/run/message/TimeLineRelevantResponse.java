/*
 * Carries the reply of message type 60. Its body is an error code, a list of TimeLineRelevantBean
 * entries and a timeline timestamp, followed by the msgId and timestamp tail. parseBody reads this
 * layout from a ByteBuffer2, and encode writes the same layout as a framed packet for serialize.
 * appendJson and toString render the same fields as text.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class TimeLineRelevantResponse extends Message2{
	protected short timeLineRelevantErrCode;
	protected List<TimeLineRelevantBean> contents;
	protected long timelineRelevantTS;

	@Override
	public String toJson() {
		final StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}
	
	@Override
	public void parseBody(ByteBuffer2 buf, int bodylen) throws UnsupportedEncodingException {
		// The last 16 bytes of the body hold the msgId and timestamp longs, so plimit marks where
		// the message-specific fields end. Each field is read only while bytes remain before
		// plimit, so a shorter body leaves later fields at their defaults.
		int plimit = buf.position + bodylen;
		plimit -= 16;
		final ByteBuffer2 buffer = buf;
		if (buf.position < plimit) {
			timeLineRelevantErrCode = buffer.readShort();
			if (buf.position < plimit) {
				int contentsCount = buffer.readInt();
				// Each entry is taken to need at least four bytes, so a count above the remaining
				// bytes divided by four cannot fit. For example, with 40 bytes left any count over
				// 10 is rejected before a list is sized from it.
				if (contentsCount < 0 || contentsCount > (plimit - buf.position) / 4) {
					throw new IllegalArgumentException("invalid contents count: " + contentsCount);
				}
				// A count of zero leaves contents null, and encode writes a null list back as a
				// count of zero.
				contents = contentsCount == 0? null: new ArrayList<TimeLineRelevantBean>(contentsCount);
				for (int i=0; i<contentsCount; i++) {
					contents.add(TimeLineRelevantBean.parse(buffer));
				}
				if (buf.position < plimit) {
					timelineRelevantTS = buffer.readLong();
				}
			}
		}
		// Jumping to plimit skips any bytes after the known fields, so the tail is always read
		// from its fixed place at the end.
		buf.position = plimit;
		msgId = buffer.readLong();
		timestamp = buffer.readLong();
	}
	
	public void appendJson(StringBuilder sb) {
		sb.append("{\"TimeLineRelevantResponse\":{\"errCode\":").append(timeLineRelevantErrCode);
		sb.append(",\"contents\":"); Message2.appendList(contents, sb);
		sb.append(",\"timelineRelevantTS\":").append("\"").append(timelineRelevantTS).append("\"");
		sb.append("}}");
	}

	
	public byte[] encode(boolean disablez) throws IOException {
		boolean z = !disablez && compressedTypes.containsKey((int)60);
		final ByteArrayOutputStream bos;
		OutputStream os;
		DeflaterOutputStream dos = null;
		if (z) {
			bos = new ByteArrayOutputStream();
			// The high bit of the type int flags a deflate-compressed body, and the second int
			// reserves room for the length that is patched in once the packet is complete.
			int mask = 0x80000000;ByteBuffer2.writeInt(bos, 60 | mask);
			ByteBuffer2.writeInt(bos, 0);								//pretend
			dos = new DeflaterOutputStream(bos);
			os = dos;
		} else {
			bos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bos, 60);
			ByteBuffer2.writeInt(bos, 0);								//pretend
			os = bos;
		}
		final OutputStream dos_f = os;
	//encode
		//body
		ByteBuffer2.writeShort(dos_f, timeLineRelevantErrCode);
		int contentsCnt = contents== null? 0: contents.size();
		ByteBuffer2.writeInt(dos_f, contentsCnt);
		TimeLineRelevantBean b_contents;
		for (int i=0; i<contentsCnt; i++) {
			b_contents = contents.get(i);
			if (b_contents == null) {
				ByteBuffer2.writeInt(dos_f, 0);
			} else {
				contents.get(i).writeTo(dos_f);
			}
		}
		ByteBuffer2.writeLong(dos_f, timelineRelevantTS);
		//tail
		ByteBuffer2.writeLong(dos_f, msgId);
		ByteBuffer2.writeLong(dos_f, timestamp);
	//packet constructed
		if (z) {
			// finish must run before toByteArray so the deflater flushes all of its compressed
			// bytes into bos.
			dos.finish();
			dos.close();
		}
		byte[] b = bos.toByteArray();
		bos.close();
	//retrieve length
		ByteBuffer2.writeInt(b, 4, b.length - 8);
		return b;
	}

		
	@Override
	public int getType() {
		return 60;
	}

	@Override
	public byte[] serialize()  throws IOException  {
		return encode(false);
	}

	@Override
	public short getErrCode() {
		return timeLineRelevantErrCode;
	}
		public List<TimeLineRelevantBean> getContents() {
			return contents;
		}
		
		public long getTimelineRelevantTS() {
			return timelineRelevantTS;
		}

	@Override
	public String toString() {
		return "TimeLineRelevantResponse<errCode:" + timeLineRelevantErrCode + ", contents:" + contents + ", timelineRelevantTS:" + timelineRelevantTS + ">";
	}
	

}
