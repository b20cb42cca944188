/*
 * Encodes and sends a type 149 message holding a string id and an optional MusicBean, and decodes
 * the same layout. Only the implicit constructor exists, so in the shown code msgId is set only by
 * parseBody. submit sends without registering any reply listener.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.*;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class UpdateRuningPlayingMusictRequest extends Message2 {
	protected String typeActivityId;
	protected MusicBean music;

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 body, int datalen)
			throws UnsupportedEncodingException {

		// msgId and timestamp take the last 16 bytes
		int restend = body.position + datalen - 16;
		if (body.position < restend) {
			typeActivityId = body.readString();

			// music is read only if bytes remain after the string. MusicBean.parse consumes its
			// own encoding from the buffer.
			if (body.position < restend) {
				music = MusicBean.parse(body);
			}
		}
		// Moving to restend skips unknown trailing fields so the trailer is read from the right
		// place.
		body.position = restend;

		this.msgId = body.readLong();
		this.timestamp = body.readLong();
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{\"UpdateRuningPlayingMusictRequest\":");
		sb.append("{\"typeActivityId\":").append(
				Message2.quoteJson(this.typeActivityId));
		sb.append(",\"music\":");
		// An absent music still yields an object, {}, so the JSON shape does not change with null.
		if (music == null) {
			sb.append("{}");
		} else {
			music.appendJson(sb);
		}
		sb.append("}");
		sb.append("}");
	}

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	public byte[] encode(boolean disableCompress) throws IOException {
		ByteArrayOutputStream bao = null;
		boolean useCompress = false;
		// Compression applies only to types in compressedTypes, and only when it is not disabled.
		if (!disableCompress && compressedTypes.containsKey(TYPE))
			useCompress = true;

		OutputStream out = null;
		DeflaterOutputStream compressor = null;
		if (useCompress) {
			bao = new ByteArrayOutputStream();
			// high bit flags a compressed body
			ByteBuffer2.writeInt(bao, 0x80000000 | TYPE);
			// This is a placeholder for the body length, filled in at offset 4.
			ByteBuffer2.writeInt(bao, 0);
			compressor = new DeflaterOutputStream(bao);
			out = compressor;
		} else {
			bao = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bao, TYPE);
			ByteBuffer2.writeInt(bao, 0);
			out = bao;
		}

		ByteBuffer2.writeString(out, this.typeActivityId);
		// A null music is written as an int 0 in its place, so the trailer still follows directly.
		if (music == null) {
			ByteBuffer2.writeInt(out, 0);
		} else {
			music.write(out);
		}

		ByteBuffer2.writeLong(out, msgId);
		ByteBuffer2.writeLong(out, timestamp);

		if (useCompress) {
			// The deflater must finish before bao is copied, or its tail is lost.
			compressor.finish();
			compressor.close();
		}

		byte[] data = bao.toByteArray();
		bao.close();
		// The byte count after the 8-byte header goes into offset 4.
		ByteBuffer2.writeInt(data, 4, data.length - 8);

		return data;
	}

	@Override
	public void submit() {
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return "UpdateRuningPlayingMusictRequest<typeActivityId:"
				+ typeActivityId + ", music:" + music + ">";
	}

	public static final int TYPE = 149;
}
