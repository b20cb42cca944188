/*
 * Carries an error code and two version numbers as message type 29. parseBody reads the fields and
 * then the trailing msgId and timestamp. encode writes a type word and a placeholder size, then
 * the same fields and trailer, and then patches the size.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class SyncContactResponse extends Message2 {
	protected short errCode;
	protected int version;
	protected int contactListVersion;

	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		appendJson(builder);
		return builder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 bb, int bodySize) {
		int oldPos = bb.position;

		// The last 16 bytes of the body are msgId and timestamp, two longs, so remain marks where
		// the optional fields end.
		int remain = oldPos + bodySize - 16;

		// Each field is read only while bytes remain, so a shorter body leaves the later fields at
		// zero.
		if (bb.position < remain) {
			errCode = bb.readShort();

			if (bb.position < remain) {
				version = bb.readInt();

				if (bb.position < remain) {
					contactListVersion = bb.readInt();

				}
			}

		}

		// Setting position to remain skips any unread extra fields, so the trailer is read from
		// its fixed place.
		bb.position = remain;
		msgId = bb.readLong();
		timestamp = bb.readLong();
	}

	public void appendJson(StringBuilder builder) {
		builder.append("{\"SyncContactResponse\":{").append(
				"\"errCode\":" + errCode).append(",").append(
				"\"version\":" + version).append(",").append(
				"\"contactListVersion\":" + contactListVersion).append("}}");
	}

	public byte[] encode(boolean forceUncompressed) throws IOException {
		boolean useDeflater = false;
		if (!forceUncompressed) {
			if (compressedTypes.containsKey(29)) {
				useDeflater = true;
			}
		}

		ByteArrayOutputStream baos = null;
		OutputStream rootStream = null;
		DeflaterOutputStream deflater = null;

		if (useDeflater) {
			baos = new ByteArrayOutputStream();
			rootStream = baos;

			// The high bit of the type word marks the body that follows as deflated.
			ByteBuffer2.writeInt(rootStream, 29 | 0x80000000);
			ByteBuffer2.writeInt(rootStream, 0); // size not known yet

			deflater = new DeflaterOutputStream(baos);
			rootStream = deflater;
		} else {
			baos = new ByteArrayOutputStream();
			rootStream = baos;

			ByteBuffer2.writeInt(rootStream, 29);
			ByteBuffer2.writeInt(rootStream, 0); // size not known yet
		}

		OutputStream hStream = rootStream;
		ByteBuffer2.writeShort(hStream, errCode);
		ByteBuffer2.writeInt(hStream, version);
		ByteBuffer2.writeInt(hStream, contactListVersion);
		ByteBuffer2.writeLong(hStream, msgId);
		ByteBuffer2.writeLong(hStream, timestamp);

		if (useDeflater) {
			deflater.finish();
			deflater.close();
		}

		byte[] content = baos.toByteArray();
		baos.close();
		// The size excludes the 8-byte header. Uncompressed it is 2+4+4+8+8 = 26, giving a 34-byte
		// array, and it overwrites the placeholder at offset 4.
		int contentSize = content.length - 8;
		ByteBuffer2.writeInt(content, 4, contentSize);

		return content;
	}

	@Override
	public int getType() {
		return 29;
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
		return "SyncContactResponse<" + "errCode:" + errCode + ", "
				+ "version:" + version + ", " + "contactListVersion:"
				+ contactListVersion + ">";
	}
}
