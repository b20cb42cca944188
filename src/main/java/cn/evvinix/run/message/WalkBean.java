package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One walk record with its own int length prefix. The body is 20 bytes (8 + 8 + 4), so 24
 * including the prefix.
 */
public class WalkBean implements JsonConvertible {

	public long walkDateTimestamp;
	public long walkSum;
	public int calorie;

	public WalkBean(long walkDateTimestamp, long walkSum, int calorie) {
		super();
		// field: long walkDateTimestamp
		this.walkDateTimestamp = walkDateTimestamp;
		// field: long walkSum
		this.walkSum = walkSum;
		// field: int calorie
		this.calorie = calorie;
	}

	public static WalkBean read(ByteBuffer2 bb) {
		int _size = bb.readInt();
		// A length of 0 means a null entry, matching the zero int that writers emit for null
		// beans.
		WalkBean ret = _size == 0 ? null : new WalkBean(0, 0, 0);
		if (ret != null) {
			// Fields that lie past the given length read as 0. Bytes beyond the three fields are
			// skipped by the forced position.
			int end = bb.position + _size;

			// field: long walkDateTimestamp
			ret.walkDateTimestamp = bb.position < end ? bb.readLong() : 0;

			// field: long walkSum
			ret.walkSum = bb.position < end ? bb.readLong() : 0;

			// field: int calorie
			ret.calorie = bb.position < end ? bb.readInt() : 0;

			bb.position = end;	// force the position
		}
		return ret;
	}

	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		writeJson(builder);
		return builder.toString();
	}

	public void write(OutputStream os) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// field: long walkDateTimestamp
		ByteBuffer2.writeLong(baos, walkDateTimestamp);
		// field: long walkSum
		ByteBuffer2.writeLong(baos, walkSum);
		// field: int calorie
		ByteBuffer2.writeInt(baos, calorie);
		int _size = baos.size();
		ByteBuffer2.writeInt(os, _size);
		// This is always true, since all three fields are always written.
		if (_size > 0)
			os.write(baos.toByteArray());
	}

	/**
	 * The two longs are emitted as JSON strings and calorie as a number.
	 */
	public void writeJson(StringBuilder builder) {
		builder.append("{")
		// field: long walkDateTimestamp
				.append("\"walkDateTimestamp\":").append("\"").append(walkDateTimestamp).append("\"")
				// field: long walkSum
				.append(",\"walkSum\":").append("\"").append(walkSum).append("\"")
				// field: int calorie
				.append(",\"calorie\":").append(calorie).append("}");
	}

	@Override
	public String toString() {
		return "WalkBean{"
		// fields
				+ "walkDateTimestamp|" + walkDateTimestamp + ";" + "walkSum|" + walkSum + ";" + "calorie|" + calorie
				+ "}";
	}
}
