/*
 * Builds a request carrying a list of WalkBean records, encodes it for the socket and routes the
 * reply to a timeout listener. The list constructor assigns a fresh msgId; setListener66 stores
 * the listener, and submit registers it with MessageHandler under msgId before sending through
 * SocketConnector. The list goes out as a count followed by one size-prefixed record per element,
 * and parseBody reads the same layout back, bounded by the given length.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

public class WalkUploadeRequest extends Message2 {

	/**
	 * Null after parsing a zero count; encode treats null as zero elements.
	 */
	protected List<WalkBean> walkBeans;
	protected TimeoutListener<WalkUploadeResponse> listener = null;

	public WalkUploadeRequest() {
		super();
	}

	/**
	 * generateId gives the msgId under which submit registers the listener.
	 */
	public WalkUploadeRequest(List<WalkBean> walkBeans) {
		super();
		this.msgId = generateId();
		// field: List<WalkBean> walkBeans
		this.walkBeans = walkBeans;
	}

	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		writeJson(builder);
		return builder.toString();
	}

	@Override
	public void parseBody(ByteBuffer2 bb, int length) {

		// end excludes the trailing 16 bytes, so the list is read only from the bytes before msgId
		// and timestamp.
		int end = bb.position + length - 16;// 16 = trailing msgId + timestamp

		// field: List<WalkBean> walkBeans
		if (bb.position < end) {
			int _size = bb.readInt();
			// Capacity is clamped to the bytes left before end, so a count of 1000000 with 60
			// bytes left reserves 60 slots, and a negative count gives an empty non-null list.
			this.walkBeans = _size == 0 ? null : new ArrayList<WalkBean>(Math.max(0, Math.min(_size, end - bb.position)));

			// Stops at the declared count or at end, whichever comes first.
			for (int _index = 0; _index < _size && bb.position < end; _index++) {
				// WalkBean.read returns null for a zero size prefix, so null entries written by
				// encode come back as null entries.
				walkBeans.add(WalkBean.read(bb));
			}
		}
		
		// Realigns to end even if a record read ran past it, so the two longs are the last 16
		// bytes.
		bb.position = end;	// force the position

		// field: long msgId
		this.msgId = bb.readLong();

		// field: long timestamp
		this.timestamp = bb.readLong();
	}

	/**
	 * Must be called before submit, which throws while the listener is null.
	 */
	public void setListener66(TimeoutListener<WalkUploadeResponse> listener) {
		this.listener = listener;
	}

	public void writeJson(StringBuilder builder) {
		builder.append("{\"WalkUploadeRequest\":{")
		// field: List<WalkBean> walkBeans
				.append("\"walkBeans\":");
		Message2.appendList(walkBeans, builder);
		builder.append("}}");
	}

	public byte[] encode(boolean uncompressed) throws IOException {
		ByteArrayOutputStream baos = null;

		// Compression applies only when type 154 is in compressedTypes and the caller allows it.
		boolean compressed = !uncompressed && compressedTypes.containsKey(154);
		OutputStream os = null;
		DeflaterOutputStream dos = null;

		if (compressed) {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 154 | 0x80000000);		// messageType
			ByteBuffer2.writeInt(baos, 0);						// length placeholder

			dos = new DeflaterOutputStream(baos);
			os = dos;
		} else {
			baos = new ByteArrayOutputStream();
			ByteBuffer2.writeInt(baos, 154);					// messageType
			ByteBuffer2.writeInt(baos, 0);						// length placeholder
			os = baos;
		}

		// field: List<WalkBean> walkBeans
		int _size = this.walkBeans != null ? this.walkBeans.size() : 0;
		ByteBuffer2.writeInt(os, _size);

		for (int _index = 0; _index < _size; _index++) {
			// A null record becomes a zero size prefix; otherwise write emits a 20-byte prefix (8
			// + 8 + 4) followed by those 20 bytes.
			if (walkBeans.get(_index) == null)			// WalkBean
				ByteBuffer2.writeInt(os, 0);
			else
				walkBeans.get(_index).write(os);		// WalkBean
		}

		// field: long msgId
		ByteBuffer2.writeLong(os, msgId);

		// field: long timestamp
		ByteBuffer2.writeLong(os, timestamp);

		if (compressed) {
			// finish pushes the remaining compressed bytes into baos before the array is taken.
			dos.finish();
			dos.close();
		}

		byte[] ret = baos.toByteArray();
		baos.close();

		// For two records uncompressed, the length is 4 + 2 × 24 + 16 = 68.
		ByteBuffer2.writeInt(ret, 4, ret.length - 8);
		return ret;
	}

	@Override
	public int getType() {
		return 154;
	}

	// defaultUncompressed = false
	@Override
	public byte[] serialize() throws IOException {
		return encode(false);
	}

	@Override
	public TimeoutListener<WalkUploadeResponse> getListener() {
		return listener;
	}

	@Override
	public void submit() {
		// Fails before registration or sending, so no message goes out without a listener.
		if (listener == null)
			throw new RuntimeException("Null listener, should call setListener(Listener<WalkUploadeResponse> l) first !");
		// should add the listener first !
		MessageHandler.getInstance().addAckListener(msgId, listener);
		SocketConnector.getInstance().sendMsg(this);		// send it
	}

	@Override
	public String toString() {
		return "WalkUploadeRequest" + "<"
		// fields
				+ "walkBeans:" + walkBeans + ">";
	}
}
