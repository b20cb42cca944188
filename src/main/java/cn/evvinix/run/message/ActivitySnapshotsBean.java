/*
 * Encodes and decodes a type byte plus a list of SnapshotInfoBean records as one length-prefixed
 * record, and renders it as JSON or a debug string.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ActivitySnapshotsBean implements JsonConvertible {

	public byte type;
	public List<SnapshotInfoBean> snapshots;

	public ActivitySnapshotsBean(byte type, List<SnapshotInfoBean> snapshots) {
		super();
		this.type = type;
		this.snapshots = snapshots;
	}

	public static List<ActivitySnapshotsBean> readArrFrom(ByteArray byteArray) {
		int length = byteArray.readInt();
		List<ActivitySnapshotsBean> activitysnapshotsess = new ArrayList<ActivitySnapshotsBean>();
		for (int i = 0; i < length; i++) {
			activitysnapshotsess.add(ActivitySnapshotsBean.readFrom(byteArray));
		}
		return activitysnapshotsess;
	}

	/**
	 * Size 0 yields null; otherwise the type and list are read only while the cursor is before
	 * recordEnd, and the cursor is then set to recordEnd so trailing unknown bytes are skipped.
	 */
	public static ActivitySnapshotsBean readFrom(ByteArray byteArray) {
		int recordSize = byteArray.readInt();
		ActivitySnapshotsBean bean = recordSize == 0 ? null : new ActivitySnapshotsBean((byte)0, null);
		if (bean == null) {
			return null;
		} else {
			int recordEnd = byteArray.m_iReadCursor + recordSize;
			bean.type = byteArray.m_iReadCursor >= recordEnd ? (byte) 0
					: byteArray.readByte();
			bean.snapshots = byteArray.m_iReadCursor >= recordEnd ? null
					: SnapshotInfoBean.readArrFrom(byteArray);

			byteArray.m_iReadCursor = recordEnd;
		}
		return bean;
	}

	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder("{");
		builder.append("\"type\":").append(type);
		builder.append(",\"snapshots\":")
				.append(Message.arrToJson(snapshots)).append("}");
		return builder.toString();
	}

	@Override
	public String toString() {
		return new StringBuilder("ActivitySnapshotsBean{").append("type")
				.append("|").append(type).append(";").append("snapshots")
				.append("|").append(snapshots).append("}").toString();
	}

	public void writeToBAOS(OutputStream dos) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArray.byteToBAOS(baos, type);
		// A null list is written with count 0, exactly like an empty one, so the two cannot be
		// told apart on reading.
		int arrLength = snapshots == null ? 0 : snapshots.size();
		ByteArray.intToBAOS(baos, arrLength);
		for (int i = 0; i < arrLength; i++) {
			SnapshotInfoBean bean = snapshots.get(i);
			// A null element is written as a bare size 0, so the count still matches the number of
			// entries that follow.
			if (bean == null) {
				ByteArray.intToBAOS(baos, 0);
			} else {
				bean.writeToBAOS(baos);
			}
		}
		// The size prefix covers the type, the count and every element, and it is written to dos
		// before them.
		int recordSize = baos.size();
		ByteArray.intToBAOS(dos, recordSize);
		if(recordSize > 0){
			dos.write(baos.toByteArray());
		}
	}

}
