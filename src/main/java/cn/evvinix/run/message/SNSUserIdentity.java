/*
 * Pairs a third-party user id string with an integer platform code, and converts it to and from a
 * length-prefixed binary block and to JSON. write buffers uid then platform and emits their byte
 * count followed by the bytes. read uses that count to bound its reads and returns null when the
 * count is zero.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class SNSUserIdentity implements JsonConvertible {

	public String uid;
	public int platform;

	/**
	 * @param uid
	 *            第三方id
	 * @param platform
	 *            第三方平台标识
	 */
	public SNSUserIdentity(String uid, int platform) {
		this.uid = uid;
		this.platform = platform;
	}

	public static SNSUserIdentity read(ByteBuffer2 stream)
			throws UnsupportedEncodingException {
		SNSUserIdentity value = null;
		int len = stream.readInt();
		if (len != 0) {
			// endPos bounds the block, so a short block leaves platform at 0 and the final seek
			// skips any extra bytes.
			int endPos = stream.position + len;
			String uid = null;
			int platform = 0;
			if (stream.position < endPos)
				uid = stream.readString();
			if (stream.position < endPos)
				platform = stream.readInt();
			value = new SNSUserIdentity(uid, platform);
			stream.position = endPos;
		}
		return value;
	}

	public String toJson() {
		StringBuilder sbuilder = new StringBuilder();
		appendJson(sbuilder);
		return sbuilder.toString();
	}

	public void write(OutputStream out) throws IOException {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();

		ByteBuffer2.writeString(bs, uid);
		ByteBuffer2.writeInt(bs, platform);

		// The fields are buffered first because the length prefix has to be known before the bytes
		// can follow it.
		int len = bs.size();
		ByteBuffer2.writeInt(out, len);
		if (len > 0)
			out.write(bs.toByteArray());
	}

	public void appendJson(StringBuilder sbuilder) {
		sbuilder.append("{\"uid\":")
				.append(Message2.quoteJson(uid))

				.append(",\"platform\":").append(platform).append("}");
	}

	@Override
	public String toString() {
		return "SNSUserIdentity{uid|" + uid + ";platform|" + platform + "}";
	}
}
