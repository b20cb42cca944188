/*
 * One entry of a sport-statistics reply, holding a date timestamp, a value and a calorie figure,
 * stored on the wire as a length-prefixed record. write emits an int length followed by the three
 * fields, and read uses that length to bound its reads, so the two mirror each other.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StatisticDetail implements JsonConvertible {

    public long dateTimestamp;

    public int value;

    public int calorie;

    public StatisticDetail(long dateTimestamp, int value, int calorie) {
        this.dateTimestamp = dateTimestamp;
        this.value = value;
        this.calorie = calorie;
    }

    public static StatisticDetail read(ByteBuffer2 in) {
        // A zero length prefix yields null, the marker StatisticResponseMessage.encode writes for
        // a null list entry.
        StatisticDetail out = null;

        int len = in.readInt();
        if (len != 0) {
            int endPos = in.position + len;

            long dateTimestamp = 0;
            if (in.position < endPos)
                dateTimestamp = in.readLong();
            int value = 0;
            if (in.position < endPos)
                value = in.readInt();
            int calorie = 0;
            if (in.position < endPos)
                calorie = in.readInt();

            out = new StatisticDetail(dateTimestamp, value, calorie);
            // Moving to endPos skips fields a longer record may carry and keeps the stream aligned
            // for the next entry.
            in.position = endPos;

        }

        return out;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        this.appendJson(sb);
        return sb.toString();
    }

    public void write(OutputStream os) throws IOException {
        // The fields are staged in a temporary buffer so their byte count is known before the
        // length prefix is written.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteBuffer2.writeLong(baos, dateTimestamp);
        ByteBuffer2.writeInt(baos, value);
        ByteBuffer2.writeInt(baos, calorie);
        int len = baos.size();
        ByteBuffer2.writeInt(os, len);
        if (len > 0) {
            os.write(baos.toByteArray());
        }
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{");
        // dateTimestamp is emitted as a quoted JSON string, not as a number.
        sb.append("\"dateTimestamp\":").append("\"").append(dateTimestamp).append("\"").append(",");
        sb.append("\"value\":").append(value).append(",");
        sb.append("\"calorie\":").append(calorie);
        sb.append("}");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("StatisticDetail{");
        sb.append("dateTimestamp|").append(dateTimestamp).append(";");
        sb.append("value|").append(value).append(";");
        sb.append("calorie|").append(calorie);
        sb.append("}");
        return sb.toString();
    }
}
