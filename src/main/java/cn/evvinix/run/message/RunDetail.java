/*
 * Holds a run's current distance, current duration and total distance as a length-prefixed record.
 * writeTo writes the two floats and the int in that order behind their length, and readFrom reads
 * them back with end-offset guards. appendJson formats the floats with DecimalFormat so they never
 * appear in exponent notation.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class RunDetail implements JsonConvertible {

	public float	currentDistance;

	public int	currentDuration;

	public float	totalDistance;

    public RunDetail(float currentDistance, int currentDuration, float totalDistance) {
		this.currentDistance	=	currentDistance;
		this.currentDuration	=	currentDuration;
		this.totalDistance	=	totalDistance;
	}
    
    public static RunDetail readFrom(ByteBuffer2 buf) {
		
		float	currentDistance = 0;
		int	currentDuration = 0;
		float	totalDistance = 0;
		RunDetail record = null;
		int dataLen = buf.readInt();
		// A zero length yields null. Otherwise each field is read only while inside the record, so
		// a record of length 4 sets just currentDistance and leaves the others 0.
		if (dataLen != 0) {
			int dataOffset = buf.position + dataLen;
			if (buf.position < dataOffset)	currentDistance= buf.readFloat();
			if (buf.position < dataOffset)	currentDuration= buf.readInt();
			if (buf.position < dataOffset)	totalDistance= buf.readFloat();
			record = new RunDetail(currentDistance, currentDuration, totalDistance);
			// Moving to the record's end skips any bytes after the three known fields.
			buf.position = dataOffset;
		}
		return record;	
    }
    
    @Override
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		appendJson(sb);
		return sb.toString();
	}
	
	public void writeTo(OutputStream out) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int dataLen = 0;
		ByteBuffer2.writeFloat(baos,  currentDistance);
		ByteBuffer2.writeInt(baos,  currentDuration);
		ByteBuffer2.writeFloat(baos,  totalDistance);
		

		dataLen = baos.size();
		// The three fields are fixed-size, so the length written here is always 12, assuming
		// ByteBuffer2 writes 4 bytes per float and int.
		ByteBuffer2.writeInt(out, dataLen);
		
		if (dataLen > 0) {
			out.write(baos.toByteArray());
		}
	}
	
	
	public void appendJson(StringBuilder sb) {
	    // Up to 17 fraction digits with no forced zeros: 3.0f prints as 3 and 2.5f as 2.5. The
	    // float is widened to double first, so a value such as 0.1f shows the extra digits of its
	    // double form.
	    DecimalFormat df = new DecimalFormat("#.#################");
		sb.append("{\"currentDistance\":").append(df.format(currentDistance))
			.append(",\"currentDuration\":").append(currentDuration)
			.append(",\"totalDistance\":").append(df.format(totalDistance))
			.append("}");
	    
    }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();	

		sb.append("RunDetailInfo{");
		sb.append("currentDistance|").append(currentDistance).append(";");
		sb.append("currentDuration|").append(currentDuration).append(";");
		sb.append("totalDistance|").append(totalDistance);
		sb.append("}");
		return sb.toString();
	}
}
