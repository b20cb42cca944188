/*
 * Carries the reply to the friend-count request as type 93: an error code, a short count and a
 * list of UserBaseInfoBean entries. parseBody reads these fields in order, stops at whichever one
 * the body lacks, then jumps to the 16-byte msgId and timestamp trailer. encode writes the same
 * order behind an 8-byte type-and-length header and deflates the body when type 93 is in
 * Message2.compressedTypes and the frame is not for TCP.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * 跑友数量响应
 * 
 */
public class RunningFriendNumResponse extends Message2 {

	protected short errCode;
	protected short num;
	protected List<UserBaseInfoBean> users;

	@Override
	public String toJson() {
		StringBuilder sbuilder = new StringBuilder();
		appendJson(sbuilder);
		return sbuilder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 stream, int contentLen)
			throws UnsupportedEncodingException {
		// endPos excludes the two trailing longs; contentLen 20 leaves room for errCode and num
		// only, so users stays null.
		int endPos = stream.position + contentLen - 16;
		if (stream.position < endPos) {
			this.errCode = stream.readShort();
			if (stream.position < endPos) {
				this.num = stream.readShort();
				if (stream.position < endPos) {
					int len = stream.readInt();
					// A zero count gives null rather than an empty list, and the capacity is
					// clamped to the bytes left so a large declared count cannot size the list
					// beyond them.
					users = len == 0 ? null : new ArrayList<UserBaseInfoBean>(
							Math.max(0, Math.min(len, endPos - stream.position)));
					for (int i = 0; i < len; i++) {
						users.add(UserBaseInfoBean.read(stream));
					}
				}
			}
		}
		// The seek skips any bytes after the known fields, so the trailer is read at the end of
		// the body.
		stream.position = endPos;
		msgId = stream.readLong();
		timestamp = stream.readLong();
	}

	public void appendJson(StringBuilder sbuilder) {
		sbuilder.append("{\"RunningFriendNumResponse\":{\"errCode\":").append(
				errCode).append(",\"num\":").append(num)

		.append(",\"users\":");
		appendList(users, sbuilder);

		sbuilder.append("}}");
	}

	public byte[] encode(boolean tcp) throws IOException {
		boolean doZip = (!tcp) && Message2.compressedTypes.containsKey(93);
		ByteArrayOutputStream bs = null;
		OutputStream out;
		DeflaterOutputStream deflateOut = null;
		if (doZip) {
			bs = new ByteArrayOutputStream();
			// 压缩时类型最高位置1
			ByteBuffer2.writeInt(bs, -2147483555);
			ByteBuffer2.writeInt(bs, 0);
			deflateOut = new DeflaterOutputStream(bs);
			out = deflateOut;
		} else {
			bs = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bs, 93);
			ByteBuffer2.writeInt(bs, 0);
			out = bs;
		}

		ByteBuffer2.writeShort(out, errCode);
		ByteBuffer2.writeShort(out, num);

		{
			// A null list goes out as count 0, which parseBody reads back as null; a null element
			// goes out as a zero length.
			int len = users != null ? users.size() : 0;
			ByteBuffer2.writeInt(out, len);
			for (int i = 0; i < len; i++)
				if (users.get(i) == null)
					ByteBuffer2.writeInt(out, 0);
				else
					users.get(i).write(out);
		}

		ByteBuffer2.writeLong(out, msgId);
		ByteBuffer2.writeLong(out, timestamp);
		// finish and close must run before toByteArray, or compressed bytes still held by the
		// deflater would be missing from the frame.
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
		return 93;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public short getErrCode() {
		return errCode;
	}

	public short getNum() {
		return num;
	}

	public String toString() {
		return "RunningFriendNumResponse<" + "errCode:" + errCode + ", num:"
				+ num + ", users:" + users + ">";
	}

}
