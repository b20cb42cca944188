package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * 上传活动
 * 
 */
public class ActivityUploadResponse extends Message2 {

	/** error code of the response */
	protected short errCode;
	/** 活动id */
	protected long activityID;
	/** 传入wayPoint数量 */
	protected int wayPointNum;
	/** 传入的stepPoint数量 */
	protected int stepPointNum;
	/** 传入的heartratePoint数量 */
	protected int heartratePointNum;

	/**
	 * 默认构造方法
	 */
	public ActivityUploadResponse() {
		super();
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
	public void parseBody(ByteBuffer2 bb, int len) {
		// the last 16 bytes hold msgId and timestamp
		int endPoi = bb.position + len - 16;
		// Read order errCode, activityID, wayPointNum, stepPointNum, heartratePointNum must match
		// encode. Fields past the end of a shorter body keep their current values.
		if (bb.position < endPoi) {
			this.errCode = bb.readShort();
			if (bb.position < endPoi) {
				this.activityID = bb.readLong();
				if (bb.position < endPoi) {
					this.wayPointNum = bb.readInt();
					if (bb.position < endPoi) {
						this.stepPointNum = bb.readInt();
						if (bb.position < endPoi) {
							this.heartratePointNum = bb.readInt();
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

	/** append json string of this Message to a StringBuilder */
	public void appendJson(StringBuilder s) {
		// activityID is emitted as a quoted string so the 64-bit value stays exact; the counts are
		// bare numbers.
		s.append("{\"ActivityUploadResponse\":{").append("\"errCode\":").append(this.errCode)
				.append(",\"activityID\":").append("\"").append(this.activityID).append("\"")
				.append(",\"wayPointNum\":").append(this.wayPointNum).append(",\"stepPointNum\":")
				.append(this.stepPointNum).append(",\"heartratePointNum\":")
				.append(this.heartratePointNum).append("}}");
	}

	/**
	 * encode this object of ActivityUploadResponse to byte array
	 * 
	 * @param notCompress
	 *            indicate whether don't compress
	 * @return byte array changed from object
	 */
	public byte[] encode(boolean notCompress) throws IOException {
		// Type 20 must agree with getType, the compressedTypes key and the header written below.
		boolean compress = (!notCompress) && Message2.compressedTypes.containsKey(20);
		ByteArrayOutputStream baos = null;
		DeflaterOutputStream dos = null;
		OutputStream os = null;
		if (compress) {
			baos = new ByteArrayOutputStream();
			// -2147483648 + 20 = -2147483628, which is type 20 with the compression flag bit.
			ByteBuffer2.writeInt(baos, -2147483628); // set first bit
			ByteBuffer2.writeInt(baos, 0); // can't get the actual length in
											// advance when compress, so a empty
											// right value syntax as a
											// placeholder here, will be replaced
											// here.
			dos = new DeflaterOutputStream(baos);
			os = dos;
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 20);
			ByteBuffer2.writeInt(baos, 0); // can't get the actual length in
											// advance, so a empty right value
											// syntax as a placeholder here,
											// will be replaced here.
			os = baos;
		}
		// Fixed layout of 2 + 8 + 4 + 4 + 4 = 22 bytes, followed by 16 bytes of msgId and
		// timestamp.
		ByteBuffer2.writeShort(os, this.errCode);
		ByteBuffer2.writeLong(os, this.activityID);
		ByteBuffer2.writeInt(os, this.wayPointNum);
		ByteBuffer2.writeInt(os, this.stepPointNum);
		ByteBuffer2.writeInt(os, this.heartratePointNum);
		ByteBuffer2.writeLong(os, this.msgId);
		ByteBuffer2.writeLong(os, this.timestamp);
		if (compress) {
			dos.finish();
			dos.close();
		}
		byte[] data = baos.toByteArray();
		baos.close();
		// Uncompressed, data.length is 46 and the stored length is 38. parseBody then places
		// endPoi 38 - 16 = 22 bytes past the body start.
		ByteBuffer2.writeInt(data, 4, data.length - 8);
		return data;
	}

	/** @see Message2#getType() */
	@Override
	public int getType() {
		return 20;
	}

	/** @see Message2#serialize() */
	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	/** get error code */
	@Override
	public short getErrCode() {
		return this.errCode;
	}

	/** get 活动id */
	public long getActivityID() {
		return this.activityID;
	}

	/** get 传入wayPoint数量 */
	public int getWayPointNum() {
		return this.wayPointNum;
	}

	/** get 传入的stepPoint数量 */
	public int getStepPointNum() {
		return this.stepPointNum;
	}

	/** get 传入的heartratePoint数量 */
	public int getHeartratePointNum() {
		return this.heartratePointNum;
	}

	/** @see Object#toString() */
	@Override
	public String toString() {
		return "ActivityUploadResponse<errCode:" + this.errCode + ", activityID:" + this.activityID
				+ ", wayPointNum:" + this.wayPointNum + ", stepPointNum:" + this.stepPointNum
				+ ", heartratePointNum:" + this.heartratePointNum + ">";
	}
}
