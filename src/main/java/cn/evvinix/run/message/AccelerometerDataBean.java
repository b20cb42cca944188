/*
 * Holds six accelerometer floats, user and gravity acceleration on each axis, and converts them
 * between a length-prefixed binary layout and JSON. readArrFrom reads an int count and then that
 * many records through readFrom. writeToBAOS writes one record as an int byte length followed by
 * the six floats in the order readFrom reads them. readFrom moves the ByteArray's shared read
 * cursor, so records must be read in the order they were written.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AccelerometerDataBean implements JsonConvertible {

	// user acceleration on x, y, z
	public float userAcceX;
	public float userAcceY;
	public float userAcceZ;

	// gravity acceleration on x, y, z
	public float gravityAcceX;
	public float gravityAcceY;
	public float gravityAcceZ;

	public AccelerometerDataBean(float userAcceX, float userAcceY,
			float userAcceZ, float gravityAcceX, float gravityAcceY,
			float gravityAcceZ) {
		this.userAcceX = userAcceX;
		this.userAcceY = userAcceY;
		this.userAcceZ = userAcceZ;
		this.gravityAcceX = gravityAcceX;
		this.gravityAcceY = gravityAcceY;
		this.gravityAcceZ = gravityAcceZ;

	}

	public static List<AccelerometerDataBean> readArrFrom(ByteArray ins) {
		int size = 0;
		size = ins.readInt();
		List<AccelerometerDataBean> list = new ArrayList<AccelerometerDataBean>(
				size);
		for (int i = 0; i < size; i++) {
			list.add(readFrom(ins));
		}
		return list;
	}

	public static AccelerometerDataBean readFrom(ByteArray ins) {
		// A zero size yields null, and readArrFrom adds that null to its list.
		int objSize = ins.readInt();
		AccelerometerDataBean o = null;
		float userAcceX, userAcceY, userAcceZ, gravityAcceX, gravityAcceY, gravityAcceZ;
		if (objSize != 0) {
			// Each field is read only while the cursor is before the record's end, so a shorter
			// record leaves the trailing fields at 0.0.
			int readIndexAtEnd = ins.m_iReadCursor + objSize;

			userAcceX = ins.m_iReadCursor < readIndexAtEnd ? ins.readFloat()
					: (float) 0.0;
			userAcceY = ins.m_iReadCursor < readIndexAtEnd ? ins.readFloat()
					: (float) 0.0;
			userAcceZ = ins.m_iReadCursor < readIndexAtEnd ? ins.readFloat()
					: (float) 0.0;
			gravityAcceX = ins.m_iReadCursor < readIndexAtEnd ? ins.readFloat()
					: (float) 0.0;
			gravityAcceY = ins.m_iReadCursor < readIndexAtEnd ? ins.readFloat()
					: (float) 0.0;
			gravityAcceZ = ins.m_iReadCursor < readIndexAtEnd ? ins.readFloat()
					: (float) 0.0;

			o = new AccelerometerDataBean(userAcceX, userAcceY, userAcceZ,
					gravityAcceX, gravityAcceY, gravityAcceZ);
			// Jumping to the end skips extra bytes in a longer record, which keeps the next read
			// aligned.
			ins.m_iReadCursor = readIndexAtEnd;
		}
		return o;
	}

	@Override
	public String toJson() {
		// The pattern prints up to 17 fraction digits with no trailing zeros, using the default
		// locale's decimal separator.
		DecimalFormat decimalFormat = new DecimalFormat(
				"#.#################");
		return "{\"userAcceX\":" + decimalFormat.format(userAcceX)
				+ ",\"userAcceY\":" + decimalFormat.format(userAcceY)
				+ ",\"userAcceZ\":" + decimalFormat.format(userAcceZ)
				+ ",\"gravityAcceX\":" + decimalFormat.format(gravityAcceX)
				+ ",\"gravityAcceY\":" + decimalFormat.format(gravityAcceY)
				+ ",\"gravityAcceZ\":" + decimalFormat.format(gravityAcceZ) + "}";
	}

	@Override
	public String toString() {
		return "AccelerometerDataBean{" + "userAcceX|" + userAcceX
				+ ";" + "userAcceY|" + userAcceY + ";" + "userAcceZ|"
				+ userAcceZ + ";" + "gravityAcceX|" + gravityAcceX + ";"
				+ "gravityAcceY|" + gravityAcceY + ";" + "gravityAcceZ|"
				+ gravityAcceZ + "}";
	}

	public void writeToBAOS(OutputStream os) throws IOException {
		// Fields are buffered first so their byte count can be written before them.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArray.floatToBAOS(baos, userAcceX);
		ByteArray.floatToBAOS(baos, userAcceY);
		ByteArray.floatToBAOS(baos, userAcceZ);
		ByteArray.floatToBAOS(baos, gravityAcceX);
		ByteArray.floatToBAOS(baos, gravityAcceY);
		ByteArray.floatToBAOS(baos, gravityAcceZ);
		int len = baos.size();
		ByteArray.intToBAOS(os, len);
		if (len > 0) {
			os.write(baos.toByteArray());
		}
	}
}
