/*
 * Log report message of type 0x6C, carrying a GeneralLoginInfo block, a short op code and an array
 * of string parameters. submit only sends it; no listener is registered, and getListener keeps
 * Message2's null. encode and parseBody share one field order: general, op, a count followed by
 * that many strings, then the msgId/timestamp trailer.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.SocketConnector;

/**
 * 日志上报协议 消息类型：0x6C
 */

public class NotLoginLogReportRequest extends Message2 {
	protected GeneralLoginInfo general;
	protected short op;
	protected String[] params;

	public NotLoginLogReportRequest() {
	}

	public NotLoginLogReportRequest(GeneralLoginInfo general, short op,
			String[] params) {
		this.msgId = super.generateId();
		this.general = general;
		this.op = op;
		this.params = params;
	}

	public String toJson() {
		StringBuilder b = new StringBuilder();
		appendJson(b);
		return b.toString();
	}

	public void parseBody(ByteBuffer2 in, int remain)
			throws UnsupportedEncodingException {
		// Each field is read only while the position is before the 16-byte trailer, so a shorter
		// body leaves the later fields at their defaults.
		int guardPos = in.position + remain - 16;

		if (in.position < guardPos) {
			general = GeneralLoginInfo.read(in);
			if (in.position < guardPos) {
				op = in.readShort();
				if (in.position < guardPos) {
					int length = in.readInt();
					// The count is capped by the bytes left before the trailer, so a corrupt value
					// fails before the array is allocated.
					if (length < 0 || length > guardPos - in.position) {
						throw new RuntimeException("invalid element count: "
								+ length);
					}
					// A count of zero leaves params null, and appendJson prints that as [].
					this.params = length == 0 ? null
							: new String[length];
					for (int i = 0; i < length; i++) {
						params[i] = in.readString();
					}
				}
			}
		}

		in.position = guardPos;
		msgId = in.readLong();
		timestamp = in.readLong();
	}

	public void appendJson(StringBuilder b) {
		b.append("{\"NotLoginLogReportRequest\":{").append("\"general\":");
		if (general == null) {
			b.append("{}");
		} else {
			general.appendJson(b);
		}
		b.append(",\"op\":").append(op).append(",\"params\":");
		appendStrings(params, b);
		b.append("}}");
	}

	public byte[] encode(boolean disableCompress) throws IOException {
		OutputStream out = null;
		DeflaterOutputStream dout = null;
		ByteArrayOutputStream buffer;
		final boolean compress = (!disableCompress && Message2.compressedTypes
				.containsKey(0x6C));
		int lengthOffset = 4;
		if (compress) {
			buffer = new ByteArrayOutputStream();
			out = buffer;

			int type = 0x6C;
			type |= 0x80000000;
			ByteBuffer2.writeInt(out, type);
			ByteBuffer2.writeInt(out, 0); // message body length will be set
			// put here later

			dout = new DeflaterOutputStream(buffer);
			out = dout;
		} else {
			buffer = new ByteArrayOutputStream();
			out = buffer;
			ByteBuffer2.writeInt(out, 0x6C);
			ByteBuffer2.writeInt(out, 0); // message body length will be set
			// put here later
		}

		// A missing general block is written as one zero int.
		if (this.general == null) {
			ByteBuffer2.writeInt(out, 0);
		} else {
			this.general.writeTo(out);
		}
		ByteBuffer2.writeShort(out, op);

		// A null params array is written as count 0, which parseBody reads back as null.
		int size1 = params != null ? params.length : 0;
		ByteBuffer2.writeInt(out, size1);
		for (int i = 0; i < size1; i++) {
			ByteBuffer2.writeString(out, params[i]);
		}

		ByteBuffer2.writeLong(out, msgId);
		ByteBuffer2.writeLong(out, timestamp);

		if (compress) {
			dout.finish();
			dout.close();
		}

		byte[] bytes = buffer.toByteArray();
		buffer.close();

		ByteBuffer2.writeInt(bytes, lengthOffset, bytes.length - 8);
		return bytes;
	}

	@Override
	public int getType() {
		return 0x6C;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	public void submit() {
		// Unlike MonthsActivityListRequest, nothing is registered under msgId, so no reply is tied
		// to this message.
		SocketConnector.getInstance().sendMsg(this);
	}

	public String toString() {
		return "NotLoginLogReportRequest<general:" + general + ", op:" + op
				+ ", params:" + params + ">";
	}

}
