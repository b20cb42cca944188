/*
 * Marks an icon change on the timeline with a record that has no fields. parse only checks the
 * length prefix and skips the body, and writeTo emits an empty body.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TimeLineAlterIconBean implements JsonConvertible {
	
	public TimeLineAlterIconBean() {
	}
	
	public static TimeLineAlterIconBean parse(ByteBuffer2 os) {
		TimeLineAlterIconBean ret = null;
		int length = os.readInt();
		if (0 != length) {
			int pEnd = os.position + length;
			ret = new TimeLineAlterIconBean();
			os.position = pEnd;
		}
		return ret;
	}
	
	@Override
	public String toJson() {
        final StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }
	
	public void writeTo(OutputStream os) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// bo is never written to, so the length is always 0, and parse reads that prefix back as
		// null rather than as an instance.
		int length = bo.size();
		ByteBuffer2.writeInt(os, length);
		if (length > 0) os.write(bo.toByteArray());
	}

	public void appendJson(final StringBuilder sb) {
        sb.append("{");
        sb.append("}");
    }

	@Override
	public String toString() {
		return "TimeLineAlterIconBean{}";
	}
}
