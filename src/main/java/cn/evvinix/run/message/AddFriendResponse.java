/*
 * Carries the reply to an add-friend request: an error code and two version numbers, followed by
 * the msgId and timestamp that every Message2 body ends with. parseBody reads these fields from a
 * ByteBuffer2, and encode writes them back in the same order behind an eight-byte header. toJson,
 * toString and the getters expose the three own fields.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * 
 * 添加朋友回应
 * 
 */

public class AddFriendResponse extends Message2 {

	protected short errCode;

	protected int version;

	protected int contactListVersion;

	

	

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 buffer, int bodyLen) {

		// The last 16 bytes of the body are the two longs msgId and timestamp, so limit marks
		// where the own fields end. Each field is read only while position is still before limit,
		// so a shorter body leaves the remaining fields at 0.
		int limit = buffer.position + bodyLen - 16;
		if (buffer.position < limit)
			errCode = buffer.readShort();
		if (buffer.position < limit)
			version = buffer.readInt();
		if (buffer.position < limit)
			contactListVersion = buffer.readInt();
		// Jumping to limit skips any extra bytes a longer body carries, so msgId and timestamp are
		// read from their fixed place at the end.
		buffer.position = limit;

		msgId = buffer.readLong();
		this.timestamp = buffer.readLong();
	}

	

	public void appendJson(StringBuilder sb) {
		sb.append("{\"AddFriendResponse\":{")
				.append("\"errCode\":").append(errCode)
				.append(",\"version\":").append(version)
				.append(",\"contactListVersion\":").append(contactListVersion)
				.append("}}");
	}

	public byte[] encode(boolean compress) throws IOException {
		ByteArrayOutputStream baos = null;
		OutputStream out = null;

		// When compress is false and TYPE is a key of compressedTypes, the body goes through a
		// DeflaterOutputStream and the header carries 0x80000024, which is TYPE 36 with the top
		// bit set. Otherwise the plain TYPE is written and the body is not compressed.
		boolean zip = !compress && compressedTypes.containsKey(TYPE);
		DeflaterOutputStream dout = null;
		if (zip) {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 0x80000024);
			ByteBuffer2.writeInt(baos, 0); //reserve, actually body length
			dout = new DeflaterOutputStream(baos);
			out = dout;
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, TYPE);
			ByteBuffer2.writeInt(baos, 0); //reserve, actually body length
			out = baos;
		}

		
		ByteBuffer2.writeShort(out, errCode);
		ByteBuffer2.writeInt(out, version);
		ByteBuffer2.writeInt(out, contactListVersion);

		//msgId
		ByteBuffer2.writeLong(out, msgId);
		//timestamp
		ByteBuffer2.writeLong(out, timestamp);

		if (zip) {
			// finish writes the remaining deflated data into baos; without it toByteArray would
			// miss the tail of the body.
			dout.finish();
			dout.close();
		}

		byte[] msgBuf = baos.toByteArray();
		baos.close();
		// Overwrites the reserved second int with the byte count after the eight-byte header.
		// Uncompressed, this is 2+4+4+8+8 = 26, so the whole message is 34 bytes.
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
	public short getErrCode() {
		return errCode;
	}

	public int getVersion() {
		return version;
	}

	public int getContactListVersion() {
		return contactListVersion;
	}

	

	@Override
	public String toString() {
		return "AddFriendResponse<errCode:" + errCode
				+ ", version:" + version	
				+ ", contactListVersion:" + contactListVersion + ">";
	}

	public static final int TYPE = 36;
}
