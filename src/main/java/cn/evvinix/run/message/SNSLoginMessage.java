/*
 * Holds a third-party login request of type 3: an SNSUserIdentity, access and refresh tokens, icon
 * URL, nickname, gender, birth date and a GeneralLoginInfo, with a listener for the
 * LoginResponseMessage reply. To send, a caller uses the full constructor, which assigns a new
 * msgId, sets a listener and calls submit. When a frame is decoded, the empty constructor is used
 * and parseBody fills every field plus the trailer. encode and parseBody share one field order.
 * Nested objects are length-prefixed and written as a zero length when null, behind an 8-byte
 * type-and-length header and a body that may be deflated.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

/**
 * 第三方登录
 * 
 */
public class SNSLoginMessage extends Message2 {

	protected SNSUserIdentity snsUserID;
	protected String access_token;
	protected String refresh_token;
	protected String iconUrl;
	protected String nickname;
	protected byte gender;
	protected short birthYear;
	protected byte birthMonth;
	protected byte birthDay;
	protected GeneralLoginInfo info;
	protected TimeoutListener<LoginResponseMessage> listener = null;

	/**
	 * Serves decoding; every field, msgId included, keeps its default until parseBody runs.
	 */
	public SNSLoginMessage() {
	}

	/**
	 * 第三方登录
	 * 
	 * @param snsUserID
	 * @param access_token
	 * @param refresh_token
	 * @param iconUrl
	 * @param nickname
	 * @param gender
	 * @param birthYear
	 * @param birthMonth
	 * @param birthDay
	 * @param info
	 */
	public SNSLoginMessage(SNSUserIdentity snsUserID, String access_token,
			String refresh_token, String iconUrl, String nickname,
			byte gender, short birthYear, byte birthMonth, byte birthDay,
			GeneralLoginInfo info) {
		this.msgId = generateId();
		this.snsUserID = snsUserID;
		this.access_token = access_token;
		this.refresh_token = refresh_token;
		this.iconUrl = iconUrl;
		this.nickname = nickname;
		this.gender = gender;
		this.birthYear = birthYear;
		this.birthMonth = birthMonth;
		this.birthDay = birthDay;
		this.info = info;
	}

	@Override
	public String toJson() {
		StringBuilder sbuilder = new StringBuilder();
		appendJson(sbuilder);
		return sbuilder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 stream, int contentLen)
			throws UnsupportedEncodingException {
		// endPos excludes the 16-byte msgId and timestamp trailer. Each later field is read only
		// while bytes remain, so a body ending after nickname leaves gender and the birth fields
		// at 0 and info null.
		int endPos = stream.position + contentLen - 16;
		if (stream.position < endPos) {
			this.snsUserID = SNSUserIdentity.read(stream);
			if (stream.position < endPos) {
				this.access_token = stream.readString();
				if (stream.position < endPos) {
					this.refresh_token = stream.readString();
					if (stream.position < endPos) {
						this.iconUrl = stream.readString();
						if (stream.position < endPos) {
							this.nickname = stream.readString();
							if (stream.position < endPos) {
								this.gender = stream.readByte();
								if (stream.position < endPos) {
									this.birthYear = stream.readShort();
									if (stream.position < endPos) {
										this.birthMonth = stream.readByte();
										if (stream.position < endPos) {
											this.birthDay = stream.readByte();
											if (stream.position < endPos) {
												this.info = GeneralLoginInfo
														.read(stream);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Jumping to endPos discards any bytes after the last known field, so the trailer is read
		// from its fixed place at the end of the body.
		stream.position = endPos;
		msgId = stream.readLong();
		timestamp = stream.readLong();
	}

	/**
	 * 设置响应监听器
	 * 
	 * @param l
	 */
	public void setListener(TimeoutListener<LoginResponseMessage> l) {
		listener = l;
	}

	/**
	 * Null nested objects are rendered as {} so every key still appears, and string values pass
	 * through quoteJson.
	 */
	public void appendJson(StringBuilder sbuilder) {
		sbuilder.append("{\"SNSLoginMessage\":{\"snsUserID\":");
		if (snsUserID == null)
			sbuilder.append("{}");
		else
			snsUserID.appendJson(sbuilder);

		sbuilder
				.append(",\"access_token\":")
				.append(quoteJson(access_token))

				.append(",\"refresh_token\":")
				.append(quoteJson(refresh_token))

				.append(",\"iconUrl\":")
				.append(quoteJson(iconUrl))

				.append(",\"nickname\":")
				.append(quoteJson(nickname))

				.append(",\"gender\":")
				.append(gender)

				.append(",\"birthYear\":")
				.append(birthYear)

				.append(",\"birthMonth\":")
				.append(birthMonth)

				.append(",\"birthDay\":")
				.append(birthDay)

				.append(",\"info\":");
		if (info == null)
			sbuilder.append("{}");
		else
			info.appendJson(sbuilder);

		sbuilder.append("}}");
	}

	public byte[] encode(boolean tcp) throws IOException {
		// Only the non-TCP path can compress, and serialize always takes that path.
		boolean doZip = (!tcp) && Message2.compressedTypes.containsKey(3);
		ByteArrayOutputStream bs = null;
		OutputStream out;
		DeflaterOutputStream deflateOut = null;
		if (doZip) {
			bs = new ByteArrayOutputStream();
			// 压缩时类型最高位置1
			ByteBuffer2.writeInt(bs, -2147483645);
			ByteBuffer2.writeInt(bs, 0);
			deflateOut = new DeflaterOutputStream(bs);
			out = deflateOut;
		} else {
			bs = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bs, 3);
			ByteBuffer2.writeInt(bs, 0);
			out = bs;
		}
		// A zero length marks an absent identity, which SNSUserIdentity.read turns back into null.
		if (this.snsUserID == null)
			ByteBuffer2.writeInt(out, 0);
		else
			this.snsUserID.write(out);

		// This order must match parseBody exactly, since decoding is positional and carries no
		// field tags.
		ByteBuffer2.writeString(out, access_token);
		ByteBuffer2.writeString(out, refresh_token);
		ByteBuffer2.writeString(out, iconUrl);
		ByteBuffer2.writeString(out, nickname);
		ByteBuffer2.writeByte(out, gender);
		ByteBuffer2.writeShort(out, birthYear);
		ByteBuffer2.writeByte(out, birthMonth);
		ByteBuffer2.writeByte(out, birthDay);
		// A null info is written as a zero length in the same way as a null identity.
		if (info == null)
			ByteBuffer2.writeInt(out, 0);
		else
			info.writeTo(out);

		ByteBuffer2.writeLong(out, msgId);
		ByteBuffer2.writeLong(out, timestamp);
		if (doZip) {
			deflateOut.finish();
			deflateOut.close();
		}
		byte[] buffer = bs.toByteArray();
		bs.close();
		// 回填包体长度
		ByteBuffer2.writeInt(buffer, 4, buffer.length - 8);
		return buffer;
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<LoginResponseMessage> getListener() {
		return listener;
	}

	/**
	 * 直接提交到连接器发送
	 */
	public void submit() {
		// Throws before anything is registered or sent when no listener is set; otherwise the
		// listener is keyed by msgId before sendMsg runs.
		if (listener == null)
			throw new RuntimeException(
					"Null listener, should call setListener(Listener<LoginResponseMessage> l) first !");
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	public SNSUserIdentity getSnsUserID() {
		return snsUserID;
	}

	public String getAccessToken() {
		return access_token;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getNickname() {
		return nickname;
	}

	public byte getGender() {
		return gender;
	}

	public short getBirthYear() {
		return birthYear;
	}

	public byte getBirthMonth() {
		return birthMonth;
	}

	public byte getBirthDay() {
		return birthDay;
	}

	public String toString() {
		return "SNSLoginMessage<" + "snsUserID:" + snsUserID + ", access_token:" + access_token
				+ ", refresh_token:" + refresh_token + ", iconUrl:" + iconUrl + ", nickname:"
				+ nickname + ", gender:" + gender + ", birthYear:" + birthYear + ", birthMonth:"
				+ birthMonth + ", birthDay:" + birthDay + ", info:" + info + ">";
	}

}
