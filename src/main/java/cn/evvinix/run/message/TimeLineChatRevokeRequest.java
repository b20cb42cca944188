/*
 * Builds and reads message type 89, whose body is three longs (msgID, emotionTS, commentTS)
 * followed by the inherited msgId and timestamp. The argument constructor draws a fresh msgId from
 * generateId, while parseBody fills every field from a received buffer. encodePacket writes the
 * same layout behind an 8-byte header and deflates it when the type is configured for compression.
 * submit needs setListener first, then registers the listener under msgId and hands the message to
 * the socket connector.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class TimeLineChatRevokeRequest extends Message2 {

	/**
	 * Body field, separate from the inherited msgId that identifies the packet itself.
	 */
	protected long		msgID;
	protected long		emotionTS;
	protected long		commentTS;

	protected TimeoutListener<TimeLineChatResponse> listener = null;

    public TimeLineChatRevokeRequest() {
    }

	public TimeLineChatRevokeRequest(long msgID, long emotionTS, long commentTS) {

		this.msgId = super.generateId();

		this.msgID = msgID;
		this.emotionTS = emotionTS;
		this.commentTS = commentTS;
	}

	@Override
	public String toJson(){
		StringBuilder sb = new StringBuilder();
		this.appendJson(sb);

		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 bb, int bodySz) {

		// let bodySz points to tail, then read fixed-length-fields at TAIL
		final int bodyEnd = bb.position + bodySz - 0x10;
		// bodyEnd excludes the 0x10 trailing bytes (two longs). Example: bodySz 40 leaves 24
		// bytes, enough for all three fields; with bodySz 16 none is read and all three stay 0.
		if (bb.position < bodyEnd) {
			this.msgID = bb.readLong();

			if (bb.position < bodyEnd) {
				this.emotionTS = bb.readLong();

				if (bb.position < bodyEnd) {
					this.commentTS = bb.readLong();
				}
			}
		}

		// Jumps to the tail however many body fields were read, so any extra body bytes are
		// skipped.
		bb.position = bodyEnd;

		// read fixed-length-fields at TAIL
		this.msgId = bb.readLong();
		this.timestamp = bb.readLong();
	}

	public void setListener(TimeoutListener<TimeLineChatResponse> l) {
		this.listener = l;
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{\"TimeLineChatRevokeRequest\":{");
		sb.append("\"msgID\":").append("\"").append(msgID).append("\"");
		sb.append(",\"emotionTS\":").append("\"").append(emotionTS).append("\"");
		sb.append(",\"commentTS\":").append("\"").append(commentTS).append("\"");
		sb.append("}}");
	}

	public byte[] encodePacket(boolean forceNoCompress) throws IOException {

		DeflaterOutputStream zos = null;

		// Compression applies only when compressedTypes contains 89 and the caller has not forced
		// it off.
		boolean needCompress = (!forceNoCompress && compressedTypes.containsKey(89));

		ByteArrayOutputStream packetBaos = null;
		OutputStream os = null;

		if (needCompress) {
			packetBaos = new ByteArrayOutputStream();

			// The high bit marks a compressed packet; the second int holds the length and is
			// patched after encoding.
			ByteBuffer2.writeInt(packetBaos, 0x80000000 | 89);

			ByteBuffer2.writeInt(packetBaos, 0);        // placeholder ! modify later

			zos = new DeflaterOutputStream(packetBaos);
			os = zos;
		}
		else {
			packetBaos = new ByteArrayOutputStream();

			ByteBuffer2.writeInt(packetBaos, 89);

			ByteBuffer2.writeInt(packetBaos, 0);        // placeholder ! modify later

			os = packetBaos;
		}

		// the message-specific body
		ByteBuffer2.writeLong(os, this.msgID);
		ByteBuffer2.writeLong(os, this.emotionTS);
		ByteBuffer2.writeLong(os, this.commentTS);

		// tailing fixed-length-fields
		ByteBuffer2.writeLong(os, this.msgId);
		ByteBuffer2.writeLong(os, this.timestamp);

		if (needCompress) {
			// finish flushes the remaining deflate output into packetBaos, so it must run before
			// toByteArray or the packet would lack its tail.
			zos.finish();
			zos.close();
		}

        final byte[] ret = packetBaos.toByteArray();

		packetBaos.close();

		// Overwrites the placeholder with the byte count after the 8-byte header, which is the
		// compressed size when compressed. Uncompressed example: 8 + 24 + 16 = 48 bytes, so 40 is
		// written.
		ByteBuffer2.writeInt(ret, 4, ret.length - 8);
        return ret;
	}

	@Override
	public int getType() {
		return 89;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encodePacket(false);
	}

	@Override
	public TimeoutListener<TimeLineChatResponse> getListener() {
		return this.listener;
	}

	@Override
	public void submit() {

		if (this.listener == null) {
			throw new RuntimeException("Null listener, should call setListener(Listener<TimeLineChatResponse> l) first !");
		}

		// The listener is keyed by msgId and is added before sendMsg runs.
		MessageHandler.getInstance().addAckListener(this.msgId, this.listener);

		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return "TimeLineChatRevokeRequest<msgID:"+msgID+", emotionTS:"+emotionTS+", commentTS:"+commentTS+">";
	}
}
