/*
 * Decodes and encodes a type 10 message holding the userid field from UserMessage, an error code
 * and an optional UserBaseInfoBean, in that order, followed by msgId and timestamp. Each field is
 * read only if bytes remain after the one before it. A short body therefore fills a prefix of the
 * fields and leaves the rest at 0 or null.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class UpdateUserBaseInfoResponseMessage extends UserMessage {

	protected short errCode;
	protected UserBaseInfoBean userInfo;

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 body, int datalen) throws UnsupportedEncodingException {

		// msgId and timestamp take the last 16 bytes
		int restend = body.position + datalen - 16;
		if (body.position < restend) {
			userid = body.readLong();

			if (body.position < restend) {
				errCode = body.readShort();

				// userInfo carries its own length prefix, and a zero prefix, as written for a null
				// bean, comes back as null.
				if (body.position < restend) {
					userInfo = UserBaseInfoBean.read(body);
				}
			}
		}
		// Moving to restend skips unknown trailing bytes before the trailer.
		body.position = restend;

		this.msgId = body.readLong();
		this.timestamp = body.readLong();
	}

	@Override
	public void appendJson(StringBuilder sb) {
		sb.append("{\"UpdateUserBaseInfoResponseMessage\":");
		// userid is quoted, so JSON readers get its exact 64-bit digits as a string.
		sb.append("{\"userid\":").append("\"").append(this.userid).append("\"");
		sb.append(",\"errCode\":").append(this.errCode);
		sb.append(",\"userInfo\":");
		// A null bean still yields {}, so the JSON shape stays fixed.
		if (this.userInfo == null) {
			sb.append("{}");
		} else {
			this.userInfo.appendJson(sb);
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

	@Override
	public byte[] encode(boolean disableCompress) throws IOException {
		ByteArrayOutputStream bao = null;
		boolean useCompress = false;
		// The body is deflated only for types in compressedTypes, and only when compression is not
		// disabled.
		if (!disableCompress && compressedTypes.containsKey(TYPE))
			useCompress = true;

		OutputStream out = null;
		DeflaterOutputStream compressor = null;
		if (useCompress) {
			bao = new ByteArrayOutputStream();
			// high bit flags a compressed body
			ByteBuffer2.writeInt(bao, 0x80000000 | TYPE);
            // This is a length placeholder, filled in at offset 4 below.
            ByteBuffer2.writeInt(bao, 0);
			compressor = new DeflaterOutputStream(bao);
			out = compressor;
		} else {
			bao = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(bao, TYPE);
            ByteBuffer2.writeInt(bao, 0);
			out = bao;
		}

		ByteBuffer2.writeLong(out, userid);
		ByteBuffer2.writeShort(out, errCode);
		// The int 0 stands for no bean and matches the zero-length case in UserBaseInfoBean.read.
		if (userInfo == null) {
			ByteBuffer2.writeInt(out, 0);
		} else {
			userInfo.write(out);
		}

		ByteBuffer2.writeLong(out, msgId);
		ByteBuffer2.writeLong(out, timestamp);

		if (useCompress) {
			// The deflater must finish before bao is copied.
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
	public short getErrCode() {
		return errCode;
	}

	public UserBaseInfoBean getUserInfo() {
		return userInfo;
	}

	@Override
	public String toString() {
		return "UpdateUserBaseInfoResponseMessage<userid:" + userid + ", errCode:" + errCode + ", userInfo:" + userInfo + ">";
	}

	public static final int TYPE = 10;

}
