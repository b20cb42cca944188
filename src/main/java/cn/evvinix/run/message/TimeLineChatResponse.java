/*
 * Holds the reply of message type 88 to a timeline chat request: an error code, the message
 * contents with their start index, a list of emotions, and emotion and comment timestamps.
 * parseBody decodes the body field by field, stops early when the body ends, and checks each list
 * count against the bytes left. It then reads the msgId and timestamp trailer. encode writes the
 * same fields behind an 8-byte header, deflated when type 88 is marked compressed, and the getters
 * expose the decoded values.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class TimeLineChatResponse extends Message2 {
	
	protected short errCode;
	protected List<LiveMessageBean> contents;
	protected int contentStartIndex;
	protected List<LiveMessageBean> emotions;
	protected long emotionTs;
	protected long commentTs;
	
	@Override
    public String toJson() {
        final StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }
	
	@Override
	public void parseBody(ByteBuffer2 os, int length) throws UnsupportedEncodingException {
		// With length 46, pEnd is position + 30. Everything up to there is body, and the final 16
		// bytes are msgId and timestamp.
		int pEnd = os.position + length - 16;
		if (os.position < pEnd) {
			errCode = os.readShort();
			if (os.position < pEnd) {
				int metaSize = checkListSize(os.readInt(), os, pEnd);
				// Zero elements leave contents null instead of an empty list, so callers of
				// getContents must handle null.
				contents = 0 == metaSize ? null : new ArrayList<cn.evvinix.run.message.LiveMessageBean>(metaSize);
				for (int _i = 0; _i < metaSize; _i++)
				    contents.add(LiveMessageBean.parse(os));
				if (os.position < pEnd) {
					contentStartIndex = os.readInt();
					if (os.position < pEnd) {
						// The same bound applies to the emotions count, now measured from the
						// cursor after the contents.
						metaSize = checkListSize(os.readInt(), os, pEnd);
						emotions = 0 == metaSize ? null : new ArrayList<cn.evvinix.run.message.LiveMessageBean>(metaSize);
						for (int _i = 0; _i < metaSize; _i++)
						    emotions.add(LiveMessageBean.parse(os));
						if (os.position < pEnd) {
							emotionTs = os.readLong();
							if (os.position < pEnd) {
								commentTs = os.readLong();
							}
						}
					}
				}
			}
		}
		// The cursor is forced to pEnd whether or not every field was read, so the trailer always
		// comes from the last 16 bytes.
		os.position = pEnd;
		msgId = os.readLong();
		timestamp = os.readLong();
	}
	
	/**
	 * Accepts counts from 0 up to the remaining body bytes divided by 4, since each element needs
	 * at least a 4-byte length. With 12 bytes left, at most 3 are allowed.
	 */
	private static int checkListSize(int size, ByteBuffer2 os, int pEnd) {
		// every list element occupies at least its 4-byte length prefix
		if (size < 0 || size > (pEnd - os.position) / 4) {
			throw new IllegalArgumentException("Invalid list size: " + size);
		}
		return size;
	}
	
    public void appendJson(final StringBuilder sb) {
        sb.append("{\"TimeLineChatResponse\":");
        sb.append("{\"errCode\":").append(errCode);
        sb.append(",\"contents\":");
        appendList(contents, sb);
        sb.append(",\"contentStartIndex\":").append(contentStartIndex);
        sb.append(",\"emotions\":");
        appendList(emotions, sb);
        sb.append(",\"emotionTS\":").append("\"").append(emotionTs).append("\"");
        sb.append(",\"commentTS\":").append("\"").append(commentTs).append("\"");
        sb.append("}}");
    }
	
	public byte[] encode(boolean flag) throws IOException {
		int sMsgId = 88;
		boolean compress = !flag && compressedTypes.containsKey(88);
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
		ByteBuffer2.writeInt(os, null == contents ? 0 : contents.size());
		// A null list is written with count 0, which parseBody decodes back to null.
		int _i_meta_size= null == contents ? 0 : contents.size();
		for (int i = 0; i < _i_meta_size; i++) {
			if (null == contents.get (i)) {
				ByteBuffer2.writeInt(os, 0);
			} else {
				contents.get (i).write(os);
			}
		}
		ByteBuffer2.writeInt(os, contentStartIndex);
		ByteBuffer2.writeInt(os, null == emotions ? 0 : emotions.size());
		// Reuses the counter for emotions, and the count written just above must agree with this
		// loop bound.
		_i_meta_size= null == emotions ? 0 : emotions.size();
		for (int i = 0; i < _i_meta_size; i++) {
			if (null == emotions.get (i)) {
				ByteBuffer2.writeInt(os, 0);
			} else {
				emotions.get (i).write(os);
			}
		}
		ByteBuffer2.writeLong(os, emotionTs);
		ByteBuffer2.writeLong(os, commentTs);
		ByteBuffer2.writeLong(os, msgId);
		ByteBuffer2.writeLong(os, timestamp);
		
		// finish must complete the deflate stream before bo is copied, or the copied frame would
		// lack its final compressed bytes.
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
		return 88;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}
	
	@Override
    public short getErrCode() {
        return errCode;
    }
	
	public List<LiveMessageBean> getContents() {
		return contents;
	}

	public List<LiveMessageBean> getEmotions() {
		return emotions;
	}
	
	public long getEmotionTs() {
		return emotionTs;
	}
	
	public long getCommentTs() {
		return commentTs;
	}
	
	@Override
    public String toString() {
        return "TimeLineChatResponse<errCode:" + errCode + ", contents:" + contents + ", contentStartIndex:" + contentStartIndex + ", emotions:" + emotions + ", emotionTS:" + emotionTs + ", commentTS:" + commentTs + ">";
    }

}
