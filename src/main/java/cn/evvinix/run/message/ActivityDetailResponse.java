/*
 * Holds the reply of message type 16, an error code plus an optional activity detail. parseBody
 * decodes it from a received buffer, and encode writes it as a framed byte array. Both use one
 * layout: an 8-byte header of type and body length, then errCode, the detail, and a 16-byte
 * trailer of msgId and timestamp.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

public class ActivityDetailResponse extends Message2 {
	
	protected short errCode;
	protected ActivityDetailBean detail;
	
	@Override
    public String toJson() {
        final StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }
	
	@Override
	public void parseBody(ByteBuffer2 os, int length) throws UnsupportedEncodingException {
		// length counts the body plus the 16-byte trailer, so pEnd marks where the optional fields
		// stop. With length 22, pEnd is position + 6, which fits the 2-byte errCode and a 4-byte
		// detail prefix.
		int pEnd = os.position + length - 16;
		if (os.position < pEnd) {
			errCode = os.readShort();
			if (os.position < pEnd) {
				detail = cn.evvinix.run.message.ActivityDetailBean.parse(os);
			}
		}
		// Jumping to pEnd skips any trailing fields this class does not read, so the trailer is
		// taken from the right place.
		os.position = pEnd;
		msgId = os.readLong();
		timestamp = os.readLong();
	}
	
    public void appendJson(final StringBuilder sb) {
        sb.append("{\"ActivityDetailResponse\":");
        sb.append("{\"errCode\":").append(errCode);
        sb.append(",\"detail\":");
        if (null == detail) sb.append("{}");
        else detail.appendJson(sb);
        sb.append("}}");
    }
	
	public byte[] encode(boolean flag) throws IOException {
		int sMsgId = 16;
		boolean compress = !flag && compressedTypes.containsKey(16);
		ByteArrayOutputStream bo;
		DeflaterOutputStream zOut = null;
		OutputStream os;
		if (compress) {
			bo = new ByteArrayOutputStream();
			// The high bit marks the frame as deflated, and the second int is a length placeholder
			// that is patched at the end.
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
		if (null == detail) {
			ByteBuffer2.writeInt(os, 0);
		} else {
			detail.writeTo(os);
		}
		ByteBuffer2.writeLong(os, msgId);
		ByteBuffer2.writeLong(os, timestamp);
		if (compress) {
			zOut.finish();
			zOut.close();
		}
		// write header
		byte[] bytes = bo.toByteArray();
		bo.close();
		// The stored length excludes the 8-byte header. An uncompressed reply with no detail is 30
		// bytes, so 22 is written.
		ByteBuffer2.writeInt(bytes, 4, bytes.length - 8);
		return bytes;
	}
	
	@Override
	public int getType() {
		return 16;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}
	
	@Override
    public short getErrCode() {
        return errCode;
    }
	
    public ActivityDetailBean getDetail() {
        return detail;
    }
	
	@Override
    public String toString() {
        return "ActivityDetailResponse<errCode:" + errCode + ", detail:" + detail + ">";
    }

}
