/*
 * Stores an int auth type and four strings (real name, evidence, mobile verification code and
 * password) and moves them through a length-prefixed binary record and flat JSON. writeTo writes a
 * 4-byte size and then the fields. parse reads the size, reads the fields that fit, and leaves the
 * stream at the record's end. A zero size makes parse return null.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class EnterpriseUserAuthInfo implements JsonConvertible {
	public int authType;
	public String realName;
	public String evidence;
	public String mobileVeriCode;
	public String pwd;

	public EnterpriseUserAuthInfo(int authType, String realName,
			String evidence, String mobileVeriCode, String pwd) {
		this.authType = authType;
		this.realName = realName;
		this.evidence = evidence;
		this.mobileVeriCode = mobileVeriCode;
		this.pwd = pwd;
	}

	public static EnterpriseUserAuthInfo parse(ByteBuffer2 stream)
			throws UnsupportedEncodingException {
		EnterpriseUserAuthInfo info = null;
		// A zero size means no record body follows, and parse returns null at once.
		int i = stream.readInt();
		if (i == 0)
			return info;
		// j is the position just past the record, used to bound each read below.
		int j = i + stream.position;
		// authType falls back to 0 when the record has no bytes left for it.
		int authType = stream.position < j ? stream.readInt()
				: 0;
		String realName = null;
		// Later strings are read only while bytes remain, so a short record leaves them null.
		if (stream.position < j)
			realName = stream.readString();
		String evidence = null;
		if (stream.position < j)
			evidence = stream.readString();
		String mobileVeriCode = null;
		if (stream.position < j)
			mobileVeriCode = stream.readString();
		String pwd = null;
		if (stream.position < j)
			pwd = stream.readString();
		info = new EnterpriseUserAuthInfo(authType,
				realName, evidence, mobileVeriCode, pwd);
		// Moves to j so that any extra record bytes are skipped for the caller's next read.
		stream.position = j;
		return info;
	}

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	public void writeTo(OutputStream out) throws IOException {
		// The fields are buffered first so their total size can be written ahead of them.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		ByteBuffer2.writeInt(buffer, this.authType);
		ByteBuffer2.writeString(buffer, this.realName);
		ByteBuffer2.writeString(buffer, this.evidence);
		ByteBuffer2.writeString(buffer,
				this.mobileVeriCode);
		ByteBuffer2.writeString(buffer, this.pwd);
		int i = buffer.size();
		// For example, a 24-byte buffer writes the int 24 and then those 24 bytes, which parse
		// reads back with j set 24 bytes ahead.
		ByteBuffer2.writeInt(out, i);
		if (i > 0)
			out.write(buffer.toByteArray());
	}

	/**
	 * authType is written as a bare number, and each string goes through Message2.quoteJson.
	 */
	public void appendJson(StringBuilder sb) {
		sb.append("{\"authType\":").append(this.authType)
				.append(",\"realName\":")
				.append(Message2.quoteJson(this.realName))
				.append(",\"evidence\":")
				.append(Message2.quoteJson(this.evidence))
				.append(",\"mobileVeriCode\":")
				.append(Message2.quoteJson(this.mobileVeriCode))
				.append(",\"pwd\":").append(Message2.quoteJson(this.pwd))
				.append("}");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("EnterpriseUserAuthInfo").append("{");
		sb.append("authType").append("|").append(this.authType);
		sb.append(";").append("realName").append("|")
				.append(this.realName);
		sb.append(";").append("evidence").append("|")
				.append(this.evidence);
		sb.append(";").append("mobileVeriCode").append("|")
				.append(this.mobileVeriCode);
		sb.append(";").append("pwd").append("|")
				.append(this.pwd);
		sb.append("}");
		return sb.toString();
	}
}
