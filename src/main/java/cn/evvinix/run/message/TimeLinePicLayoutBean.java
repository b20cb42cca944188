/*
 * Encodes a layout record of a boolean, five shorts and a list of TimeLinePicInfoBean entries as
 * one length-prefixed block. It decodes the block with each field optional up to the block end.
 * The list is written as an int count followed by each entry's own length-prefixed block, which
 * TimeLinePicInfoBean.parseList reads back.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class TimeLinePicLayoutBean implements JsonConvertible {
	public boolean cutPic;
	public short colNum;
	public short width;
	public short height;
	public short paddingX;
	public short paddingY;
	public List<TimeLinePicInfoBean> badgeURLs;

	public TimeLinePicLayoutBean(boolean cutPic, short colNum, short width,	short height, short paddingX, short paddingY, List<TimeLinePicInfoBean> badgeURLs) {
		this.cutPic = cutPic;
		this.colNum = colNum;
		this.width = width;
		this.height = height;
		this.paddingX = paddingX;
		this.paddingY = paddingY;
		this.badgeURLs = badgeURLs;
	}

	public static TimeLinePicLayoutBean parse(ByteBuffer2 bb) throws UnsupportedEncodingException {

		TimeLinePicLayoutBean tlplb = null;

		int tlplbLen = bb.readInt();
		// A zero length returns null. TimeLineGetBadgeBean and TimeLinePhotosBean write int 0 for
		// a null layout, and this check reads it back as null.
		if (tlplbLen != 0) {
			final int tlplbEnd = bb.position + tlplbLen;

			boolean cutPic = false;
			if (bb.position < tlplbEnd) {
				cutPic = bb.readBoolean();
			}

			short colNum = 0;
			if (bb.position < tlplbEnd) {
				colNum = bb.readShort();
			}

			short width = 0;
			if (bb.position < tlplbEnd) {
				width = bb.readShort();
			}

			short height = 0;
			if (bb.position < tlplbEnd) {
				height = bb.readShort();
			}

			short paddingX = 0;
			if (bb.position < tlplbEnd) {
				paddingX = bb.readShort();
			}

			short paddingY = 0;
			if (bb.position < tlplbEnd) {
				paddingY = bb.readShort();
			}

			List<TimeLinePicInfoBean> badgeURLs = null;
			// The list is parsed only when bytes remain. A block that ends after paddingY leaves
			// badgeURLs null, while a written count of 0 gives an empty list.
			if (bb.position < tlplbEnd) {
				badgeURLs = TimeLinePicInfoBean.parseList(bb);
			}

			tlplb = new TimeLinePicLayoutBean(cutPic, colNum, width, height, paddingX, paddingY, badgeURLs);

			// Skips anything inside the block that lies past the list.
			bb.position = tlplbEnd;
		}

		return tlplb;
	}

	@Override
	public String toJson(){
		StringBuilder sb = new StringBuilder();
		this.appendJson(sb);

		return sb.toString();
	}

	public void writeTo(OutputStream os) throws IOException {

		ByteArrayOutputStream tlplbLenBaos = new ByteArrayOutputStream();

		ByteBuffer2.writeBoolean(tlplbLenBaos, this.cutPic);

		ByteBuffer2.writeShort(tlplbLenBaos, this.colNum);

		ByteBuffer2.writeShort(tlplbLenBaos, this.width);

		ByteBuffer2.writeShort(tlplbLenBaos, this.height);

		ByteBuffer2.writeShort(tlplbLenBaos, this.paddingX);

		ByteBuffer2.writeShort(tlplbLenBaos, this.paddingY);

		{
			// A null list is written as count 0, so it reads back as an empty list rather than
			// null.
			final int len = (this.badgeURLs == null ? 0 : this.badgeURLs.size());

			ByteBuffer2.writeInt(tlplbLenBaos, len);

			for (int i = 0; i < len; i++) {
				final TimeLinePicInfoBean fb = this.badgeURLs.get(i);
				// Null elements become int 0, which TimeLinePicInfoBean.parse turns back into null
				// entries.
				if (fb == null) {
					ByteBuffer2.writeInt(tlplbLenBaos, 0);
				}
				else {
					fb.writeTo(tlplbLenBaos);
				}
			}
		}

		// The prefix covers every field including the list, so a reader can skip the whole layout
		// by its length.
		final int tlplbLen = tlplbLenBaos.size();

		ByteBuffer2.writeInt(os, tlplbLen);
		if (tlplbLen > 0) {
			os.write(tlplbLenBaos.toByteArray());
		}
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{");

		sb.append("\"cutPic\":").append(cutPic);

		sb.append(",\"colNum\":").append(colNum);

		sb.append(",\"width\":").append(width);

		sb.append(",\"height\":").append(height);

		sb.append(",\"paddingX\":").append(paddingX);

		sb.append(",\"paddingY\":").append(paddingY);

		sb.append(",\"badgeURLs\":");
		Message2.appendList(this.badgeURLs, sb);

		sb.append("}");
	}

	@Override
	public String toString() {
		return "TimeLinePicLayoutBean{cutPic|"+this.cutPic+";colNum|"+this.colNum+";width|"+this.width+";height|"+this.height+";paddingX|"+this.paddingX+";paddingY|"+this.paddingY+";badgeURLs|"+this.badgeURLs+"}";
	}
}
