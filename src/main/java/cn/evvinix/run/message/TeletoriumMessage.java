/*
 * Decodes and encodes message type 46, which carries an error code and one nested LiveContentBean;
 * TeletoriumChatRequest's listener is typed for it. The body is the short error code, the nested
 * record, then the msgId and timestamp longs. A type word and a size word frame it, and the size
 * word is patched after writing.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class TeletoriumMessage extends Message2 {
	protected short errCode;
	protected LiveContentBean liveContent;


	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		appendJson(builder);
		return builder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 bb, int bodySize) throws UnsupportedEncodingException {
		int oldPos = bb.position;

		// The trailing 16 bytes are reserved for msgId and timestamp.
		int remain = oldPos + bodySize - 16;

		if(bb.position < remain) {
			errCode = bb.readShort();

			if(bb.position < remain) {
				// Reads the nested record from bb; any bytes it leaves unread before remain are
				// skipped below.
				liveContent = LiveContentBean.parse(bb);

			}
		}

		bb.position = remain;
		msgId = bb.readLong();
		timestamp = bb.readLong();
	}

	public void appendJson(StringBuilder builder) {
		builder.append("{").append("\"TeletoriumMessage\":{").append("\"errCode\":").append(errCode)
			.append(",").append("\"liveContent\":");
				// A null liveContent appears as an empty JSON object.
				if(liveContent == null) {
					builder.append("{}");
				} else {
					liveContent.appendJson(builder);
				}
			builder.append("}").append("}");
	}

	public byte[] encode(boolean forceUncompressed) throws IOException {
		boolean useDeflater = false;
		if(!forceUncompressed) {
			if(compressedTypes.containsKey(46)) {
				useDeflater = true;
			}
		}

		ByteArrayOutputStream baos = null;
		OutputStream rootStream = null;
		DeflaterOutputStream deflater = null;

		if(useDeflater) {
			baos = new ByteArrayOutputStream();
			rootStream = baos;

			// The high bit flags the deflated body.
			ByteBuffer2.writeInt(rootStream, 46 | 0x80000000);
			ByteBuffer2.writeInt(rootStream, 0);	// size not known yet

			deflater = new DeflaterOutputStream(baos);
			rootStream = deflater;
		} else {
			baos = new ByteArrayOutputStream();
			rootStream = baos;

			ByteBuffer2.writeInt(rootStream, 46);
			ByteBuffer2.writeInt(rootStream, 0);	// size not known yet
		}

		OutputStream hStream = rootStream;
		ByteBuffer2.writeShort(hStream, errCode);
		// A null liveContent is sent as a four-byte zero in place of the nested record.
		if(liveContent == null) {
			ByteBuffer2.writeInt(hStream, 0);
		} else {
			liveContent.writeTo(hStream);
		}

		ByteBuffer2.writeLong(hStream, msgId);
		ByteBuffer2.writeLong(hStream, timestamp);

		if(useDeflater) {
			deflater.finish();
			deflater.close();
		}

		byte[] content = baos.toByteArray();
		baos.close();
		// Uncompressed with no liveContent, this is 2+4+8+8 = 22 bytes after the 8-byte header.
		int contentSize = content.length - 8;
		ByteBuffer2.writeInt(content, 4, contentSize);

		return content;
	}

	@Override
	public int getType() {
		return 46;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public short getErrCode() {
		return errCode;
	}

	public LiveContentBean getLiveContent() {
		return liveContent;
	}


	@Override
	public String toString() {
		return "TeletoriumMessage<" + "errCode:" + errCode + ", " + "liveContent:" + liveContent + ">";
	}
}
