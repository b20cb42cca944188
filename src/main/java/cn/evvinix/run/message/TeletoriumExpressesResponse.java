/*
 * Decodes and encodes message type 86, the reply that holds an error code and a list of
 * TimeLineStartActivityBean records. The records are parsed from or written to the same buffer one
 * after another, preceded by their count, and the msgId and timestamp trailer follows them.
 * appendJson renders the list through Message2.appendList.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class TeletoriumExpressesResponse extends Message2 {
	protected short errCode;
	/**
	 * This is null when absent or when the count is zero; encode writes either case as count 0.
	 */
	protected List<TimeLineStartActivityBean> contents;


	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		appendJson(builder);
		return builder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 bb, int bodySize) throws UnsupportedEncodingException {
		int oldPos = bb.position;

		int remain = oldPos + bodySize - 16;

		if(bb.position < remain) {
			errCode = bb.readShort();

			if(bb.position < remain) {
				int arrayLen = bb.readInt();
				// The bound allows one element per four bytes before remain, the width of the zero
				// int that encode writes for a null element. A negative or larger count throws.
				if(arrayLen < 0 || arrayLen > (remain - bb.position) / 4) {
					throw new IllegalArgumentException("Invalid array length: " + arrayLen);
				}
				contents = arrayLen == 0 ? null : new ArrayList<TimeLineStartActivityBean>(arrayLen);
				for(int i = 0; i < arrayLen; i++) {
					// Each parse advances bb past its record, so the elements are read back to
					// back.
					contents.add(TimeLineStartActivityBean.parse(bb));
				}

			}
		}

		// Skipping to remain puts the trailer reads at the last 16 bytes, whatever the records
		// consumed.
		bb.position = remain;
		msgId = bb.readLong();
		timestamp = bb.readLong();
	}

	public void appendJson(StringBuilder builder) {
		builder.append("{").append("\"TeletoriumExpressesResponse\":{").append("\"errCode\":").append(errCode)
			.append(",").append("\"contents\":");
				Message2.appendList(contents, builder);
			builder.append("}").append("}");
	}

	public byte[] encode(boolean forceUncompressed) throws IOException {
		boolean useDeflater = false;
		if(!forceUncompressed) {
			if(compressedTypes.containsKey(86)) {
				useDeflater = true;
			}
		}

		ByteArrayOutputStream baos = null;
		OutputStream rootStream = null;
		DeflaterOutputStream deflater = null;

		if(useDeflater) {
			baos = new ByteArrayOutputStream();
			rootStream = baos;

			ByteBuffer2.writeInt(rootStream, 86 | 0x80000000);
			ByteBuffer2.writeInt(rootStream, 0);	// size not known yet

			deflater = new DeflaterOutputStream(baos);
			rootStream = deflater;
		} else {
			baos = new ByteArrayOutputStream();
			rootStream = baos;

			ByteBuffer2.writeInt(rootStream, 86);
			ByteBuffer2.writeInt(rootStream, 0);	// size not known yet
		}

		OutputStream hStream = rootStream;
		ByteBuffer2.writeShort(hStream, errCode);

		int arrayLen = contents != null ? contents.size() : 0;
		ByteBuffer2.writeInt(hStream, arrayLen);
		for(int i = 0; i < arrayLen; i++) {
			// A null entry becomes a four-byte zero in place of a record.
			if(contents.get(i) == null) {
				ByteBuffer2.writeInt(hStream, 0);
			} else {
				contents.get(i).write(hStream);
			}
		}
		ByteBuffer2.writeLong(hStream, msgId);
		ByteBuffer2.writeLong(hStream, timestamp);

		if(useDeflater) {
			deflater.finish();
			deflater.close();
		}

		byte[] content = baos.toByteArray();
		baos.close();
		// The size covers everything after the 8-byte header and is written at offset 4.
		int contentSize = content.length - 8;
		ByteBuffer2.writeInt(content, 4, contentSize);

		return content;
	}

	@Override
	public int getType() {
		return 86;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public short getErrCode() {
		return errCode;
	}

	public List<TimeLineStartActivityBean> getContents() {
		return contents;
	}


	@Override
	public String toString() {
		return "TeletoriumExpressesResponse<" + "errCode:" + errCode + ", " + "contents:" + contents + ">";
	}
}
