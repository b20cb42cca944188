/*
 * Asks for the list of recommended Apple Music albums, and the reply is an
 * AppleMusicRecommendAlbumListResponse. The body has no fields of its own, only msgId and
 * timestamp. The constructor generates msgId, and submit registers listener under that id with
 * MessageHandler before passing the message to SocketConnector.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class AppleMusicRecommendAlbumListRequest extends Message2 {

	protected TimeoutListener<AppleMusicRecommendAlbumListResponse> listener = null;

	public AppleMusicRecommendAlbumListRequest() {
		this.msgId = super.generateId();
	}

	
	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 buffer, int bodyLen) {

		// With no own fields, everything before the trailing 16 bytes is skipped. A 16-byte body
		// gives a limit equal to the current position.
		int limit = buffer.position + bodyLen - 16;
		buffer.position = limit;

		msgId = buffer.readLong();
		this.timestamp = buffer.readLong();

	}

	

	public void appendJson(StringBuilder sb) {
		sb.append("{\"AppleMusicRecommendAlbumListRequest\":{").append("}}");
	}

	public byte[] encode(boolean compress) throws IOException {
		ByteArrayOutputStream baos = null;
		OutputStream out = null;

		// 0x80000093 is TYPE 147 with the top bit set, and it is used when the body goes through
		// the Deflater.
		boolean zip = !compress && compressedTypes.containsKey(TYPE);
		DeflaterOutputStream dout = null;
		if (zip) {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 0x80000093);
			ByteBuffer2.writeInt(baos, 0); // reserve, actually body length
			dout = new DeflaterOutputStream(baos);
			out = dout;
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, TYPE);
			ByteBuffer2.writeInt(baos, 0); // reserve, actually body length
			out = baos;
		}


		// msgId
		ByteBuffer2.writeLong(out, msgId);
		// timestamp
		ByteBuffer2.writeLong(out, timestamp);

		if (zip) {
			dout.finish();
			dout.close();
		}

		byte[] msgBuf = baos.toByteArray();
		baos.close();
		// Uncompressed, the body is just the two longs, so the length field becomes 16 and the
		// whole message is 24 bytes.
		ByteBuffer2.writeInt(msgBuf, 4, msgBuf.length - 8);
		return msgBuf;
	}

	@Override
	public int getType() {
		return TYPE;
	}

	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<AppleMusicRecommendAlbumListResponse> getListener() {
		return listener;
	}

	@Override
	public void submit() {
		// A null listener throws before anything is registered or sent. Registration comes before
		// sendMsg.
		if (listener == null)
			throw new RuntimeException(
					"Null listener, should call setListener(Listener<AppleMusicRecommendAlbumListResponse> l) first !");

		MessageHandler.getInstance().addAckListener(this.msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return "AppleMusicRecommendAlbumListRequest<>";
	}

	public static final int TYPE = 147;
}
