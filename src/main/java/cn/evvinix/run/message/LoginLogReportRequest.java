/*
 * Carries a log report of type 107: an operation code and a variable list of string parameters
 * whose meaning depends on the code. submit hands it straight to the socket connector without
 * registering a reply listener. serialize writes the params as a count followed by each string,
 * and parseBody reverses this. As in the other messages, the last 16 bytes of the body are
 * reserved for the id and timestamp.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.SocketConnector;

public class LoginLogReportRequest extends Message2 {
	protected short op;// 1-验证码已发送，2-用户主动更改过手机号，3-进行数据检测填写第几步
	protected String[] params;// 参数1-1为手机号，2为旧手机号和新手机号，3为第几步

	public LoginLogReportRequest() {
	}

	/**
	 * Varargs lets callers pass any number of parameters. The array is kept as given, and a fresh
	 * message id is assigned.
	 */
	public LoginLogReportRequest(short op, String... params) {
		msgId = super.generateId();
		this.op = op;
		this.params = params;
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
		// end excludes the trailing id and timestamp, so op and params are each read only if the
		// body reaches them.
		int end = stream.position + bodyLength - 16;
		if (stream.position < end) {
			// op
			op = stream.readShort();
			if (stream.position < end) {
				// params
				int paramsLen = stream.readInt();
				// A count of 0 yields null rather than an empty array, so an empty params array
				// round-trips as null.
				if (paramsLen == 0)
					params = null;
				else {
					params = new String[paramsLen];
					for (int i = 0; i < paramsLen; i++) {
						params[i] = stream.readString();
					}
				}
			}
		}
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
		sBuilder.append("\"LoginLogReportRequest\":{");
		// "op":{"name":"op","typeName":"short"}
		// //1-验证码已发送，2-用户主动更改过手机号，3-进行数据检测填写第几步
		sBuilder.append("\"op\":").append(op);
		// ,"params":{"name":"params","typeName":"String[]"}
		// //参数1-1为手机号，2为旧手机号和新手机号，3为第几步
		sBuilder.append(",\"params\":");
		appendStrings(params, sBuilder);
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
		boolean compressed = !disableZip && compressedTypes.containsKey(107);
		if (compressed) {
			bout = new ByteArrayOutputStream();
			// bitwise or 0x80000000
			ByteBuffer2.writeInt(bout, -2147483541);
			ByteBuffer2.writeInt(bout, 0);
			zout = new DeflaterOutputStream(bout);
			out = zout;
		} else {
			bout = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bout, 107);
			ByteBuffer2.writeInt(bout, 0);
			out = bout;
		}
		// write field op
		ByteBuffer2.writeShort(out, op);
		// write field params
		if (this.params != null) {
			ByteBuffer2.writeInt(out, params.length);

			// Each string is written in array order, matching the index order parseBody fills.
			for (int i = 0, len = params.length; i < len; i++) {
				ByteBuffer2.writeString(out, params[i]);
			}
		} else {
			ByteBuffer2.writeInt(out, 0);
		}
		// write field MsgId
		ByteBuffer2.writeLong(out, msgId);
		// write field timestamp
		ByteBuffer2.writeLong(out, timestamp);
		if (compressed) {
			// finish flushes the deflater so no compressed bytes are lost before toByteArray.
			zout.finish();
			zout.close();
		}
		pkg = bout.toByteArray();
		bout.close();
		// Fills the length slot with the frame size minus the eight header bytes.
		ByteBuffer2.writeInt(pkg, 4, pkg.length - 8);
		return pkg;
	}

	@Override
	public int getType() {
		return 107;
	}

	@Override
	public byte[] serialize() throws IOException {
		return serialize(false);
	}

	@Override
	public void submit() {
		// Unlike the entrance and logout requests, no ack listener is registered before sending.
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return new StringBuilder().append("LoginLogReportRequest<op:")
				.append(op).append(", params:").append(params).append(">")
				.toString();
	}
}
