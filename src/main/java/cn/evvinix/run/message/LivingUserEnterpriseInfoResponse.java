/*
 * Represents the reply of message type 175, which carries an error code and an optional enterprise
 * entry and converts between the binary frame, JSON and a debug string. parseBody reads the fields
 * in the same order that serialize writes them, and both end the body with the message id and
 * timestamp. serialize writes an eight-byte header holding the type and a length placeholder,
 * optionally deflates the body, then fills in the length.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class LivingUserEnterpriseInfoResponse extends Message2 {
	protected short errCode;// 错误码
	protected EnterpriseEntryInfo enterpriseBean;

	public LivingUserEnterpriseInfoResponse() {
	}

	@Override
	public String toJson() {
		StringBuilder sBuilder = new StringBuilder();
		appendJson(sBuilder);
		return sBuilder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 stream, int bodyLength)
			throws UnsupportedEncodingException {
		// The last 16 bytes of the body are reserved for the id and timestamp longs, so end marks
		// where the optional fields stop. Each field is read only while the position is before
		// end, so a shorter body leaves the remaining fields at their defaults.
		int end = stream.position + bodyLength - 16;
		if (stream.position < end) {
			// errCode
			errCode = stream.readShort();
			if (stream.position < end) {
				// enterpriseBean
				enterpriseBean = EnterpriseEntryInfo.parse(stream);
			}
		}
		// Jumping to end skips any body bytes this class does not know, which keeps the trailing
		// id and timestamp aligned.
		stream.position = end;
		// read field MsgId
		msgId = stream.readLong();
		// read field timestamp
		timestamp = stream.readLong();
	}

	/**
	 * Append the json representaion of this object to the given StringBuilder.
	 * 
	 * @param sBuilder
	 */
	public void appendJson(StringBuilder sBuilder) {
		sBuilder.append("{");
		sBuilder.append("\"LivingUserEnterpriseInfoResponse\":{");
		// "errCode":{"name":"errCode","typeName":"short"} //错误码
		sBuilder.append("\"errCode\":").append(errCode);
		// ,"enterpriseBean":{"name":"enterpriseBean","typeName":"EnterpriseEntryInfo"}
		sBuilder.append(",\"enterpriseBean\":");
		// A missing entry is rendered as an empty object, so the enterpriseBean key is always
		// present.
		if (enterpriseBean == null) {
			sBuilder.append("{}");
		} else {
			enterpriseBean.appendJson(sBuilder);
		}
		sBuilder.append("}");
		sBuilder.append("}");
	}

	/**
	 *@param disableZip
	 *            设置为true以关闭压缩功能。
	 *@return 打包后的信息
	 *@throws IOException
	 */
	public byte[] serialize(boolean disableZip) throws IOException {
		byte[] pkg;
		ByteArrayOutputStream bout;
		OutputStream out;
		DeflaterOutputStream zout = null;
		// Compression needs both the caller's consent and type 175 being registered in
		// compressedTypes.
		boolean compressed = !disableZip && compressedTypes.containsKey(175);
		if (compressed) {
			bout = new ByteArrayOutputStream();
			// bitwise or 0x80000000
			ByteBuffer2.writeInt(bout, -2147483473);
			ByteBuffer2.writeInt(bout, 0);
			zout = new DeflaterOutputStream(bout);
			out = zout;
		} else {
			bout = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bout, 175);
			ByteBuffer2.writeInt(bout, 0);
			out = bout;
		}
		// write field errCode
		ByteBuffer2.writeShort(out, errCode);
		// write field enterpriseBean
		if (this.enterpriseBean == null) {
			// A null entry is written as a zero int in its slot.
			ByteBuffer2.writeInt(out, 0);
		} else {
			this.enterpriseBean.writeTo(out);
		}
		// write field MsgId
		ByteBuffer2.writeLong(out, msgId);
		// write field timestamp
		ByteBuffer2.writeLong(out, timestamp);
		if (compressed) {
			// finish must run before toByteArray, or the last deflated bytes stay buffered and the
			// frame is cut short.
			zout.finish();
			zout.close();
		}
		pkg = bout.toByteArray();
		bout.close();
		// Fills the length slot at offset 4 with the byte count after the eight-byte header. When
		// compression is on, this counts the compressed bytes.
		ByteBuffer2.writeInt(pkg, 4, pkg.length - 8);
		return pkg;
	}

	@Override
	public int getType() {
		return 175;
	}

	@Override
	public byte[] serialize() throws IOException {
		return serialize(false);
	}

	/**
	 * 返回错误码。
	 */
	@Override
	public short getErrCode() {
		return errCode;
	}

	public EnterpriseEntryInfo getEnterpriseBean() {
		return enterpriseBean;
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("LivingUserEnterpriseInfoResponse<errCode:")
				.append(errCode).append(", enterpriseBean:")
				.append(enterpriseBean).append(">").toString();
	}

}
