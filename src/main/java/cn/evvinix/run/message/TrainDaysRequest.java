/*
 * Builds, parses and sends the type-141 request holding a group number and a list of ChoiceBean
 * answers. encode writes the 8-byte header, the group, a count and each choice, then msgId and
 * timestamp, deflating the body when compressedTypes lists 141. parseBody reads the same layout
 * with bounds checks. submit needs a listener set through setListener and registers it under msgId
 * before sending. Replies are typed as TrainDaysResponse.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class TrainDaysRequest extends Message2 {
	protected int trainGroup;
	protected List<ChoiceBean> issue;
	protected TimeoutListener<TrainDaysResponse> listener = null;
	
	public TrainDaysRequest() {
	}

	/**
	 * Assigns a fresh msgId, so requests built this way are ready for submit once a listener is
	 * set.
	 */
	public TrainDaysRequest(int trainGroup, List<ChoiceBean> issue) {
		this.msgId = generateId();
		this.trainGroup = trainGroup;
		this.issue = issue;
	}

	@Override
	public String toJson() {
		StringBuilder b = new StringBuilder();
		appendJson(b);
		return b.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 buf, int msgLen)
	        throws UnsupportedEncodingException {

		// msgLen includes the final msgId and timestamp (16 bytes), which sit after pos.
		int pos = buf.position + msgLen - 16;

		if (buf.position < pos)
			this.trainGroup = buf.readInt();
		if (buf.position < pos) {
			int issueLength = buf.readInt();
			// A zero count yields null rather than an empty list. Each choice is read by
			// ChoiceBean.readFrom, which must consume exactly its own bytes for the next one to
			// line up.
			if (issueLength == 0) {
				issue = null;
			} else {
				issue = new ArrayList<ChoiceBean>();
				for (int i = 0; i < issueLength; i++) {
					issue.add(ChoiceBean.readFrom(buf));
				}
			}
		}
		// Skips unread trailing bytes so msgId and timestamp are found at the end of the body.
		buf.position = pos;

		this.msgId = buf.readLong();

		this.timestamp = buf.readLong();
	}
	
	public void setListener(TimeoutListener<TrainDaysResponse> listener) {
		this.listener = listener;
	}

	public void appendJson(StringBuilder b) {
		b.append("{\"TrainDaysRequest\":{");
		b.append("\"trainGroup\":").append(trainGroup);
		b.append(",\"issue\":");
		Message2.appendList(issue, b);
		b.append("}}");
	}

	public byte[] encode(boolean zip) throws IOException {
		// Compression applies only when serialize's false is passed and 141 is a key in
		// compressedTypes.
		boolean zipped = !zip && compressedTypes.containsKey(141);
		DeflaterOutputStream def = null;
		OutputStream outs;
		ByteArrayOutputStream buf;
		if (zipped) {
			buf = new ByteArrayOutputStream();
			// message type with the compression flag (high bit) set
			ByteBuffer2.writeInt(buf, -2147483507);
			ByteBuffer2.writeInt(buf, 0);
			def = new DeflaterOutputStream(buf);
			outs = def;
		} else {
			buf = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(buf, 141);
			ByteBuffer2.writeInt(buf, 0);
			outs = buf;
		}

		ByteBuffer2.writeInt(outs, this.trainGroup);

		// Null and empty lists both encode as count 0. A null choice is written as a zero int so
		// the count still matches the entries.
		int issueLength = issue != null ? issue.size() : 0;
		ByteBuffer2.writeInt(outs, issueLength);
		for (int i = 0; i < issueLength; i++) {
			if (issue.get(i) == null) {
				ByteBuffer2.writeInt(outs, 0);
			} else {
				issue.get(i).writeTo(outs);
			}
		}

		ByteBuffer2.writeLong(outs, this.msgId);

		ByteBuffer2.writeLong(outs, this.timestamp);

		// The deflater must be finished before reading buf, or the compressed body is cut short.
		if (zipped) {
			def.finish();
			def.close();
		}
		byte[] data = buf.toByteArray();
		buf.close();
		// Writes the post-header size into offset 4. With an empty list and no compression, that
		// is 8 + 4 + 4 + 8 + 8 = 32 bytes in total, so 24.
		ByteBuffer2.writeInt(data, 4, data.length - 8);
		return data;
	}

	@Override
	public int getType() {
		return 141;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<TrainDaysResponse> getListener() {
		return listener;
	}

	/**
	 * Throws unless setListener ran first. The listener is keyed by msgId, which only the
	 * two-argument constructor or parseBody sets.
	 */
	@Override
	public void submit() {
		if (listener == null) {
			throw new RuntimeException(
			        "Null listener, should call setListener(Listener<TrainDaysResponse> l) first !");
		}
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("TrainDaysRequest<");
		b.append("trainGroup:").append(trainGroup);
		b.append(", issue:").append(issue);
		b.append(">");
		return b.toString();
	}
}
