/*
 * Holds a login request of type 2, made of an account id, a password and a GeneralLoginInfo, with
 * a listener for the LoginResponseMessage reply. The three-argument constructor assigns a new
 * msgId for sending through submit. The empty constructor serves decoding, where parseBody fills
 * the fields and the msgId and timestamp trailer. encode writes loginID, pass and info in the
 * order parseBody reads them, behind an 8-byte type-and-length header, and deflates the body when
 * type 2 is in Message2.compressedTypes and the frame is not for TCP.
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
 * 登陆跑动中心
 * 
 */
public class SelfLoginMessage extends Message2 {

	protected String loginID;
	protected String pass;
	protected GeneralLoginInfo info;
	protected TimeoutListener<LoginResponseMessage> listener = null;

	public SelfLoginMessage() {
	}

	/**
	 * 登陆跑动中心
	 * 
	 * @param loginID
	 * @param pass
	 * @param info
	 */
	public SelfLoginMessage(String loginID, String pass, GeneralLoginInfo info) {
		this.msgId = generateId();
		this.loginID = loginID;
		this.pass = pass;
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
		// The last 16 bytes hold msgId and timestamp. Fields are read only while bytes remain
		// before them, so a body holding only loginID leaves pass and info null.
		int endPos = stream.position + contentLen - 16;
		if (stream.position < endPos) {
			this.loginID = stream.readString();
			if (stream.position < endPos) {
				this.pass = stream.readString();
				if (stream.position < endPos) {
					this.info = GeneralLoginInfo.read(stream);
				}
			}
		}
		// The seek skips any unknown trailing bytes before the trailer is read.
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

	public void appendJson(StringBuilder sbuilder) {
		sbuilder.append("{\"SelfLoginMessage\":{\"loginID\":")
				.append(quoteJson(loginID))

				.append(",\"pass\":").append(quoteJson(pass))

				.append(",\"info\":");
		// A null info is rendered as {} so the key still appears.
		if (info == null)
			sbuilder.append("{}");
		else
			info.appendJson(sbuilder);

		sbuilder.append("}}");
	}

	public byte[] encode(boolean tcp) throws IOException {
		boolean doZip = (!tcp) && Message2.compressedTypes.containsKey(2);
		ByteArrayOutputStream bs = null;
		OutputStream out;
		DeflaterOutputStream deflateOut = null;
		if (doZip) {
			bs = new ByteArrayOutputStream();
			// 压缩时类型最高位置1
			ByteBuffer2.writeInt(bs, -2147483646);
			ByteBuffer2.writeInt(bs, 0);
			deflateOut = new DeflaterOutputStream(bs);
			out = deflateOut;
		} else {
			bs = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bs, 2);
			ByteBuffer2.writeInt(bs, 0);
			out = bs;
		}
		ByteBuffer2.writeString(out, loginID);
		ByteBuffer2.writeString(out, pass);
		// A null info is written as a zero length, the marker for an absent block.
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
		// The deflater has been finished and closed, so bs holds every compressed byte. The length
		// written back at offset 4 counts everything after the 8-byte header.
		byte[] buffer = bs.toByteArray();
		bs.close();
		// 回填包体长度
		ByteBuffer2.writeInt(buffer, 4, buffer.length - 8);
		return buffer;
	}

	@Override
	public int getType() {
		return 2;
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
		// Fails before anything is registered or sent when no listener is set; otherwise the
		// listener is keyed by msgId before sendMsg runs.
		if (listener == null)
			throw new RuntimeException(
					"Null listener, should call setListener(Listener<LoginResponseMessage> l) first !");
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	public String getLoginID() {
		return loginID;
	}

	public String getPass() {
		return pass;
	}

	public String toString() {
		return "SelfLoginMessage<" + "loginID:" + loginID + ", pass:" + pass
				+ ", info:" + info + ">";
	}

}
