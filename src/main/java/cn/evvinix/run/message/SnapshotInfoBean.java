/*
 * Wraps a single duration value as a length-prefixed wire struct and converts it to JSON. read
 * returns null for a zero length prefix, reads duration only if the struct is long enough, and
 * then moves to the struct's end. write buffers the int so it can emit the length prefix first.
 * readList reads a count followed by that many structs.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SnapshotInfoBean implements JsonConvertible {
    // 时长
    public int duration;

    public SnapshotInfoBean(int duration) {
        this.duration = duration;
    }

    public static SnapshotInfoBean read(ByteBuffer2 is) {
        int structLen = is.readInt();
        // A zero length is the null marker, and no further bytes are consumed for this element.
        if (0 == structLen) {
            return null;
        }
        int structEnd = is.position + structLen;

        int duration = 0;
        // With structLen 4 the duration is read and the cursor lands exactly on structEnd. A
        // larger structLen leaves bytes that the jump below skips.
        if (is.position < structEnd) {
            duration = is.readInt();
        }

        SnapshotInfoBean bean = new SnapshotInfoBean(duration);
        is.position = structEnd;
        return bean;
    }

    public static List<SnapshotInfoBean> readList(ByteBuffer2 is) {
        // Each element is decoded by read, so zero-length entries become nulls inside the returned
        // list.
        int size = is.readInt();
        List<SnapshotInfoBean> ret = new ArrayList<SnapshotInfoBean>();
        for (int i = 0; i < size; i++) {
            ret.add(SnapshotInfoBean.read(is));
        }
        return ret;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    public void write(OutputStream os) throws IOException {
        // Buffering lets write place the body's byte count before the body itself.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        ByteBuffer2.writeInt(bos, duration);

        int len = bos.size();
        ByteBuffer2.writeInt(os, len);
        if (0 < len) {
            os.write(bos.toByteArray());
        }
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{");
        sb.append("\"duration\":").append(duration);
        sb.append("}");
    }

    @Override
    public String toString() {
        return "SnapshotInfoBean{" +
                "duration|" + duration +
                '}';
    }
}
