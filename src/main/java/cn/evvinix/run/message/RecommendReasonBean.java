/*
 * Holds one recommendation reason (a type byte, a text and an optional user) and converts it
 * between a length-prefixed binary record, JSON and debug text. readFrom reads an int length, then
 * reads only the fields that fit inside that length, and moves the cursor to the end of the
 * record. writeToBAOS builds the body in a scratch buffer first, so that it can write the same
 * length prefix ahead of the body. readArrFrom reads an int count followed by that many records.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class RecommendReasonBean implements JsonConvertible {

	public byte type;
	public String content;
	public SimpleUserInfoBean user;

	public RecommendReasonBean(byte type, String content, SimpleUserInfoBean user) {
		super();
		this.type = type;
		this.content = content;
		this.user = user;
	}

	public static List<RecommendReasonBean> readArrFrom(ByteArray data) throws UnsupportedEncodingException {
		List<RecommendReasonBean> retval = null;

		int count = data.readInt();
		retval = new ArrayList<RecommendReasonBean>();
		// Each element comes from readFrom, so an entry whose length is 0 is added to the list as
		// null.
		for (int i = 0; i < count; i++) {
			retval.add(RecommendReasonBean.readFrom(data));

		}

		return retval;
	}

	public static RecommendReasonBean readFrom(ByteArray data) throws UnsupportedEncodingException {
		RecommendReasonBean retval = null;

		int len = data.readInt();

		// A zero length means no object was encoded; nothing more is read and null is returned.
		if (len != 0) {
			int savedReadCursor = data.m_iReadCursor;
			int bodyEndCursor = savedReadCursor + len;

			// Each field is read only while the cursor is still inside the body, so a shorter body
			// leaves the later fields at 0 or null.
			byte type = (byte) (data.m_iReadCursor < bodyEndCursor ? data.readByte() : 0);
			String content = (data.m_iReadCursor < bodyEndCursor ? data.readString() : null);
			SimpleUserInfoBean user = (data.m_iReadCursor < bodyEndCursor ? SimpleUserInfoBean.readFrom(data) : null);

			retval = new RecommendReasonBean(type, content, user);

			// Jumping to the declared end skips any trailing bytes this class does not read, which
			// keeps the next record aligned.
			data.m_iReadCursor = bodyEndCursor;
		}
		return retval;
	}

	@Override
	public String toJson() {
		// A null user is rendered as an empty JSON object rather than null.
		return new StringBuilder(64).append("{\"type\":").append(this.type).append(',')
				.append("\"content\":").append(Message.escapeForJson(this.content)).append(',')
				.append("\"user\":").append(this.user == null ? "{}" : this.user.toJson()).append('}')
				.toString();
	}

	@Override
	public String toString() {
		return new StringBuilder(64).append("RecommendReasonBean")
				.append('{').append("type|").append(this.type)
				.append(';').append("content|").append(this.content)
				.append(';').append("user|").append(this.user)
				.append('}').toString();
	}

	public void writeToBAOS(OutputStream out) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		ByteArray.byteToBAOS(bo, this.type);
		ByteArray.stringToBAOS(bo, this.content);
		if (this.user == null) {
			// A zero int stands for a missing user.
			ByteArray.intToBAOS(bo, 0);
		} else {
			this.user.writeToBAOS(bo);

		}

		// The prefix counts only the body bytes buffered above, not the four-byte prefix itself.
		int len = bo.size();

		ByteArray.intToBAOS(out, len);
		if (len > 0) {
			out.write(bo.toByteArray());
		}

	}

}
