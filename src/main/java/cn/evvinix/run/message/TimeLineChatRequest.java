/*
 * Builds, encodes and sends a timeline chat request of message type 87, carrying a timeline ID, a
 * message count, optional message content and two timestamps. A caller creates it with the
 * argument constructor, which assigns a fresh msgId, then sets a listener and calls submit. submit
 * registers the listener under that msgId and hands the message to the socket connector. The
 * no-argument constructor and parseBody serve the decoding side.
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

public class TimeLineChatRequest extends Message2 {
	
	/**
	 * Receives the TimeLineChatResponse or a timeout for this request. submit refuses to run while
	 * it is null.
	 */
	protected TimeoutListener<TimeLineChatResponse> listener = null;
	
	protected long timelineId;
	protected int messageNum;
	protected LiveMessageBean content;
	protected long emotionTs;
	protected long commentTs;
	
	/**
	 * Leaves msgId at its default, and parseBody later fills it from the trailer.
	 */
	public TimeLineChatRequest() {

	}
	
	public TimeLineChatRequest(long timelineId, int messageNum, LiveMessageBean content, long emotionTs, long commentTs) {
		// A fresh id is needed because submit keys the ack listener on msgId.
		this.msgId = super.generateId();
		
		this.timelineId = timelineId;
		this.messageNum = messageNum;
		this.content = content;
		this.emotionTs = emotionTs;
		this.commentTs = commentTs;
	}
	
	@Override
	public String toJson() {
        final StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }
	
	@Override
	public void parseBody(ByteBuffer2 os, int length) throws UnsupportedEncodingException {
		// length includes the 16-byte msgId and timestamp trailer, so the body ends 16 bytes
		// before length runs out.
		int pEnd = os.position + length - 16;
		if (os.position < pEnd) {
			timelineId = os.readLong();
			if (os.position < pEnd) {
				messageNum = os.readInt();
				if (os.position < pEnd) {
					content = cn.evvinix.run.message.LiveMessageBean.parse(os);
					if (os.position < pEnd) {
						emotionTs = os.readLong();
						if (os.position < pEnd) {
							commentTs = os.readLong();
						}
					}
				}
			}
		}
		os.position = pEnd;
		msgId = os.readLong();
		timestamp = os.readLong();
	}
	
	public void setListener(TimeoutListener<TimeLineChatResponse> l) {
		this.listener = l;
	}

	public void appendJson(final StringBuilder sb) {
        sb.append("{\"");
        sb.append("TimeLineChatRequest");
        sb.append("\":");
        // The JSON keys spell timelineID, emotionTS and commentTS in capitals, unlike the field
        // names, and the long values are quoted strings.
        sb.append("{\"timelineID\":").append("\"").append(timelineId).append("\"");
        sb.append(",\"messageNum\":").append(messageNum);
        sb.append(",\"content\":");
        if (null == content) sb.append("{}");
        else content.appendJson(sb);
        sb.append(",\"emotionTS\":").append("\"").append(emotionTs).append("\"");
        sb.append(",\"commentTS\":").append("\"").append(commentTs).append("\"");
        sb.append("}}");
    }
	
	public byte[] encode(boolean flag) throws IOException {
		ByteArrayOutputStream bo;
		DeflaterOutputStream zOut = null;
		OutputStream os;
		boolean compress = !flag && compressedTypes.containsKey(87);
		if (compress) {
			bo = new ByteArrayOutputStream();
			// 0x80000057 is type 87 (0x57) with the high compressed bit set. The second int is a
			// length placeholder.
			ByteBuffer2.writeInt(bo, 0x80000057);
			ByteBuffer2.writeInt(bo, 0);
			zOut = new DeflaterOutputStream(bo);
			os = zOut;
		} else {
			bo = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(bo, 87);
			ByteBuffer2.writeInt(bo, 0);
			os = bo;
		}
		
		// write the request message
		ByteBuffer2.writeLong(os, this.timelineId);
		ByteBuffer2.writeInt(os, this.messageNum);
		if (null == content) {
			ByteBuffer2.writeInt(os, 0);
		} else {
			content.write(os);
		}
		ByteBuffer2.writeLong(os, this.emotionTs);
		ByteBuffer2.writeLong(os, this.commentTs);
		ByteBuffer2.writeLong(os, this.msgId);
		ByteBuffer2.writeLong(os, this.timestamp);
		
		if (compress) {
			zOut.finish();
			zOut.close();
		}
		
		// The frame's second int is then set to the length excluding the 8-byte header. With null
		// content, an uncompressed frame is 8 + 8 + 4 + 4 + 8 + 8 + 8 + 8 = 56 bytes, so 48 is
		// stored.
		byte[] bytes = bo.toByteArray();
		bo.close();
		
		// write header
		ByteBuffer2.writeInt(bytes, 4, bytes.length - 8);
		return bytes;
	}
	
	@Override
	public int getType() {
		return 87;
	}
	
    @Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}
    
    @Override
    public TimeoutListener<TimeLineChatResponse> getListener() {
		return listener;
	}
	
	@Override
    public void submit() {
        final TimeoutListener<TimeLineChatResponse> l = this.listener;
        if (null == l) {
            throw new RuntimeException("Null listener, should call setListener(Listener<TimeLineChatResponse> l) first !");
        }
        // The listener is registered before sending so that a reply arriving quickly already finds
        // it.
        MessageHandler.getInstance().addAckListener(msgId, l);
        SocketConnector.getInstance().sendMsg(this);
	}
    
	@Override
    public String toString() {
        return "TimeLineChatRequest<timelineID:" + timelineId + ", messageNum:" + messageNum + ", content:" + content + ", emotionTS:" + emotionTs + ", commentTS:" + commentTs + ">";
    }

}
