/*
 * Encodes and decodes a GPS accuracy level with its count as a length-prefixed binary record, and
 * renders it as JSON or debug text. Reading and writing share one layout: an int byte length, then
 * the level, then the count.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class GPSAccuracyStatisticBean implements JsonConvertible {
    public short accuracyLevel;
    public int count;

    public GPSAccuracyStatisticBean(short accuracyLevel, int count) {
        this.accuracyLevel = accuracyLevel;
        this.count = count;
    }

    /**
     * Reads an int item count, then that many records; a zero-length record adds null to the list.
     */
    public static List<GPSAccuracyStatisticBean> readArrFrom(ByteArray byteArray) {
        int size = byteArray.readInt();
        List<GPSAccuracyStatisticBean> result = new ArrayList<GPSAccuracyStatisticBean>();
        for (int i = 0; i < size; i++) {
            result.add(GPSAccuracyStatisticBean.readFrom(byteArray));
        }
        return result;
    }

    public static GPSAccuracyStatisticBean readFrom(ByteArray byteArray) {
        int size = byteArray.readInt();
        if (size == 0) return null;
        if (size < 0) {
            throw new IllegalArgumentException("Invalid item size: " + size);
        }

        // Start of the record body; each field is read only while the cursor is inside start plus
        // size, so a record that holds only the level leaves count at 0.
        int sizeCursor = byteArray.m_iReadCursor;
        short accuracyLevel = 0;
        if (byteArray.m_iReadCursor < sizeCursor + size) {
            accuracyLevel = byteArray.readShort();
        }
        int count = 0;
        if (byteArray.m_iReadCursor < sizeCursor + size) {
            count = byteArray.readInt();
        }
        GPSAccuracyStatisticBean result = new GPSAccuracyStatisticBean(accuracyLevel, count);
        // Jumps to the record end however much was read, which skips any extra trailing bytes.
        byteArray.m_iReadCursor = sizeCursor + size;
        return result;
    }

    @Override
    public String toJson() {
        return "{" +
                "\"accuracyLevel\":" + accuracyLevel +
                ",\"count\":" + count +
                '}';
    }

    @Override
    public String toString() {
        return "GPSAccuracyStatisticBean{" +
                "accuracyLevel|" + accuracyLevel +
                ";count|" + count +
                '}';
    }

    /**
     * Fields go into a scratch buffer first, because the length prefix must come before them and
     * is known only after they are written.
     */
    public void writeToBAOS(OutputStream oStream) throws IOException {
        int size = 0;
        ByteArrayOutputStream bOutstream = new ByteArrayOutputStream();
        ByteArray.shortToBAOS(bOutstream, accuracyLevel);
        ByteArray.intToBAOS(bOutstream, count);
        size = bOutstream.size();
        ByteArray.intToBAOS(oStream, size);
        if (size > 0) oStream.write(bOutstream.toByteArray());
    }
}
