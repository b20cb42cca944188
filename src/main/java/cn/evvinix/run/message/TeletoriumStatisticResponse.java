/*
 * Carries the reply of message type 100: an error code, a list of emotion statistics, the best
 * audience member, a live ID string and a headcount. parseBody reads each field only while the
 * cursor is before the body end, so a shorter body leaves later fields at their defaults. It then
 * reads the 16-byte msgId and timestamp trailer. encode writes the same order behind an 8-byte
 * header whose length is patched last.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class TeletoriumStatisticResponse extends Message2 {
	
	protected short errCode;
	protected List<EmotionStatisticBean> stats;
	protected UserBaseInfoBean bestAudience;
	protected String liveID;
	protected int headcount;
	
	@Override
    public String toJson() {
        final StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }
	
	@Override
	public void parseBody(ByteBuffer2 os, int length) throws UnsupportedEncodingException {
		// The 16 bytes subtracted here are the msgId and timestamp longs that follow the body.
		int pEnd = os.position + length - 16;
		if (os.position < pEnd) {
			errCode = os.readShort();
			if (os.position < pEnd) {
				int metaSize = checkListSize(os.readInt(), os, pEnd);
				// A zero count leaves stats null rather than empty, which matches encode writing 0
				// for a null list.
				stats = 0 == metaSize ? null : new ArrayList<cn.evvinix.run.message.EmotionStatisticBean>(metaSize);
				for (int _i = 0; _i < metaSize; _i++)
				    stats.add(EmotionStatisticBean.parse(os));
				if (os.position < pEnd) {
					bestAudience = UserBaseInfoBean.read(os);
					if (os.position < pEnd) {
						liveID = os.readString();
						if (os.position < pEnd) {
							headcount = os.readInt();
						}
					}
				}
			}
		}
		os.position = pEnd;
		msgId = os.readLong();
		timestamp = os.readLong();
	}
	
	/**
	 * Rejects a negative count, or one larger than the remaining body bytes divided by 4. With 40
	 * bytes left, at most 10 elements are accepted, so a corrupt count fails here instead of
	 * sizing a huge ArrayList.
	 */
	private static int checkListSize(int size, ByteBuffer2 os, int pEnd) {
		// every list element occupies at least its 4-byte length prefix
		if (size < 0 || size > (pEnd - os.position) / 4) {
			throw new IllegalArgumentException("Invalid list size: " + size);
		}
		return size;
	}
	
    public void appendJson(final StringBuilder sb) {
        sb.append("{\"TeletoriumStatisticResponse\":");
        sb.append("{\"errCode\":").append(errCode);
        sb.append(",\"stats\":");
        appendList(stats, sb);
        sb.append(",\"bestAudience\":");
        if (null == bestAudience) sb.append("{}");
        else bestAudience.appendJson(sb);
        sb.append(",\"liveID\":").append(quoteJson(liveID));
        sb.append(",\"headcount\":").append(headcount);
        sb.append("}}");
    }
	
	public byte[] encode(boolean flag) throws IOException {
		int sMsgId = 100;
		// Deflate only when the caller does not force plain output and type 100 is listed in
		// compressedTypes.
		boolean compress = !flag && compressedTypes.containsKey(100);
		ByteArrayOutputStream bo;
		DeflaterOutputStream zOut = null;
		OutputStream os;
		if (compress) {
			bo = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bo, sMsgId | 0x80000000);
			ByteBuffer2.writeInt(bo, 0);
			zOut = new DeflaterOutputStream(bo);
			os = zOut;
		} else {
			bo = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bo, sMsgId);
			ByteBuffer2.writeInt(bo, 0);
			os = bo;
		}
		
		// write the message body
		ByteBuffer2.writeShort(os, this.errCode);
		ByteBuffer2.writeInt(os, null == stats ? 0 : stats.size());
		int _i_meta_size= null == stats ? 0 : stats.size();
		for (int i = 0; i < _i_meta_size; i++) {
			// A null element is written as a bare 4-byte zero.
			if (null == stats.get (i)) {
				ByteBuffer2.writeInt(os, 0);
			} else {
				stats.get (i).write(os);
			}
		}
		if (null == bestAudience) {
			ByteBuffer2.writeInt(os, 0);
		} else {
			bestAudience.write(os);
		}
		ByteBuffer2.writeString(os, liveID);
		ByteBuffer2.writeInt(os, headcount);
		ByteBuffer2.writeLong(os, msgId);
		ByteBuffer2.writeLong(os, timestamp);
		// finish flushes the remaining deflated data into bo, so it must run before bo.toByteArray
		// or the copied frame would be cut short.
		if (compress) {
			zOut.finish();
			zOut.close();
		}
		// write header
		byte[] bytes = bo.toByteArray();
		bo.close();
		ByteBuffer2.writeInt(bytes, 4, bytes.length - 8);
		return bytes;
	}
	
	@Override
	public int getType() {
		return 100;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}
	
	@Override
    public short getErrCode() {
        return errCode;
    }
	
	@Override
    public String toString() {
        return "TeletoriumStatisticResponse<errCode:" + errCode + ", stats:" + stats + ", bestAudience:" + bestAudience + ", liveID:" + liveID + ", headcount:" + headcount + ">";
    }

}
