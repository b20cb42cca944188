/*
 * Represents the reply of type 22 to a logout, holding only an error code where 0 means success.
 * parseBody reads the code if the body has room for it before the trailing id and timestamp.
 * serialize writes the code in the same position, behind the eight-byte header. The class defines
 * no listener or submit of its own; it only carries and converts the data.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

public class LogoutResponseMessage extends Message2 {
	protected short errCode;// 错误码 0：成功；

	public LogoutResponseMessage() {
	}

	@Override
	public String toJson() {
		StringBuilder sBuilder = new StringBuilder();
		appendJson(sBuilder);
		return sBuilder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 stream, int bodyLength) {
		// A body of exactly 16 bytes holds no error code. In that case errCode stays 0, which
		// reads as success.
		int end = stream.position + bodyLength - 16;
		if (stream.position < end) {
			// errCode
			errCode = stream.readShort();
		}
		// Skips any extra bytes after the error code so the id and timestamp are read correctly.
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
		sBuilder.append("\"LogoutResponseMessage\":{");
		// "errCode":{"name":"errCode","typeName":"short"} //错误码 0：成功；
		sBuilder.append("\"errCode\":").append(errCode);
		sBuilder.append("}");
		sBuilder.append("}");
	}

	/**
	 * @param disableZip
	 *            设置为true以关闭压缩功能。
	 * 
	 * @return 打包后的信息
	 * 
	 * @throws IOException
	 */
	public byte[] serialize(boolean disableZip) throws IOException {
		byte[] pkg;
		ByteArrayOutputStream bout;
		OutputStream out;
		DeflaterOutputStream zout = null;
		// Compression is used only when the caller allows it and type 22 is registered in
		// compressedTypes.
		boolean compressed = !disableZip && compressedTypes.containsKey(22);
		if (compressed) {
			bout = new ByteArrayOutputStream();
			// bitwise or 0x80000000
			ByteBuffer2.writeInt(bout, -2147483626);
			ByteBuffer2.writeInt(bout, 0);
			zout = new DeflaterOutputStream(bout);
			out = zout;
		} else {
			bout = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bout, 22);
			ByteBuffer2.writeInt(bout, 0);
			out = bout;
		}
		// write field errCode
		ByteBuffer2.writeShort(out, errCode);
		// write field MsgId
		ByteBuffer2.writeLong(out, msgId);
		// write field timestamp
		ByteBuffer2.writeLong(out, timestamp);
		if (compressed) {
			// finish must precede toByteArray so the compressed body is complete.
			zout.finish();
			zout.close();
		}
		pkg = bout.toByteArray();
		bout.close();
		// Fills the length slot with the frame size minus the eight header bytes, which is the
		// compressed size when deflating.
		ByteBuffer2.writeInt(pkg, 4, pkg.length - 8);
		return pkg;
	}

	@Override
	public int getType() {
		return 22;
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

	@Override
	public String toString() {
		return new StringBuilder().append("LogoutResponseMessage<errCode:")
				.append(errCode).append(">").toString();
	}

}
