/*
 * Carries one accelerometer sample, split into user and gravity acceleration on three axes. It
 * renders the sample as JSON, as a length-prefixed binary record or as a debug string. writeTo
 * stages the six floats in a scratch buffer so that their byte count can be written ahead of them.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class AccelerometerData implements JsonConvertible {
	public float userAcceX;
	public float userAcceY;
	public float userAcceZ;
	public float gravityAcceX;
	public float gravityAcceY;
	public float gravityAcceZ;

	public AccelerometerData(float userAcceX, float userAcceY, float userAcceZ, float gravityAcceX, float gravityAcceY, float gravityAcceZ) {
		this.userAcceX = userAcceX;
		this.userAcceY = userAcceY;
		this.userAcceZ = userAcceZ;
		this.gravityAcceX = gravityAcceX;
		this.gravityAcceY = gravityAcceY;
		this.gravityAcceZ = gravityAcceZ;
	}
	
	@Override
	public String toJson() {
		StringBuilder builder = new StringBuilder();
		appendJson(builder);
		return builder.toString();
	}
	
	public void writeTo(OutputStream oStream) throws IOException {
		// Buffering first lets the length prefix go out before the payload in a single pass over
		// oStream.
		ByteArrayOutputStream oStream2 = new ByteArrayOutputStream();
		ByteBuffer2.writeFloat(oStream2, userAcceX);
		ByteBuffer2.writeFloat(oStream2, userAcceY);
		ByteBuffer2.writeFloat(oStream2, userAcceZ);
		ByteBuffer2.writeFloat(oStream2, gravityAcceX);
		ByteBuffer2.writeFloat(oStream2, gravityAcceY);
		ByteBuffer2.writeFloat(oStream2, gravityAcceZ);
		int byteLen2 = oStream2.size();
		ByteBuffer2.writeInt(oStream, byteLen2);
		// The payload is skipped when nothing was staged, leaving only the length.
		if (byteLen2 > 0) {
			byte[] msgData = oStream2.toByteArray();
			oStream.write(msgData);
		}
	}
	
	public void appendJson(StringBuilder builder) {
		// The pattern prints up to 17 fraction digits with no trailing zeros and no grouping: 1.5f
		// becomes 1.5 and 2.0f becomes 2.
		DecimalFormat decimalFormat = new DecimalFormat("#.#################");
		builder.append("{\"userAcceX\":").append(decimalFormat.format(userAcceX)).append(",\"userAcceY\":")
				.append(decimalFormat.format(userAcceY)).append(",\"userAcceZ\":").append(decimalFormat.format(userAcceZ))
				.append(",\"gravityAcceX\":").append(decimalFormat.format(gravityAcceX)).append(",\"gravityAcceY\":")
				.append(decimalFormat.format(gravityAcceY)).append(",\"gravityAcceZ\":").append(decimalFormat.format(gravityAcceZ)).append("}");
	}
	
	@Override
	public String toString() {
		return "AccelerometerDataBean{userAcceX|" + userAcceX + ";userAcceY|" + userAcceY + ";userAcceZ|" + userAcceZ + ";gravityAcceX|" + gravityAcceX
				+ ";gravityAcceY|" + gravityAcceY + ";gravityAcceZ|" + gravityAcceZ + "}";
	}
}
