/*
 * Builds, sends and decodes message type 52. It carries a live ID, way point and message counts, a
 * nested LiveMessageBean, two timestamps, and step and heart rate point counts. A sender uses the
 * field constructor, which draws a fresh msgId, then setListener, then submit. submit registers
 * the listener under msgId with MessageHandler and hands the message to SocketConnector. The
 * no-argument constructor leaves the fields empty for parseBody to fill.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class TeletoriumChatRequest extends Message2 {
	/**
	 * Receives the TeletoriumMessage reply or the timeout; submit refuses to run while it is null.
	 */
	protected TimeoutListener<TeletoriumMessage> listener = null;
	protected String liveID;
	protected int wayPointNum;
	protected int messageNum;
	protected LiveMessageBean content;
	protected long emotionTS;
	protected long commentTS;
	protected int stepPointNum;
	protected int heartratePointNum;


	public TeletoriumChatRequest() {
	}

	public TeletoriumChatRequest(String liveID, int wayPointNum, int messageNum, LiveMessageBean content, long emotionTS, long commentTS, int stepPointNum, int heartratePointNum) {
		msgId = super.generateId();
		this.liveID = liveID;
		this.wayPointNum = wayPointNum;
		this.messageNum = messageNum;
		this.content = content;
		this.emotionTS = emotionTS;
		this.commentTS = commentTS;
		this.stepPointNum = stepPointNum;
		this.heartratePointNum = heartratePointNum;
	}

	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		appendJson(builder);
		return builder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 bb, int bodySize) throws UnsupportedEncodingException {
		int oldPos = bb.position;

		// 16 bytes are held back for the msgId and timestamp trailer.
		int remain = oldPos + bodySize - 16;

		if(bb.position < remain) {
			liveID = bb.readString();

			if(bb.position < remain) {
				wayPointNum = bb.readInt();

				if(bb.position < remain) {
					messageNum = bb.readInt();

					if(bb.position < remain) {
						// LiveMessageBean.parse consumes the nested record from bb, so the checks
						// that follow see the position after it.
						content = LiveMessageBean.parse(bb);

						if(bb.position < remain) {
							emotionTS = bb.readLong();

							if(bb.position < remain) {
								commentTS = bb.readLong();

								if(bb.position < remain) {
									stepPointNum = bb.readInt();

									if(bb.position < remain) {
										heartratePointNum = bb.readInt();
									}
								}
							}
						}
					}
				}
			}
		}

		// Jumping to remain skips fields this class does not read and keeps the trailer aligned.
		bb.position = remain;
		msgId = bb.readLong();
		timestamp = bb.readLong();
	}

	public void setListener(TimeoutListener<TeletoriumMessage> l) {
		this.listener = l;
	}

	public void appendJson(StringBuilder builder) {
		builder.append("{").append("\"TeletoriumChatRequest\":{").append("\"liveID\":").append(Message2.quoteJson(liveID));
			builder.append(",").append("\"wayPointNum\":").append(wayPointNum)
			.append(",").append("\"messageNum\":").append(messageNum)
			.append(",").append("\"content\":");
				// A missing content is rendered as an empty object rather than null.
				if(content == null) {
					builder.append("{}");
				} else {
					content.appendJson(builder);
				}
			// The two timestamps are quoted as strings, so readers that hold JSON numbers as
			// doubles keep all 64 bits.
			builder.append(",").append("\"emotionTS\":").append("\"").append(emotionTS).append("\"")
			.append(",").append("\"commentTS\":").append("\"").append(commentTS).append("\"")
			.append(",").append("\"stepPointNum\":").append(stepPointNum)
			.append(",").append("\"heartratePointNum\":").append(heartratePointNum)
			.append("}").append("}");
	}

	public byte[] encode(boolean forceUncompressed) throws IOException {
		boolean useDeflater = false;
		if(!forceUncompressed) {
			if(compressedTypes.containsKey(52)) {
				useDeflater = true;
			}
		}

		ByteArrayOutputStream baos = null;
		OutputStream rootStream = null;
		DeflaterOutputStream deflater = null;

		if(useDeflater) {
			baos = new ByteArrayOutputStream();
			rootStream = baos;

			// The high bit marks a deflated body.
			ByteBuffer2.writeInt(rootStream, 52 | 0x80000000);
			ByteBuffer2.writeInt(rootStream, 0);	// size not known yet

			deflater = new DeflaterOutputStream(baos);
			rootStream = deflater;
		} else {
			baos = new ByteArrayOutputStream();
			rootStream = baos;

			ByteBuffer2.writeInt(rootStream, 52);
			ByteBuffer2.writeInt(rootStream, 0);	// size not known yet
		}

		OutputStream hStream = rootStream;
		ByteBuffer2.writeString(hStream, liveID);
		ByteBuffer2.writeInt(hStream, wayPointNum);
		ByteBuffer2.writeInt(hStream, messageNum);
		// A null content is written as a four-byte zero in place of the nested record.
		if(content == null) {
			ByteBuffer2.writeInt(hStream, 0);
		} else {
			content.write(hStream);
		}

		ByteBuffer2.writeLong(hStream, emotionTS);
		ByteBuffer2.writeLong(hStream, commentTS);
		ByteBuffer2.writeInt(hStream, stepPointNum);
		ByteBuffer2.writeInt(hStream, heartratePointNum);

		ByteBuffer2.writeLong(hStream, msgId);
		ByteBuffer2.writeLong(hStream, timestamp);

		if(useDeflater) {
			deflater.finish();
			deflater.close();
		}

		// This local content is the encoded byte array, and it hides the content field for the
		// rest of the method.
		byte[] content = baos.toByteArray();
		baos.close();
		// The size excludes the 8-byte header and is patched over the placeholder at offset 4.
		int contentSize = content.length - 8;
		ByteBuffer2.writeInt(content, 4, contentSize);

		return content;
	}

	@Override
	public int getType() {
		return 52;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<TeletoriumMessage> getListener() {
		return listener;
	}

	@Override
	public void submit() {
		// Without a listener the request is rejected before anything is registered or sent.
		if(listener == null) {
			throw new RuntimeException("Null listener, should call setListener(Listener<TeletoriumMessage> l) first !");
		}

		// The listener is registered under msgId before sendMsg, so it is in place by the time the
		// message goes out.
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return "TeletoriumChatRequest<" + "liveID:" + liveID + ", " + "wayPointNum:" + wayPointNum + ", " + "messageNum:" + messageNum + ", " + "content:" + content + ", " + "emotionTS:" + emotionTS + ", " + "commentTS:" + commentTS + ", " + "stepPointNum:" + stepPointNum + ", " + "heartratePointNum:" + heartratePointNum + ">";
	}
}
