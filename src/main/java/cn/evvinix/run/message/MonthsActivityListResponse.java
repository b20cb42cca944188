/*
 * Reply to the activity list request, message type 0x41. It carries an error code, a list of
 * ActivityOutline entries and an activityTs long, followed by the msgId/timestamp trailer.
 * MessageFactory creates it with the no-argument constructor and fills it through parseBody.
 * encode writes the same fields in the same order as parseBody reads them.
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
 * 返回指定月份的跑动列表请求 的返回消息体 消息类型：0x41
 */

public class MonthsActivityListResponse extends Message2 {
	protected short errCode;
	protected List<ActivityOutline> activities;
	protected long activityTs;

	public MonthsActivityListResponse() {
	}

	public String toJson() {
		StringBuilder b = new StringBuilder();
		appendJson(b);
		return b.toString();
	}

	public void parseBody(ByteBuffer2 in, int remain)
			throws UnsupportedEncodingException {
		// Everything before guardPos is optional: a shorter body leaves the later fields at their
		// defaults, and the jump to guardPos skips fields it does not know.
		int guardPos = in.position + remain - 16;

		if (in.position < guardPos) {
			errCode = in.readShort();
			if (in.position < guardPos) {
				int length = in.readInt();
				// The count is capped by the bytes left before the trailer, so a corrupt value
				// fails before the list is allocated. The cap allows up to one element per byte,
				// which is only an upper bound.
				if (length < 0 || length > guardPos - in.position) {
					throw new RuntimeException("invalid element count: " + length);
				}
				// A count of zero leaves activities null rather than empty, so users of
				// getActivities must handle null. The JSON still shows [], because appendList
				// prints null that way.
				this.activities = length == 0 ? null : new ArrayList<ActivityOutline>(
						length);
				for (int i = 0; i < length; i++) {
					activities.add(ActivityOutline.parse(in));
				}
				if (in.position < guardPos) {
					// Read only if bytes remain after the list; otherwise activityTs stays 0.
					activityTs = in.readLong();
				}
			}
		}

		in.position = guardPos;
		msgId = in.readLong();
		timestamp = in.readLong();
	}

	public void appendJson(StringBuilder b) {
		b.append("{\"MonthsActivityListResponse\":{").append("\"errCode\":")
				.append(errCode).append(",\"activities\":");
		appendList(activities, b);
		b.append(",\"activityTS\":").append("\"").append(activityTs).append("\"")
				.append("}}");
	}

	public byte[] encode(boolean disableCompress) throws IOException {
		OutputStream out = null;
		DeflaterOutputStream dout = null;
		ByteArrayOutputStream buffer;
		final boolean compress = (!disableCompress && Message2.compressedTypes
				.containsKey(0x41));
		int lengthOffset = 4;
		if (compress) {
			buffer = new ByteArrayOutputStream();
			out = buffer;

			int type = 0x41;
			type |= 0x80000000;
			ByteBuffer2.writeInt(out, type);
			ByteBuffer2.writeInt(out, 0); // message body length will be set
			// put here later

			dout = new DeflaterOutputStream(buffer);
			out = dout;
		} else {
			buffer = new ByteArrayOutputStream();
			out = buffer;
			ByteBuffer2.writeInt(out, 0x41);
			ByteBuffer2.writeInt(out, 0); // message body length will be set
			// put here later
		}
		ByteBuffer2.writeShort(out, errCode);

		// A null list is written as count 0, which parseBody turns back into null.
		int size0 = activities != null ? activities.size() : 0;
		ByteBuffer2.writeInt(out, size0);
		for (int i = 0; i < size0; i++) {
			if (activities.get(i) == null) {
				// A null element is written as one zero int in place of its encoded form.
				ByteBuffer2.writeInt(out, 0);
			} else {
				activities.get(i).writeTo(out);
			}
		}
		ByteBuffer2.writeLong(out, activityTs);

		ByteBuffer2.writeLong(out, msgId);
		ByteBuffer2.writeLong(out, timestamp);

		if (compress) {
			dout.finish();
			dout.close();
		}

		byte[] bytes = buffer.toByteArray();
		buffer.close();

		// The length word counts every byte after the 8-byte header. When compressed, that is the
		// deflated size.
		ByteBuffer2.writeInt(bytes, lengthOffset, bytes.length - 8);
		return bytes;
	}

	@Override
	public int getType() {
		return 0x41;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public short getErrCode() {
		return this.errCode;
	}

	public List<ActivityOutline> getActivities() {
		return this.activities;
	}

	public long getActivityTs() {
		return this.activityTs;
	}

	public String toString() {
		return "MonthsActivityListResponse<errCode:" + errCode
				+ ", activities:" + activities + ", activityTS:" + activityTs
				+ ">";
	}

}
