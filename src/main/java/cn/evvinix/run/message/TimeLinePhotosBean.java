/*
 * Encodes a comment string plus an optional TimeLinePicLayoutBean as one length-prefixed block and
 * decodes it back, reading each field only while the block has bytes left.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class TimeLinePhotosBean implements JsonConvertible {
	public String comment;
	public TimeLinePicLayoutBean photoLayout;

	public TimeLinePhotosBean(String comment, TimeLinePicLayoutBean photoLayout) {
		this.comment = comment;
		this.photoLayout = photoLayout;
	}

	public static TimeLinePhotosBean parse(ByteBuffer2 bb) throws UnsupportedEncodingException {

		TimeLinePhotosBean tlpb = null;

		int tlpbLen = bb.readInt();
		// Length 0 means no bean and returns null. Otherwise, fields missing from a short block
		// stay null.
		if (tlpbLen != 0) {
			final int tlpbEnd = bb.position + tlpbLen;

			String comment = null;
			if (bb.position < tlpbEnd) {
				comment = bb.readString();
			}

			TimeLinePicLayoutBean b = null;
			if (bb.position < tlpbEnd) {
				b = TimeLinePicLayoutBean.parse(bb);
			}

			tlpb = new TimeLinePhotosBean(comment, b);

			// Moves to the declared end so unread trailing bytes inside the block are skipped.
			bb.position = tlpbEnd;
		}

		return tlpb;
	}

	@Override
	public String toJson(){
		StringBuilder sb = new StringBuilder();
		this.appendJson(sb);

		return sb.toString();
	}

	public void writeTo(OutputStream os) throws IOException {

		// The body is buffered first because the length prefix must be known before the bytes are
		// written.
		ByteArrayOutputStream tlpbLenBaos = new ByteArrayOutputStream();

		ByteBuffer2.writeString(tlpbLenBaos, this.comment);

		if (this.photoLayout == null) {
			// Int 0 stands for a null layout, and TimeLinePicLayoutBean.parse reads it back as
			// null.
			ByteBuffer2.writeInt(tlpbLenBaos, 0);
		}
		else {
			this.photoLayout.writeTo(tlpbLenBaos);
		}

		final int tlpbLen = tlpbLenBaos.size();

		ByteBuffer2.writeInt(os, tlpbLen);
		if (tlpbLen > 0) {
			os.write(tlpbLenBaos.toByteArray());
		}
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{");

		sb.append("\"comment\":").append(Message2.quoteJson(comment));

		sb.append(",\"photoLayout\":");
		if (photoLayout == null) {
			sb.append("{}");
		}
		else {
			photoLayout.appendJson(sb);
		}

		sb.append("}");
	}

	@Override
	public String toString() {
		return "TimeLinePhotosBean{comment|"+this.comment+";photoLayout|"+this.photoLayout+"}";
	}
}
