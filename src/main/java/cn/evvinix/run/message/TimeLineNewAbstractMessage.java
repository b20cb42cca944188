/*
 * Builds and reads message type 58, whose body holds senderUserid (a long) and the strings
 * senderIconUrl and senderNickname, followed by the inherited msgId and timestamp. parseBody and
 * encodePacket use the same field order. encodePacket deflates everything after the 8-byte header
 * when the type is configured for compression.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class TimeLineNewAbstractMessage extends Message2 {

	protected long			senderUserid;
	protected String		senderIconUrl;
	protected String		senderNickname;

    public TimeLineNewAbstractMessage() {
    }

	@Override
	public String toJson(){
		StringBuilder sb = new StringBuilder();
		this.appendJson(sb);

		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 bb, int bodySz) throws UnsupportedEncodingException {

		// let bodySz points to tail, then read fixed-length-fields at TAIL
		final int bodyEnd = bb.position + bodySz - 0x10;
		// Each field is read only while bytes remain before the 0x10-byte tail. A body shorter
		// than the full layout leaves the later fields at their defaults: null for the strings and
		// 0 for senderUserid.
		if (bb.position < bodyEnd) {
			this.senderUserid = bb.readLong();

			if (bb.position < bodyEnd) {
				this.senderIconUrl = bb.readString();

				if (bb.position < bodyEnd) {
					this.senderNickname = bb.readString();
				}
			}
		}

		// Realigns to the tail even if the reads stopped short of bodyEnd, so msgId and timestamp
		// always come from the last 16 bytes of the body.
		bb.position = bodyEnd;

		// read fixed-length-fields at TAIL
		this.msgId = bb.readLong();
		this.timestamp = bb.readLong();
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{\"TimeLineNewAbstractMessage\":{");
		// The long is emitted as a quoted string, unlike the two strings, which go through
		// quoteJson.
		sb.append("\"senderUserid\":").append("\"").append(senderUserid).append("\"");
		sb.append(",\"senderIconUrl\":").append(Message2.quoteJson(senderIconUrl));
		sb.append(",\"senderNickname\":").append(Message2.quoteJson(senderNickname));
		sb.append("}}");
	}

	public byte[] encodePacket(boolean forceNoCompress) throws IOException {

		DeflaterOutputStream zos = null;

		// Compression depends on compressedTypes containing 58 and on forceNoCompress being false;
		// serialize always passes false.
		boolean needCompress = (!forceNoCompress && compressedTypes.containsKey(58));

		ByteArrayOutputStream packetBaos = null;
		OutputStream os = null;

		if (needCompress) {
			packetBaos = new ByteArrayOutputStream();

			ByteBuffer2.writeInt(packetBaos, 0x80000000 | 58);

			ByteBuffer2.writeInt(packetBaos, 0);        // placeholder ! modify later

			zos = new DeflaterOutputStream(packetBaos);
			os = zos;
		}
		else {
			packetBaos = new ByteArrayOutputStream();

			ByteBuffer2.writeInt(packetBaos, 58);

			ByteBuffer2.writeInt(packetBaos, 0);        // placeholder ! modify later

			os = packetBaos;
		}

		// the message-specific body
		ByteBuffer2.writeLong(os, this.senderUserid);
		ByteBuffer2.writeString(os, this.senderIconUrl);
		ByteBuffer2.writeString(os, this.senderNickname);

		// tailing fixed-length-fields
		ByteBuffer2.writeLong(os, this.msgId);
		ByteBuffer2.writeLong(os, this.timestamp);

		if (needCompress) {
			// finish must come before toByteArray so the deflated tail reaches packetBaos.
			zos.finish();
			zos.close();
		}

        final byte[] ret = packetBaos.toByteArray();

		packetBaos.close();

		// Patches the length placeholder at offset 4 with the size of everything after the 8-byte
		// header.
		ByteBuffer2.writeInt(ret, 4, ret.length - 8);
        return ret;
	}

	@Override
	public int getType() {
		return 58;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encodePacket(false);
	}

	public long getSenderUserid() {
		return this.senderUserid;
	}

	@Override
	public String toString() {
		return "TimeLineNewAbstractMessage<senderUserid:"+senderUserid+", senderIconUrl:"+senderIconUrl+", senderNickname:"+senderNickname+">";
	}
}
