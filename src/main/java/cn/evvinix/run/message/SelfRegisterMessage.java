/*
 * Holds a new-user registration request of type 7: an optional SNSUserIdentity, a login id, a
 * password, a verification code and a GeneralLoginInfo, answered by a RegisterResponse delivered
 * to the listener. The five-argument constructor assigns a new msgId. setListener must be called
 * before submit, which registers the listener under that msgId and passes the message to
 * SocketConnector. Decoding goes through the empty constructor and parseBody, which reads the
 * order encode writes, stops early on a short body, and then reads the trailer.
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
 * 创建新用户
 * 
 */
public class SelfRegisterMessage extends Message2 {

	protected SNSUserIdentity snsUserID;
	protected String loginID;
	protected String pass;
	protected String veriCode;
	protected GeneralLoginInfo info;
	protected TimeoutListener<RegisterResponse> listener = null;

	public SelfRegisterMessage() {
	}

	/**
	 * 创建新用户
	 * 
	 * @param snsUserID
	 * @param loginID
	 * @param pass
	 * @param veriCode
	 * @param info
	 */
	public SelfRegisterMessage(SNSUserIdentity snsUserID, String loginID,
			String pass, String veriCode, GeneralLoginInfo info) {
		this.msgId = generateId();
		this.snsUserID = snsUserID;
		this.loginID = loginID;
		this.pass = pass;
		this.veriCode = veriCode;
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
		// endPos leaves out the 16-byte trailer; a body holding only the identity block keeps
		// loginID, pass, veriCode and info null.
		int endPos = stream.position + contentLen - 16;
		if (stream.position < endPos) {
			this.snsUserID = SNSUserIdentity.read(stream);
			if (stream.position < endPos) {
				this.loginID = stream.readString();
				if (stream.position < endPos) {
					this.pass = stream.readString();
					if (stream.position < endPos) {
						this.veriCode = stream.readString();
						if (stream.position < endPos) {
							this.info = GeneralLoginInfo.read(stream);
						}
					}
				}
			}
		}
		// The seek skips bytes past the known fields, so msgId and timestamp come from the last 16
		// bytes of the body.
		stream.position = endPos;
		msgId = stream.readLong();
		timestamp = stream.readLong();
	}

	/**
	 * 设置响应监听器
	 * 
	 * @param l
	 */
	public void setListener(TimeoutListener<RegisterResponse> l) {
		listener = l;
	}

	public void appendJson(StringBuilder sbuilder) {
		sbuilder.append("{\"SelfRegisterMessage\":{\"snsUserID\":");
		// An absent identity is rendered as {} so the JSON keeps the same keys either way.
		if (snsUserID == null)
			sbuilder.append("{}");
		else
			snsUserID.appendJson(sbuilder);

		sbuilder.append(",\"loginID\":").append(quoteJson(loginID))

		.append(",\"pass\":").append(quoteJson(pass))

		.append(",\"veriCode\":").append(quoteJson(veriCode))

		.append(",\"info\":");
		if (info == null)
			sbuilder.append("{}");
		else
			info.appendJson(sbuilder);

		sbuilder.append("}}");
	}

	public byte[] encode(boolean tcp) throws IOException {
		// Compression applies only off TCP and when compressedTypes has key 7; serialize always
		// passes false.
		boolean doZip = (!tcp) && Message2.compressedTypes.containsKey(7);
		ByteArrayOutputStream bs = null;
		OutputStream out;
		DeflaterOutputStream deflateOut = null;
		if (doZip) {
			bs = new ByteArrayOutputStream();
			// 压缩时类型最高位置1
			ByteBuffer2.writeInt(bs, -2147483641);
			ByteBuffer2.writeInt(bs, 0);
			deflateOut = new DeflaterOutputStream(bs);
			out = deflateOut;
		} else {
			bs = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bs, 7);
			ByteBuffer2.writeInt(bs, 0);
			out = bs;
		}
		// A null identity becomes a zero length, which SNSUserIdentity.read turns back into null,
		// so a registration without a third-party account decodes to a null snsUserID.
		if (this.snsUserID == null)
			ByteBuffer2.writeInt(out, 0);
		else
			this.snsUserID.write(out);

		// These strings must stay in parseBody's order, since fields are found by position alone.
		ByteBuffer2.writeString(out, loginID);
		ByteBuffer2.writeString(out, pass);
		ByteBuffer2.writeString(out, veriCode);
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
		// finish and close have flushed the deflater, so the copied frame is complete before its
		// length is written back.
		byte[] buffer = bs.toByteArray();
		bs.close();
		// 回填包体长度
		ByteBuffer2.writeInt(buffer, 4, buffer.length - 8);
		return buffer;
	}

	@Override
	public int getType() {
		return 7;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<RegisterResponse> getListener() {
		return listener;
	}

	/**
	 * 直接提交到连接器发送
	 */
	public void submit() {
		// Fails before registering or sending when no listener is set.
		if (listener == null)
			throw new RuntimeException(
					"Null listener, should call setListener(Listener<RegisterResponseMessage> l) first !");
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	public String toString() {
		return "SelfRegisterMessage<" + "snsUserID:" + snsUserID + ", loginID:" + loginID
				+ ", pass:" + pass + ", veriCode:" + veriCode + ", info:"
				+ info + ">";
	}

}
