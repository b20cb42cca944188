/*
 * Builds a request that sends one weight record (a time, a float weight and a sync time) and
 * expects a WeightListResponse. The three-argument constructor also generates msgId. After
 * setListener, submit registers the listener under msgId with MessageHandler and passes the
 * message to SocketConnector. encode and parseBody use the same field order, followed by msgId and
 * timestamp.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class AddWeightRequest extends Message2 {

	protected TimeoutListener<WeightListResponse> listener = null;

	/**
	 * This field is separate from the inherited timestamp, which encode writes after msgId.
	 */
	protected long timeStamp;

	protected float weight;

	protected long synchTime;

	/**
	 * Leaves msgId unset; parseBody fills it from the wire.
	 */
	public AddWeightRequest() {
	}

	public AddWeightRequest(long timeStamp, float weight, long synchTime) {
		this.msgId = super.generateId();
		this.timeStamp = timeStamp;
		this.weight = weight;
		this.synchTime = synchTime;
	}

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 buffer, int bodyLen) {

		int limit = buffer.position + bodyLen - 16;
		if (buffer.position < limit)
			timeStamp = buffer.readLong();
		if (buffer.position < limit)
			weight = buffer.readFloat();
		if (buffer.position < limit)
			synchTime = buffer.readLong();
		buffer.position = limit;

		msgId = buffer.readLong();
		this.timestamp = buffer.readLong();
	}

	public void setListener(TimeoutListener<WeightListResponse> listener) {
		this.listener = listener;
	}

	

	public void appendJson(StringBuilder sb) {
		// The pattern prints up to 17 fractional digits without exponent notation, so 65.5f
		// becomes 65.5. Both long times are emitted as quoted JSON strings.
		DecimalFormat df = new DecimalFormat("#.#################");
		sb.append("{\"AddWeightRequest\":{").append("\"timeStamp\":")
				.append("\"" + timeStamp + "\"").append(",\"weight\":")
				.append(df.format(weight)).append(",\"synchTime\":")
				.append("\"" + synchTime + "\"").append("}}");
	}

	public byte[] encode(boolean compress) throws IOException {
		ByteArrayOutputStream baos = null;
		OutputStream out = null;

		// Uses the same header choice as the other messages: 0x80000079 is TYPE 121 with the top
		// bit set, and it is written when the body is deflated.
		boolean zip = !compress && compressedTypes.containsKey(TYPE);
		DeflaterOutputStream dout = null;
		if (zip) {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 0x80000079);
			ByteBuffer2.writeInt(baos, 0); // reserve, actually body length
			dout = new DeflaterOutputStream(baos);
			out = dout;
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, TYPE);
			ByteBuffer2.writeInt(baos, 0); // reserve, actually body length
			out = baos;
		}

		ByteBuffer2.writeLong(out, this.timeStamp);
		ByteBuffer2.writeFloat(out, weight);
		ByteBuffer2.writeLong(out, synchTime);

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
		// Uncompressed, the body is 8+4+8 for the fields plus 16 for msgId and timestamp, so the
		// length field becomes 36.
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
	public TimeoutListener<WeightListResponse> getListener() {
		return listener;
	}

	@Override
	public void submit() {
		// A null listener throws before anything is registered or sent. Registration comes before
		// sendMsg, so the listener is in place when the message goes out.
		if (listener == null)
			throw new RuntimeException(
					"Null listener, should call setListener(Listener<WeightListResponse> l) first !");

		MessageHandler.getInstance().addAckListener(this.msgId, listener);
		SocketConnector.getInstance().sendMsg(this);
	}

	@Override
	public String toString() {
		return "AddWeightRequest<timeStamp:" + timeStamp + ", weight:" + weight
				+ ", synchTime:" + synchTime + ">";
	}

	public static final int TYPE = 121;
}
