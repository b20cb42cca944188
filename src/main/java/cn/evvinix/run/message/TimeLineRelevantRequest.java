/*
 * Builds and reads message type 59, which carries one long, timelineRelevantTS, plus the inherited
 * msgId and timestamp. It can be submitted with a listener for a TimeLineRelevantResponse. The
 * argument constructor draws a new msgId. submit needs setListener first, then registers the
 * listener for msgId and sends the message through the socket connector.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class TimeLineRelevantRequest extends Message2 {

	protected long			timelineRelevantTS;

	/**
	 * Null until setListener is called; submit throws RuntimeException while it is still null.
	 */
	protected TimeoutListener<TimeLineRelevantResponse> listener = null;

    public TimeLineRelevantRequest() {
    }

	public TimeLineRelevantRequest(long timelineRelevantTS) {

		// Only this constructor assigns msgId; the no-argument constructor leaves it for parseBody
		// to fill.
		this.msgId = super.generateId();

		this.timelineRelevantTS = timelineRelevantTS;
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
		// The field is read only when the body is longer than the two trailing longs.
		if (bb.position < bodyEnd) {
			this.timelineRelevantTS = bb.readLong();
		}

		bb.position = bodyEnd;

		// read fixed-length-fields at TAIL
		this.msgId = bb.readLong();
		this.timestamp = bb.readLong();
	}

	public void setListener(TimeoutListener<TimeLineRelevantResponse> l) {
		this.listener = l;
	}

	public void appendJson(StringBuilder sb) {
		sb.append("{\"TimeLineRelevantRequest\":{");
		sb.append("\"timelineRelevantTS\":").append("\"").append(timelineRelevantTS).append("\"");
		sb.append("}}");
	}

	public byte[] encodePacket(boolean forceNoCompress) throws IOException {

		DeflaterOutputStream zos = null;

		// serialize passes false, so compression here depends only on compressedTypes containing
		// 59.
		boolean needCompress = (!forceNoCompress && compressedTypes.containsKey(59));

		ByteArrayOutputStream packetBaos = null;
		OutputStream os = null;

		if (needCompress) {
			packetBaos = new ByteArrayOutputStream();

			ByteBuffer2.writeInt(packetBaos, 0x80000000 | 59);

			ByteBuffer2.writeInt(packetBaos, 0);        // placeholder ! modify later

			zos = new DeflaterOutputStream(packetBaos);
			os = zos;
		}
		else {
			packetBaos = new ByteArrayOutputStream();

			ByteBuffer2.writeInt(packetBaos, 59);

			ByteBuffer2.writeInt(packetBaos, 0);        // placeholder ! modify later

			os = packetBaos;
		}

		// the message-specific body
		ByteBuffer2.writeLong(os, this.timelineRelevantTS);

		// tailing fixed-length-fields
		ByteBuffer2.writeLong(os, this.msgId);
		ByteBuffer2.writeLong(os, this.timestamp);

		if (needCompress) {
			// finish flushes pending deflate output before the bytes are copied out.
			zos.finish();
			zos.close();
		}

        final byte[] ret = packetBaos.toByteArray();

		packetBaos.close();

		// Example, uncompressed: 8 header + 8 body + 16 tail = 32 bytes, so the length field is
		// 24.
		ByteBuffer2.writeInt(ret, 4, ret.length - 8);
        return ret;
	}

	@Override
	public int getType() {
		return 59;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encodePacket(false);
	}

	@Override
	public TimeoutListener<TimeLineRelevantResponse> getListener() {
		return this.listener;
	}

	@Override
	public void submit() {

		if (this.listener == null) {
			throw new RuntimeException("Null listener, should call setListener(Listener<TimeLineRelevantResponse> l) first !");
		}

		// The listener is keyed by msgId and is added before sendMsg runs.
		MessageHandler.getInstance().addAckListener(this.msgId, this.listener);

		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return "TimeLineRelevantRequest<timelineRelevantTS:"+timelineRelevantTS+">";
	}
}
