/*
 * Holds the reply of type 112: an error code, where 0 means success, followed by five strings
 * describing a login entry. The strings are a title, a picture, a login page, a success page and a
 * title bar colour. parseBody decodes them in the order serialize writes them and stops early when
 * the body runs out; both put the message id and timestamp last. appendJson renders every string
 * through quoteJson. The getters expose every field except titleBarColor, which appears only in
 * toString and JSON.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class LoginEntranceResponse extends Message2 {
	protected short errCode;// 错误码 0：成功；
	protected String entrance;// 题名
	protected String picUrl;// 小图
	protected String loginPage;// 登陆页
	protected String loginSuccPage;// 成功页
	protected String titleBarColor;// titleBar 颜色

	public LoginEntranceResponse() {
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
		// end excludes the trailing 16 bytes of id and timestamp.
		int end = stream.position + bodyLength - 16;
		if (stream.position < end) {
			// errCode
			errCode = stream.readShort();
			// Each string is read only while bytes remain before end. A reply that ends right
			// after errCode leaves all five strings null.
			if (stream.position < end) {
				// entrance
				entrance = stream.readString();
				if (stream.position < end) {
					// picUrl
					picUrl = stream.readString();
					if (stream.position < end) {
						// loginPage
						loginPage = stream.readString();
						if (stream.position < end) {
							// loginSuccPage
							loginSuccPage = stream.readString();
							if (stream.position < end) {
								// titleBarColor
								titleBarColor = stream.readString();
							}
						}
					}
				}
			}
		}
		// Skips any bytes beyond the known fields so the id and timestamp are read from the right
		// place.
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
		// The JSON keys follow the same order as the wire fields.
		sBuilder.append("\"LoginEntranceResponse\":{");
		// "errCode":{"name":"errCode","typeName":"short"} //错误码 0：成功；
		sBuilder.append("\"errCode\":").append(errCode);
		// ,"entrance":{"name":"entrance","typeName":"String"} //题名
		sBuilder.append(",\"entrance\":").append(quoteJson(entrance));
		// ,"picUrl":{"name":"picUrl","typeName":"String"} //小图
		sBuilder.append(",\"picUrl\":").append(quoteJson(picUrl));
		// ,"loginPage":{"name":"loginPage","typeName":"String"} //登陆页
		sBuilder.append(",\"loginPage\":").append(quoteJson(loginPage));
		// ,"loginSuccPage":{"name":"loginSuccPage","typeName":"String"}
		// //成功页
		sBuilder.append(",\"loginSuccPage\":").append(quoteJson(loginSuccPage));
		// ,"titleBarColor":{"name":"titleBarColor","typeName":"String"}
		// //titleBar颜色
		sBuilder.append(",\"titleBarColor\":").append(quoteJson(titleBarColor));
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
		// Compression is used only when the caller allows it and type 112 is registered in
		// compressedTypes.
		boolean compressed = !disableZip && compressedTypes.containsKey(112);
		if (compressed) {
			bout = new ByteArrayOutputStream();
			// bitwise or 0x80000000
			ByteBuffer2.writeInt(bout, -2147483536);
			ByteBuffer2.writeInt(bout, 0);
			zout = new DeflaterOutputStream(bout);
			out = zout;
		} else {
			bout = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bout, 112);
			ByteBuffer2.writeInt(bout, 0);
			out = bout;
		}
		// write field errCode
		ByteBuffer2.writeShort(out, errCode);
		// write field entrance
		ByteBuffer2.writeString(out, entrance);
		// write field picUrl
		ByteBuffer2.writeString(out, picUrl);
		// write field loginPage
		ByteBuffer2.writeString(out, loginPage);
		// write field loginSuccPage
		ByteBuffer2.writeString(out, loginSuccPage);
		// write field titleBarColor
		ByteBuffer2.writeString(out, titleBarColor);
		// write field MsgId
		ByteBuffer2.writeLong(out, msgId);
		// write field timestamp
		ByteBuffer2.writeLong(out, timestamp);
		if (compressed) {
			// Finishing the deflater flushes its remaining output into bout before the bytes are
			// taken.
			zout.finish();
			zout.close();
		}
		pkg = bout.toByteArray();
		bout.close();
		// Fills in the length as everything after the eight header bytes, measured after
		// compression.
		ByteBuffer2.writeInt(pkg, 4, pkg.length - 8);
		return pkg;
	}

	@Override
	public int getType() {
		return 112;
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

	public String getEntrance() {
		return entrance;
	}

	/**
	 * 小图
	 */
	public String getPicUrl() {
		return picUrl;
	}

	/**
	 * 登陆页
	 */
	public String getLoginPage() {
		return loginPage;
	}

	/**
	 * 成功页
	 */
	public String getLoginSuccPage() {
		return loginSuccPage;
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("LoginEntranceResponse<errCode:").append(errCode)
				.append(", entrance:").append(entrance).append(", picUrl:")
				.append(picUrl).append(", loginPage:").append(loginPage)
				.append(", loginSuccPage:").append(loginSuccPage)
				.append(", titleBarColor:").append(titleBarColor)
				.append(">").toString();
	}

}
