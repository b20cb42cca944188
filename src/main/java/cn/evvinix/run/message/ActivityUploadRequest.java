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
 * 上传活动
 * 
 */
public class ActivityUploadRequest extends Message2 {

	/** 活动详情信息 @see ActivityDetailBean */
	protected ActivityDetailBean detail;
	/** 开始传送的way点 在ActivityDetail中的index位置 */
	protected int wayPointStartIndex;
	/** 活动是否结束了 */
	protected boolean ended;
	/** 步长点开始的index*/
	protected int stepPointStartIndex;
	/** 心率点开始的index*/
	protected int heartratePointStartIndex;
	
	/**
	 * 默认构造方法
	 */
	public ActivityUploadRequest() {
		// Used when parsing; msgId is only set once parseBody reads it.
		super();
	}

	/**
	 * constructor of ActivityUploadRequest
	 * 
	 * @param detail
	 *            活动详情信息
	 * @param wayPointStartIndex
	 *            开始传送的way点 在ActivityDetail中的index位置
	 */
	public ActivityUploadRequest(ActivityDetailBean detail, int wayPointStartIndex, boolean ended,
			int stepPointStartIndex, int heartratePointStartIndex) {
		super();
		// Each outgoing request gets its own id, and submit keys the response listener on it.
		this.msgId = super.generateId();
		this.detail = detail;
		this.wayPointStartIndex = wayPointStartIndex;
		this.ended = ended;
		this.stepPointStartIndex = stepPointStartIndex;
		this.heartratePointStartIndex = heartratePointStartIndex;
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
		// Read order must mirror encode: detail, wayPointStartIndex, ended, stepPointStartIndex,
		// heartratePointStartIndex. A body that stops early leaves the remaining fields untouched.
		if (bb.position < endPoi) {
			// detail has its own nested encoding, so every later offset depends on how many bytes
			// it consumes.
			this.detail = ActivityDetailBean.parse(bb);
			if (bb.position < endPoi) {
				this.wayPointStartIndex = bb.readInt();
				if (bb.position < endPoi) {
					this.ended = bb.readBoolean();
					if (bb.position < endPoi) {
						this.stepPointStartIndex = bb.readInt();
						if (bb.position < endPoi) {
							this.heartratePointStartIndex = bb.readInt();
						}
					}
				}
			}
		}
		// Jump past any unread body bytes so the trailing msgId and timestamp are read from their
		// fixed place.
		bb.position = endPoi;
		this.msgId = bb.readLong();
		this.timestamp = bb.readLong();
	}

	protected TimeoutListener<ActivityUploadResponse> listener = null;

	/** set listener to handle the response of this request */
	public void setListener(TimeoutListener<ActivityUploadResponse> l) {
		this.listener = l;
	}

	/** append json string of this Message to a StringBuilder */
	public void appendJson(StringBuilder s) {
		s.append("{\"ActivityUploadRequest\":{").append("\"detail\":");
		if (this.detail == null) {
			s.append("{}");
		} else {
			this.detail.appendJson(s);
		}
		s.append(",\"wayPointStartIndex\":").append(this.wayPointStartIndex).append(",\"ended\":")
				.append(this.ended).append(",\"stepPointStartIndex\":")
				.append(this.stepPointStartIndex).append(",\"heartratePointStartIndex\":")
				.append(this.heartratePointStartIndex).append("}}");
	}

	/**
	 * encode this object of ActivityUploadRequest to byte array
	 * 
	 * @param notCompress
	 *            indicate whether don't compress
	 * @return byte array changed from object
	 */
	public byte[] encode(boolean notCompress) throws IOException {
		// Type 19 must agree with getType, the compressedTypes key and the header written below.
		boolean compress = (!notCompress) && Message2.compressedTypes.containsKey(19);
		ByteArrayOutputStream baos = null;
		DeflaterOutputStream dos = null;
		OutputStream os = null;
		if (compress) {
			baos = new ByteArrayOutputStream();
			// -2147483648 + 19 = -2147483629, which is type 19 with the compression flag bit.
			ByteBuffer2.writeInt(baos, -2147483629); // set first bit
			ByteBuffer2.writeInt(baos, 0); // can't get the actual length in
											// advance when compress, so a empty
											// right value syntax as a
											// placeholder here, will be replaced
											// here.
			dos = new DeflaterOutputStream(baos);
			os = dos;
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 19);
			ByteBuffer2.writeInt(baos, 0); // can't get the actual length in
											// advance, so a empty right value
											// syntax as a placeholder here,
											// will be replaced here.
			os = baos;
		}
		// A null detail is written as a bare zero length in its place.
		if (this.detail == null) {
			ByteBuffer2.writeInt(os, 0);
		} else {
			this.detail.writeTo(os);
		}
		// ended and the three start indexes follow detail in this order; reordering them breaks
		// parseBody on the receiving side.
		ByteBuffer2.writeInt(os, this.wayPointStartIndex);
		ByteBuffer2.writeBoolean(os, this.ended);
		ByteBuffer2.writeInt(os, this.stepPointStartIndex);
		ByteBuffer2.writeInt(os, this.heartratePointStartIndex);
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
		return 19;
	}

	/** @see Message2#serialize() */
	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	/** @see Message2#getListener() */
	@Override
	public TimeoutListener<ActivityUploadResponse> getListener() {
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
			throw new RuntimeException("Null listener,"
					+ " should call setListener(Listener<ActivityUploadResponse> l) first !");
		MessageHandler.getInstance().addAckListener(this.msgId, this.listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	/** @see Object#toString() */
	@Override
	public String toString() {
		return "ActivityUploadRequest<detail:" + this.detail + ", wayPointStartIndex:"
				+ this.wayPointStartIndex + ", ended:" + this.ended + ", stepPointStartIndex:"
				+ this.stepPointStartIndex + ", heartratePointStartIndex:"
				+ this.heartratePointStartIndex + ">";
	}
}
