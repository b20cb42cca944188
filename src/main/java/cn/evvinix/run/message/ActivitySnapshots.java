package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * snapshots of activity
 * 
 */
public class ActivitySnapshots implements JsonConvertible {

	/** type of snapshot */
	public byte type;
	/** list of snapshot infos */
	public List<SnapshotInfoBean> snapshots;

	/**
	 * constructor of ActivitySnapshots
	 * 
	 * @param type
	 *            type of snapshot
	 * @param snapshots
	 *            list of snapshot infos
	 */
	public ActivitySnapshots(byte type, List<SnapshotInfoBean> snapshots) {
		this.type = type;
		this.snapshots = snapshots;
	}

	/**
	 * parse ActivitySnapshots from ByteBuffer2 and move the reader position of
	 * ByteBuffer2 to the end of the object; returns null when the length read
	 * is 0.
	 * 
	 * @param bb
	 *            ByteBuffer2
	 * @return object of ActivitySnapshots
	 */
	public static ActivitySnapshots parse(ByteBuffer2 bb) {
		// Same framing as the other parse methods: 0 means absent and returns null, and a negative
		// length throws.
		int len = bb.readInt();
		if (len == 0)
			return null;
		if (len < 0)
			throw new IllegalArgumentException("Illegal length: " + len);

		int endPoi = bb.position + len;

		byte type = 0;
		List<SnapshotInfoBean> snapshots = null;

		// type is read first, then the list. A body that ends after type leaves snapshots null.
		// The position is reset to endPoi afterwards to skip unread bytes.
		if (bb.position < endPoi) {
			type = bb.readByte();
			if (bb.position < endPoi) {
				snapshots = SnapshotInfoBean.readList(bb);
			}
		}

		ActivitySnapshots ss = new ActivitySnapshots(type, snapshots);
		bb.position = endPoi;
		return ss;
	}

	/**
	 * parse ActivitySnapshots list, instructions for use could see the method
	 * of parse(ByteBuffer2).
	 * 
	 * @param bb
	 *            ByteBuffer2
	 * @return list of ActivitySnapshots
	 */
	public static List<ActivitySnapshots> parseList(ByteBuffer2 bb) {
		// Count prefix; entries with a zero length prefix come back as null.
		int len = bb.readInt();
		if (len < 0)
			throw new IllegalArgumentException("Illegal count: " + len);
		List<ActivitySnapshots> lst = new ArrayList<ActivitySnapshots>();
		for (int i = 0; i < len; i++) {
			lst.add(ActivitySnapshots.parse(bb));
		}
		return lst;
	}

	/** @see JsonConvertible#toJson() */
	@Override
	public String toJson() {
		StringBuilder s = new StringBuilder();
		appendJson(s);
		return s.toString();
	}

	/**
	 * write ActivitySnapshots to a stream
	 * 
	 * @param os
	 *            OutputStream
	 */
	public void writeTo(OutputStream os) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteBuffer2.writeByte(baos, this.type);
		// A null list and an empty list are both written with count 0, so they encode identically.
		// len is reused below for the body size.
		int len = this.snapshots == null ? 0 : this.snapshots.size();
		ByteBuffer2.writeInt(baos, len);
		for (int i = 0; i < len; i++) {
			SnapshotInfoBean si = this.snapshots.get(i);
			// A null element is written as a bare zero length, so the count still matches the
			// number of entries.
			if (si == null) {
				ByteBuffer2.writeInt(baos, 0);
			} else {
				si.write(baos);
			}
		}
		len = baos.size();
		ByteBuffer2.writeInt(os, len);
		if (len > 0) {
			os.write(baos.toByteArray());
		}
	}

	/** append json string of this object to a StringBuilder */
	public void appendJson(StringBuilder s) {
		s.append("{").append("\"type\":").append(this.type).append(",\"snapshots\":");
		Message2.appendList(this.snapshots, s);
		s.append("}");
	}

	/** @see Object#toString() */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("ActivitySnapshotsBean{");
		s.append("type|").append(this.type).append(";");
		s.append("snapshots|").append(this.snapshots);
		s.append("}");
		return s.toString();
	}
}
