/*
 * Wraps an optional TimeLinePicLayoutBean in a length-prefixed block. parse reads the int length
 * and then the nested layout, while writeTo buffers the layout to measure it before writing the
 * prefix.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class TimeLineGetBadgeBean implements JsonConvertible {
	public TimeLinePicLayoutBean badgeLayout;

	public TimeLineGetBadgeBean(TimeLinePicLayoutBean badgeLayout) {
		this.badgeLayout = badgeLayout;
	}

	public static TimeLineGetBadgeBean parse(ByteBuffer2 bb) throws UnsupportedEncodingException {

		TimeLineGetBadgeBean tlgb = null;

		int tlgbLen = bb.readInt();
		// A zero length yields null rather than an empty bean.
		if (tlgbLen != 0) {
			final int tlgbEnd = bb.position + tlgbLen;

			TimeLinePicLayoutBean b = null;
			if (bb.position < tlgbEnd) {
				b = TimeLinePicLayoutBean.parse(bb);
			}

			tlgb = new TimeLineGetBadgeBean(b);

			// Skips any bytes inside the block that the nested parse did not consume.
			bb.position = tlgbEnd;
		}

		return tlgb;
	}

	@Override
	public String toJson(){
		StringBuilder sb = new StringBuilder();
		this.appendJson(sb);

		return sb.toString();
	}

	public void writeTo(OutputStream os) throws IOException {

		ByteArrayOutputStream tlgbLenBaos = new ByteArrayOutputStream();

		if (this.badgeLayout == null) {
			// A null layout is written as int 0, so the block length is 4, not 0. parse then
			// returns a bean whose layout is null.
			ByteBuffer2.writeInt(tlgbLenBaos, 0);
		}
		else {
			this.badgeLayout.writeTo(tlgbLenBaos);
		}

		final int tlgbLen = tlgbLenBaos.size();

		ByteBuffer2.writeInt(os, tlgbLen);
		if (tlgbLen > 0) {
			os.write(tlgbLenBaos.toByteArray());
		}
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{");

		sb.append("\"badgeLayout\":");
		if (badgeLayout == null) {
			sb.append("{}");
		}
		else {
			badgeLayout.appendJson(sb);
		}

		sb.append("}");
	}

	@Override
	public String toString() {
		return "TimeLineGetBadgeBean{badgeLayout|"+this.badgeLayout+"}";
	}
}
