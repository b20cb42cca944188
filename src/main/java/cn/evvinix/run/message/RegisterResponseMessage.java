/*
 * Register response carrying a user id, an error code and optional user info. messageToByte writes
 * a header made of the type and a placeholder length, then the body fields, message id and source
 * message id. When the type is listed in the zip map, everything after the header is deflated and
 * the high bit of the type is set. The real length is patched in at the end. byteToMessage reads
 * the body fields that fit before the two trailing ids, then reads those ids from a fixed
 * position.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class RegisterResponseMessage extends UserMessage {

	public static final int TYPE = 8;

	protected short m_sErrCode;
	protected UserBaseInfoBean m_oUserInfo;

	public RegisterResponseMessage() {
	}

	public RegisterResponseMessage(long userid, short errCode, UserBaseInfoBean userInfo) {
		super();

		// Each response built this way gets a fresh message id.
		this.m_lMessageID = super.createMessageId();

		this.m_lUserid = userid;
		this.m_sErrCode = errCode;
		this.m_oUserInfo = userInfo;
	}

	@Override
	public void byteToMessage(ByteArray data, int bodyLength) throws UnsupportedEncodingException {
		int savedReadCursor = data.m_iReadCursor;
		// The last 16 bytes of the body are the two long ids. For example, a bodyLength of 40
		// leaves 24 bytes for userid, errCode and userInfo.
		int bodyEndCursor = savedReadCursor + bodyLength-16;

		if (data.m_iReadCursor < bodyEndCursor) {
			this.m_lUserid = data.readLong();

			if (data.m_iReadCursor < bodyEndCursor) {
				this.m_sErrCode = data.readShort();

				if (data.m_iReadCursor < bodyEndCursor) {
					this.m_oUserInfo = UserBaseInfoBean.readFrom(data);

				}

			}

		}

		// The cursor jumps to the field end regardless of how many fields were read, so the ids
		// are always read from the same place.
		data.m_iReadCursor = bodyEndCursor;

		this.m_lMessageID = data.readLong();
		this.m_lSrcMessageID = data.readLong();
	}

	@Override
	public short getErrCode() {
		return m_sErrCode;
	}

	@Override
	public int getType() {
		return RegisterResponseMessage.TYPE;
	}

	public UserBaseInfoBean getUserInfo() {
		return m_oUserInfo;
	}

	@Override
	public byte[] messageToByte() throws IOException {
		return messageToByte(false);
	}

	@Override
	public byte[] messageToByte(boolean forceDisableZip) throws IOException {
		ByteArrayOutputStream bo = null;
		DeflaterOutputStream out = null;
		OutputStream out_messageBody = null;

		final boolean needZip = (!forceDisableZip && Message.ZIP_MAP_BY_MESSAGE_TYPE.containsKey(RegisterResponseMessage.TYPE));
		if (!needZip) {
			bo = new ByteArrayOutputStream();
			ByteArray.intToBAOS(bo, RegisterResponseMessage.TYPE);
			// Placeholder length, overwritten once the full size is known.
			ByteArray.intToBAOS(bo, 0);
			out_messageBody = bo;
		} else {
			bo = new ByteArrayOutputStream();
			// the high bit of the type marks a deflated body
			ByteArray.intToBAOS(bo, RegisterResponseMessage.TYPE | 0x80000000);
			ByteArray.intToBAOS(bo, 0);
			out = new DeflaterOutputStream(bo);
			out_messageBody = out;
		}

		ByteArray.longToBAOS(out_messageBody, this.m_lUserid);
		ByteArray.shortToBAOS(out_messageBody, this.m_sErrCode);

		if (this.m_oUserInfo == null) {
			ByteArray.intToBAOS(out_messageBody, 0);
		} else {
			this.m_oUserInfo.writeToBAOS(out_messageBody);
		}

		ByteArray.longToBAOS(out_messageBody, this.m_lMessageID);
		ByteArray.longToBAOS(out_messageBody, this.m_lSrcMessageID);

		if (needZip) {
			// finish flushes the remaining deflated data into bo; without it the bytes taken below
			// would be incomplete.
			out.finish();
			out.close();
		}

		byte[] retval = bo.toByteArray();
		bo.close();

		// Writes the length at offset 4 as the total size minus the 8-byte header. When zipped,
		// this is the compressed size.
		ByteArray.intToBytes(retval, 4, retval.length - 8);

		return retval;
	}

	@Override
	public String toEigenString() {
		return "RegisterResponseMessage<>";
	}

	@Override
	public String toJson() {
		// The user id is written as a JSON string, unlike errCode, which is a bare number.
		return new StringBuilder(128).append("{\"RegisterResponseMessage\":{").append("\"userid\":\"").append(this.m_lUserid).append("\"")
				.append(",\"errCode\":").append(this.m_sErrCode).append(",\"userInfo\":")
				.append(this.m_oUserInfo == null ? "{}" : this.m_oUserInfo.toJson())
				.append('}').append('}')
				.toString();
	}

	@Override
	public String toString() {
		return new StringBuilder(128).append("RegisterResponseMessage<").append("userid:").append(this.m_lUserid)
				.append(", errCode:").append(this.m_sErrCode)
				.append(", userInfo:").append(this.m_oUserInfo)
				.append('>').toString();
	}

	public void setErrCode(Short errCode) {
		this.m_sErrCode = errCode;
	}

	public void setUserInfo(UserBaseInfoBean userInfo) {
		this.m_oUserInfo = userInfo;
	}

}
