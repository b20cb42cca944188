/*
 * Carries the reply to the email validation request, message type 171: an error code, a message
 * text, two URL strings and a title bar color. parseBody reads them in that order, each only while
 * more than the trailing 16 bytes remain. It then takes msgId and timestamp from the last 16
 * bytes. encode writes the same order behind an 8-byte header of a leading int and a length,
 * optionally deflating the body.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class TsingHuaEmailValidateResponse extends Message2 {
	protected short errCode;
	protected String msg;
	protected String oauthUrl;
	protected String callbackUri;
	protected String titleBarColor;

	public TsingHuaEmailValidateResponse() {
		super();
	}

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 in, int length) throws UnsupportedEncodingException {
		int end = in.position + length;
		// The nested checks stop at the first field that does not fit before end - 16, leaving it
		// and every later field at 0 or null. For example, a body holding only errCode and msg
		// leaves oauthUrl, callbackUri and titleBarColor null.
		if (in.position < end - 16) {
			this.errCode = in.readShort();

			if (in.position < end - 16) {
				this.msg = in.readString();

				if (in.position < end - 16) {
					this.oauthUrl = in.readString();

					if (in.position < end - 16) {
						this.callbackUri = in.readString();

						if (in.position < end - 16) {
							this.titleBarColor = in.readString();
						}
					}
				}
			}
		}
		// The reset skips any extra bytes before the trailer, so the two longs are read from the
		// right offset.
		in.position = end - 16;

		// -16 for msgId and timestamp
		this.msgId = in.readLong();
		this.timestamp = in.readLong();
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{\"TsingHuaEmailValidateResponse\":{");
		sb.append("\"errCode\":").append(errCode).append(",");
		sb.append("\"msg\":").append(Message2.quoteJson(msg)).append(",");
		// The JSON keys oauthURL and callbackURI are spelled differently from the field names, and
		// readers of this JSON must use these keys.
		sb.append("\"oauthURL\":").append(Message2.quoteJson(oauthUrl)).append(",");
		sb.append("\"callbackURI\":").append(Message2.quoteJson(callbackUri)).append(",");
		sb.append("\"titleBarColor\":").append(Message2.quoteJson(titleBarColor));
		sb.append("}}");
	}

	public byte[] encode(boolean forceRaw) throws IOException {
		// Compression applies only when type 171 is in compressedTypes and forceRaw is false.
		boolean isCompressed = !forceRaw && compressedTypes.containsKey(171);
		OutputStream out = null;
		ByteArrayOutputStream bout = null;
		DeflaterOutputStream dout = null;

		if (isCompressed) {
			bout = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bout, -2147483477);
			ByteBuffer2.writeInt(bout, 0);

			out = dout = new DeflaterOutputStream(bout);
		} else {
			bout = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bout, 171);
			ByteBuffer2.writeInt(bout, 0);

			out = bout;
		}

		// The write order must match the read order in parseBody field for field.
		ByteBuffer2.writeShort(out, this.errCode);

		ByteBuffer2.writeString(out, this.msg);

		ByteBuffer2.writeString(out, this.oauthUrl);

		ByteBuffer2.writeString(out, this.callbackUri);

		ByteBuffer2.writeString(out, this.titleBarColor);

		ByteBuffer2.writeLong(out, msgId);
		ByteBuffer2.writeLong(out, timestamp);

		if (isCompressed) {
			dout.finish();
			dout.close();
		}

		byte[] result = bout.toByteArray();
		bout.close();
		// The patched length covers every byte after the 8-byte header.
		ByteBuffer2.writeInt(result, 4, result.length - 8); // update length

		return result;
	}

	@Override
	public int getType() {
		return 171;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public short getErrCode() {
		return this.errCode;
	}

	public String getMsg() {
		return this.msg;
	}

	public String getOauthUrl() {
		return this.oauthUrl;
	}

	public String getCallbackUri() {
		return this.callbackUri;
	}

	@Override
	public String toString() {
		return "TsingHuaEmailValidateResponse<" + "errCode:" + this.errCode + ", " + "msg:" + this.msg + ", " + "oauthURL:" + this.oauthUrl + ", " + "callbackURI:" + this.callbackUri + ", " + "titleBarColor:" + this.titleBarColor + ">";
	}
}
