/*
 * Builds and reads message type 57, whose body is a single long, timelineRelevantTS, followed by
 * the inherited msgId and timestamp. parseBody reads the long only when the body is longer than
 * the 0x10-byte tail. encodePacket writes the same layout behind an 8-byte header.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class TimeLineRelevantNotifyMessage extends Message2 {

	protected long			timelineRelevantTS;

    public TimeLineRelevantNotifyMessage() {
    }

	@Override
	public String toJson(){
		StringBuilder sb = new StringBuilder();
		this.appendJson(sb);

		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 bb, int bodySz) {

		// let bodySz points to tail, then read fixed-length-fields at TAIL
		final int bodyEnd = bb.position + bodySz - 0x10;
		// Example: bodySz 24 leaves 8 bytes before the tail, so timelineRelevantTS is read; with
		// bodySz 16 it stays 0.
		if (bb.position < bodyEnd) {
			this.timelineRelevantTS = bb.readLong();
		}

		// Any bytes between the field and the tail are skipped.
		bb.position = bodyEnd;

		// read fixed-length-fields at TAIL
		this.msgId = bb.readLong();
		this.timestamp = bb.readLong();
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{\"TimeLineRelevantNotifyMessage\":{");
		sb.append("\"timelineRelevantTS\":").append("\"").append(timelineRelevantTS).append("\"");
		sb.append("}}");
	}

	public byte[] encodePacket(boolean forceNoCompress) throws IOException {

		DeflaterOutputStream zos = null;

		boolean needCompress = (!forceNoCompress && compressedTypes.containsKey(57));

		ByteArrayOutputStream packetBaos = null;
		OutputStream os = null;

		if (needCompress) {
			packetBaos = new ByteArrayOutputStream();

			// Type 57 with the top bit set marks a deflated body.
			ByteBuffer2.writeInt(packetBaos, 0x80000000 | 57);

			ByteBuffer2.writeInt(packetBaos, 0);        // placeholder ! modify later

			zos = new DeflaterOutputStream(packetBaos);
			os = zos;
		}
		else {
			packetBaos = new ByteArrayOutputStream();

			ByteBuffer2.writeInt(packetBaos, 57);

			ByteBuffer2.writeInt(packetBaos, 0);        // placeholder ! modify later

			os = packetBaos;
		}

		// the message-specific body
		ByteBuffer2.writeLong(os, this.timelineRelevantTS);

		// tailing fixed-length-fields
		ByteBuffer2.writeLong(os, this.msgId);
		ByteBuffer2.writeLong(os, this.timestamp);

		if (needCompress) {
			// Deflated bytes reach packetBaos only after finish, so this must come before
			// toByteArray.
			zos.finish();
			zos.close();
		}

        final byte[] ret = packetBaos.toByteArray();

		packetBaos.close();

		// Writes the length after the header at offset 4; uncompressed, the packet is 8 + 8 + 16 =
		// 32 bytes, so 24 is written.
		ByteBuffer2.writeInt(ret, 4, ret.length - 8);
        return ret;
	}

	@Override
	public int getType() {
		return 57;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encodePacket(false);
	}

	@Override
	public String toString() {
		return "TimeLineRelevantNotifyMessage<timelineRelevantTS:"+timelineRelevantTS+">";
	}
}
