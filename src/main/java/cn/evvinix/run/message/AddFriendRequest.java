package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

/**
 * 添加好友
 * 
 */
public class AddFriendRequest extends Message2 {

	/** 目标用户id */
	protected long targetUserid;
	/** 添加好友操作 */
	protected byte op;
	/** 添加好友的说明 */
	protected String addExplain;
	
	/**
	 * default constructor
	 */
	public AddFriendRequest() {
		super();
	}

	/**
	 * constructor of AddFriendRequest
	 * 
	 * @param targetUserid
	 *            目标用户id
	 */
	public AddFriendRequest(long targetUserid, byte op, String addExplain) {
		super();
		// Each outgoing request gets its own id, and submit keys the response listener on it.
		this.msgId = super.generateId();
		this.targetUserid = targetUserid;
		this.op = op;
		this.addExplain = addExplain;
	}

	/** @see JsonConvertible#toJson() */
	@Override
	public String toJson() {
		StringBuilder s = new StringBuilder();
		appendJson(s);
		return s.toString();
	}

	/** @see Message2#parseBody(ByteBuffer2, int) */
	@Override
	public void parseBody(ByteBuffer2 bb, int len) throws UnsupportedEncodingException {
		// the last 16 bytes hold msgId and timestamp
		int endPoi = bb.position + len - 16;
		// Read order targetUserid, op, addExplain must match encode. Fields past the end of a
		// shorter body keep their current values.
		if (bb.position < endPoi) {
			this.targetUserid = bb.readLong();
			if (bb.position < endPoi) {
				this.op = bb.readByte();
				if (bb.position < endPoi) {
					this.addExplain = bb.readString();
				}
			}
		}
		// addExplain is variable length, so msgId and timestamp are found by jumping to endPoi
		// rather than by relying on how much readString consumed.
		bb.position = endPoi;
		this.msgId = bb.readLong();
		this.timestamp = bb.readLong();
	}

	protected TimeoutListener<AddFriendResponse> listener = null;

	/** set listener to handle the response of this request */
	public void setListener(TimeoutListener<AddFriendResponse> l) {
		this.listener = l;
	}

	/** append json string of this Message to a StringBuilder */
	public void appendJson(StringBuilder s) {
		// targetUserid is emitted as a quoted string to keep the 64-bit value exact. addExplain
		// goes through quoteJson so its characters are escaped.
		s.append("{\"AddFriendRequest\":{")
				.append("\"targetUserid\":").append("\"").append(this.targetUserid)
				.append("\"").append(",\"op\":").append(this.op)
				.append(",\"addExplain\":").append(Message2.quoteJson(this.addExplain))
				.append("}}");
	}

	/**
	 * encode this object of AddFriendRequest to byte array
	 * 
	 * @param notCompress
	 *            indicate whether don't compress
	 * @return byte array changed from object
	 */
	public byte[] encode(boolean notCompress) throws IOException {
		// Type 35 must agree with getType, the compressedTypes key and the header written below.
		boolean compress = (!notCompress)
				&& Message2.compressedTypes.containsKey(35);
		ByteArrayOutputStream baos = null;
		DeflaterOutputStream dos = null;
		OutputStream os = null;
		if (compress) {
			baos = new ByteArrayOutputStream();
			// -2147483648 + 35 = -2147483613, which is type 35 with the compression flag bit.
			ByteBuffer2.writeInt(baos, -2147483613); // set first bit
			ByteBuffer2.writeInt(baos, 0); // can't get the actual length in
			// advance when compress, so a
			// empty right value syntax as a
			// placeholder here, will be
			// replaced here.
			dos = new DeflaterOutputStream(baos);
			os = dos;
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 35);
			ByteBuffer2.writeInt(baos, 0); // can't get the actual length in
			// advance, so a empty right
			// value syntax as a placeholder
			// here, will be replaced here.
			os = baos;
		}
		ByteBuffer2.writeLong(os, this.targetUserid);
		ByteBuffer2.writeByte(os, this.op);
		// The byte size of addExplain is only known once it is written, which is why the length
		// field is patched afterwards.
		ByteBuffer2.writeString(os, this.addExplain);
		ByteBuffer2.writeLong(os, this.msgId);
		ByteBuffer2.writeLong(os, this.timestamp);
		if (compress) {
			// finish must run before toByteArray, or deflated bytes still buffered would be lost.
			dos.finish();
			dos.close();
		}
		byte[] data = baos.toByteArray();
		baos.close();
		// The stored length covers everything after the 8-byte header, and is the deflated size
		// when compressed.
		ByteBuffer2.writeInt(data, 4, data.length - 8);
		return data;
	}

	/** @see Message2#getType() */
	@Override
	public int getType() {
		return 35;
	}

	/** @see Message2#serialize() */
	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	/** @see Message2#getListener() */
	@Override
	public TimeoutListener<AddFriendResponse> getListener() {
		return listener;
	}

	/**
	 * method to submit message to server
	 */
	@Override
	public void submit() {
		// A listener is required. It is registered before sending, so an early response already
		// finds it.
		if (this.listener == null)
			throw new RuntimeException(
					"Null listener,"
							+ " should call setListener(Listener<AddFriendResponse> l) first !");
		MessageHandler.getInstance().addAckListener(this.msgId,
				this.listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	/** @see Object#toString() */
	@Override
	public String toString() {
		return "AddFriendRequest<targetUserid:" + this.targetUserid
				+ ", op:" + this.op + ", addExplain:" + this.addExplain
				+ ">";
	}
}
