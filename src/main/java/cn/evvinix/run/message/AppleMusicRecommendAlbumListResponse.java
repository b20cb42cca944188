/*
 * Carries the reply to the recommended-album request as a list of AppleMusicAlbum. parseBody reads
 * an int count, then the framed albums through AppleMusicAlbum.parse. encode writes the count and
 * each album with writeTo. As in the other messages, msgId and timestamp follow the body.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class AppleMusicRecommendAlbumListResponse extends Message2 {

	protected List<AppleMusicAlbum> list;
	

	

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 buffer, int bodyLen) throws UnsupportedEncodingException{

		int limit = buffer.position + bodyLen - 16;
		if (buffer.position < limit) {
			int len = buffer.readInt();
			// A count of 0 sets list to null rather than to an empty list. encode writes a null
			// list as count 0, so both cases come back as null.
			if (len == 0) {
				list = null;
			} else {
				// Each album takes at least its 4-byte length prefix, so the preallocation is
				// capped by the bytes left. For example, a count of 1000 with 40 bytes left
				// reserves 10 slots, and a negative count reserves none.
				int capacity = Math.max(0, Math.min(len, (limit - buffer.position) / 4));
				list = new ArrayList<AppleMusicAlbum>(capacity);
				// The loop stops at the count or at limit, whichever comes first, so a count
				// larger than the body can hold does not read into msgId. Zero-length frames are
				// kept as null entries.
				for (int i = 0; i < len && buffer.position < limit; i++) {
					AppleMusicAlbum item = AppleMusicAlbum.parse(buffer);
					list.add(item);
				}
			}
		}
		buffer.position = limit;

		msgId = buffer.readLong();
		this.timestamp = buffer.readLong();
	}

	

	public void appendJson(StringBuilder sb) {
		sb.append("{\"AppleMusicRecommendAlbumListResponse\":{")
				.append("\"list\":");
		appendList(list, sb);
		sb.append("}}");
	}

	public byte[] encode(boolean compress) throws IOException {
		ByteArrayOutputStream baos = null;
		OutputStream out = null;

		boolean zip = !compress && compressedTypes.containsKey(TYPE);
		DeflaterOutputStream dout = null;
		if (zip) {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 0x80000094);
			ByteBuffer2.writeInt(baos, 0); // reserve, actually body length
			dout = new DeflaterOutputStream(baos);
			out = dout;
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, TYPE);
			ByteBuffer2.writeInt(baos, 0); // reserve, actually body length
			out = baos;
		}

		int count = 0;
		if (list != null) {
			count = list.size();
		}
		ByteBuffer2.writeInt(out, count);
		for (int i = 0; i < count; i++) {
			// A null album is written as a bare length 0, which AppleMusicAlbum.parse reads back
			// as null.
			if (list.get(i) == null) {
				ByteBuffer2.writeInt(out, 0);
			} else {
				list.get(i).writeTo(out);
			}
		}

		// msgId
		ByteBuffer2.writeLong(out, msgId);
		// timestamp
		ByteBuffer2.writeLong(out, timestamp);

		if (zip) {
			dout.finish();
			dout.close();
		}

		byte[] msgBuf = baos.toByteArray();
		baos.close();
		ByteBuffer2.writeInt(msgBuf, 4, msgBuf.length - 8);
		return msgBuf;
	}

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public String toString() {
		return "AppleMusicRecommendAlbumListResponse<list:" + list	+ ">";
	}

	public static final int TYPE = 148;
}
