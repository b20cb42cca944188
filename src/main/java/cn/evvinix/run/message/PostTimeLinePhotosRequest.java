/*
 * Request that posts a comment with a list of pictures against a reference ID and operation byte,
 * framed with type 84. encode writes referenceID, opType, comment, a picture count and each
 * picture, then msgId and timestamp, and can deflate everything after the 8-byte header. parseBody
 * reads the same order and rejects a picture count larger than the remaining bytes could hold.
 * submit needs setListener first and files the listener, typed for a PagedTimelineResponse, under
 * msgId before sending through SocketConnector.
 */
package cn.evvinix.run.message;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class PostTimeLinePhotosRequest extends Message2
{
	/**
	 * No-arg form used before parseBody fills the fields.
	 */
	public PostTimeLinePhotosRequest() {
	}

	/**
	 * Draws a fresh msgId for the ack listener; pictures may be null, which encodes the same as an
	 * empty list.
	 */
	public PostTimeLinePhotosRequest(long referenceID, byte opType, String comment,
		List<TimeLinePicInfoBean> pictures) {
		super();
		super.msgId = super.generateId();
		this.referenceID = referenceID;
		this.opType = opType;
		this.comment = comment;
		this.pictures = pictures;
	}

	@Override
	public String toJson() {
		StringBuilder json = new StringBuilder();
		appendJson(json);
		return json.toString();
	}

	@Override
	public void parseBody(final ByteBuffer2 stream, int len)
		throws UnsupportedEncodingException {
		// The last 16 bytes hold msgId and timestamp
		int nextPos = stream.position + len - 16;
		// Each field is read only if it starts before the trailer; absent later fields keep their
		// previous values.
		if (stream.position < nextPos) {
			this.referenceID = stream.readLong();
			if (stream.position < nextPos) {
				this.opType = stream.readByte();
				if (stream.position < nextPos) {
					this.comment = stream.readString();
					if (stream.position < nextPos) {
						// Example: with 20 bytes left after the count, at most 5 pictures pass the
						// check, since each needs at least its 4-byte length prefix.
						int pictures_size = stream.readInt();
						// Every picture takes at least its 4-byte length prefix
						if (pictures_size < 0
							|| pictures_size > (nextPos - stream.position) / 4) {
							throw new IllegalArgumentException("Invalid pictures size: "
								+ pictures_size);
						}
						// A count of 0 leaves pictures null rather than an empty list.
						this.pictures =
							pictures_size == 0 ? null : new ArrayList<TimeLinePicInfoBean>(
								pictures_size);
						for (int pictures_i = 0; pictures_i < pictures_size; ++pictures_i) {
							this.pictures.add(TimeLinePicInfoBean.parse(stream));
						}
					}
				}
			}
		}
		// Skips to the trailer so msgId and timestamp are read from the body's last 16 bytes.
		stream.position = nextPos;
		this.msgId = stream.readLong();
		this.timestamp = stream.readLong();
	}

	/**
	 * Takes a PagedTimelineResponse listener; submit passes this same object to MessageHandler.
	 */
	public void setListener(TimeoutListener<PagedTimelineResponse> l) {
		this.listener = l;
	}

	public void appendJson(StringBuilder json) {
		json.append("{\"PostTimeLinePhotosRequest\":{");
		json.append("\"referenceID\":").append("\"").append(this.referenceID).append("\"");
		json.append(",\"opType\":").append(this.opType);
		json.append(",\"comment\":").append(Message2.quoteJson(this.comment));
		json.append(",\"pictures\":");
		Message2.appendList(this.pictures, json);
		json.append("}}");
	}

	/**
	 * The length slot is patched to the array size minus 8 after the body and trailer are written;
	 * when compressed that is the deflated size. The compressed type is Integer.MIN_VALUE + 84.
	 */
	public byte[] encode(boolean forceNoCompress) throws IOException {
		boolean compress =
			(forceNoCompress == false && Message2.compressedTypes
				.containsKey(84));
		byte[] b = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		OutputStream out = null;
		DeflaterOutputStream z = null;
		if (compress) {
			byteArrayOutputStream = new ByteArrayOutputStream();
			// Type with the high bit set marks a compressed body
			ByteBuffer2.writeInt(byteArrayOutputStream,
				-2147483564);
			ByteBuffer2.writeInt(byteArrayOutputStream, 0);
			z = new DeflaterOutputStream(byteArrayOutputStream);
			out = z;
		}
		else {
			byteArrayOutputStream = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(byteArrayOutputStream, 84);
			ByteBuffer2.writeInt(byteArrayOutputStream, 0);
			out = byteArrayOutputStream;
		}
		ByteBuffer2.writeLong(out, this.referenceID);
		ByteBuffer2.writeByte(out, this.opType);
		ByteBuffer2.writeString(out, this.comment);
		// A null list and an empty list both write count 0; parseBody then leaves pictures null.
		int __pictures_size = this.pictures != null ? this.pictures.size() : 0;
		ByteBuffer2.writeInt(out, __pictures_size);
		for (int __i = 0; __i < __pictures_size; ++__i) {
			// A null picture is written as a 4-byte zero so the count still matches the entries
			// written.
			if (this.pictures.get(__i) == null) {
				ByteBuffer2.writeInt(out, 0);
			}
			else {
				this.pictures.get(__i).writeTo(out);
			}
		}
		ByteBuffer2.writeLong(out, super.msgId);
		ByteBuffer2.writeLong(out, super.timestamp);
		if (compress) {
			// finish flushes the deflater before the array is taken, so the patched length covers
			// every compressed byte.
			z.finish();
			z.close();
		}
		b = byteArrayOutputStream.toByteArray();
		byteArrayOutputStream.close();
		// Fill in the body length after the 8-byte header
		ByteBuffer2.writeInt(b, 4, b.length - 8);
		return b;
	}

	@Override
	public int getType() {
		return 84;
	}

	@Override
	public byte[] serialize() throws IOException {
		return this.encode(false);
	}

	@Override
	public TimeoutListener<PagedTimelineResponse> getListener() {
		return listener;
	}

	@Override
	public void submit() {
		if (listener == null) {
			throw new RuntimeException(
				"Null listener, should call setListener(Listener<PagedTimelineResponse> l) first !");
		}
		// The listener is filed under msgId before the message is handed over for sending.
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return ("PostTimeLinePhotosRequest<" + "referenceID:" + this.referenceID + ", "
			+ "opType:" + this.opType + ", " + "comment:" + this.comment + ", " + "pictures:"
			+ this.pictures + ">");
	}

	protected TimeoutListener<PagedTimelineResponse> listener = null; // 不作为消息字段，直接作为发送数据的回调
	protected long referenceID;
	protected byte opType;
	protected String comment;
	protected List<TimeLinePicInfoBean> pictures;
}
