/*
 * Builds, encodes and decodes the message of type 0xB0, which carries an identification code, its
 * type as a short and a new password, and sends it with a listener for the reply. The frame is an
 * 8-byte header of type and body length, the three fields, and then the msgId and timestamp longs.
 * encode and parseBody use the same order. Callers construct the message, call setListener, then
 * submit, which registers the listener under msgId before SocketConnector sends it.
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

public class EnterpriseRepairPasswordRequest extends Message2 {

	/**
	 * Must be set with setListener before submit, which otherwise throws a RuntimeException.
	 */
	protected TimeoutListener<EnterpriseRepairPasswordResponse> listener = null;

	protected String identificationCode; // 注册code
	protected short identificationCodeType; // 注册code类型
	protected String repairPwd; // 新密码

	public EnterpriseRepairPasswordRequest() {
	}

	/**
	 * Takes a fresh msgId from Message2 for matching the reply; timestamp keeps its default.
	 */
	public EnterpriseRepairPasswordRequest(String identificationCode,
			short identificationCodeType, String repairPwd) {
		this.msgId = super.generateId();
		this.identificationCode = identificationCode;
		this.identificationCodeType = identificationCodeType;
		this.repairPwd = repairPwd;
	}

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		this.appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 ps, int len)
			throws UnsupportedEncodingException {
		// The final 16 bytes hold msgId and timestamp; position 8 and len 50 give bound 42.
		int bound = ps.position + len - 16;
		// A field is read only while bytes remain before bound, so missing fields keep their
		// defaults.
		if (ps.position < bound) this.identificationCode = ps.readString();
		if (ps.position < bound) this.identificationCodeType = ps.readShort();
		if (ps.position < bound) this.repairPwd = ps.readString();
		// Skips to bound so that unread field bytes do not shift the trailing longs.
		ps.position = bound;
		this.msgId = ps.readLong();
		this.timestamp = ps.readLong();
	}

	public void setListener(
			TimeoutListener<EnterpriseRepairPasswordResponse> listener) {
		this.listener = listener;
	}

	/**
	 * The JSON key is repair_pwd, not the field name, so JSON readers must look up that key.
	 */
	public void appendJson(StringBuilder fb) {
		fb.append("{\"EnterpriseRepairPasswordRequest\":{");
		fb.append("\"identificationCode\":");
		fb.append(Message2.quoteJson(this.identificationCode));
		fb.append(",\"identificationCodeType\":");
		fb.append(this.identificationCodeType);
		fb.append(",\"repair_pwd\":");
		fb.append(Message2.quoteJson(this.repairPwd));
		{
			fb.append('}');
		}
		{
			fb.append('}');
		}
	}

	public byte[] encode(boolean compress) throws IOException {
		// serialize passes false, so compression happens only when compressedTypes has 0xB0.
		compress = (!compress)
				&& Message2.compressedTypes
						.containsKey(
								0xB0);

		ByteArrayOutputStream baos = null;
		DeflaterOutputStream dos = null;
		OutputStream ps = null;
		if (compress) {
			baos = new ByteArrayOutputStream();
			// The high bit marks a deflated body, followed by a zero placeholder for the length.
			ByteBuffer2.writeInt(baos, 0x800000B0);
			ByteBuffer2.writeInt(baos, 0);
			dos = new DeflaterOutputStream(baos);
			ps = dos;
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 0xB0);
			ByteBuffer2.writeInt(baos, 0);
			ps = baos;
		}

		// The write order must match parseBody exactly.
		ByteBuffer2.writeString(ps, this.identificationCode);
		ByteBuffer2.writeShort(ps, this.identificationCodeType);
		ByteBuffer2.writeString(ps, this.repairPwd);
		ByteBuffer2.writeLong(ps, this.msgId);
		ByteBuffer2.writeLong(ps, this.timestamp);
		if (compress) {
			// finish completes the deflate stream in baos so the body is whole.
			dos.finish();
			dos.close();
		}
		byte[] data = baos.toByteArray();
		baos.close();
		// Writes the byte count after the header at offset 4; a 48-byte frame gets 40.
		ByteBuffer2.writeInt(data, 4, data.length - 8);
		return data;
	}

	@Override
	public int getType() {
		return 0xB0;
	}

	@Override
	public byte[] serialize() throws java.io.IOException {
		return this.encode(false);
	}

	@Override
	public TimeoutListener<EnterpriseRepairPasswordResponse> getListener() {
		return this.listener;
	}

	@Override
	public void submit() {
		if (this.listener == null) {
			throw new RuntimeException(
					"Null listener, should call setListener(Listener<EnterpriseRepairPasswordResponse> l) first !");
		}
		// The listener is registered before sendMsg, so it is present under msgId when the message
		// leaves.
		MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("EnterpriseRepairPasswordRequest<");
		sb.append("identificationCode:");
		sb.append(this.identificationCode);
		sb.append(", identificationCodeType:");
		sb.append(this.identificationCodeType);
		sb.append(", repair_pwd:");
		sb.append(this.repairPwd);
		sb.append(">");
		return sb.toString();
	}
}
