/*
 * Carries one heart-rate sample, a bpm value and a duration, as a length-prefixed record whose
 * zero length stands for null. write serializes the fields into a scratch buffer to learn their
 * size, then emits that size followed by the bytes. readFrom reads the size, returns null on 0,
 * reads only the fields that fit inside the record, and then jumps to its end. readList reads a
 * count and then that many records.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class HeartratePointBean implements JsonConvertible {
    public short bpm;
    public int duration;

    public HeartratePointBean(short bpm, int duration) {
        this.bpm = bpm;
        this.duration = duration;
    }

    public static HeartratePointBean readFrom(ByteBuffer2 buf) {
        int len = buf.readInt();
        // A zero-length record decodes to null, and readList adds that null to its list unchanged.
        if (len == 0) {
            return null;
        }
        int endPos = buf.position + len;
        // Fields missing from a shorter record default to 0. Bytes beyond the known fields are
        // skipped when position is set to endPos below.
        short bpm = (buf.position < endPos) ? buf.readShort() : 0;
        int duration = (buf.position < endPos) ? buf.readInt() : 0;
        HeartratePointBean result = new HeartratePointBean(bpm, duration);
        buf.position = endPos;
        return result;
    }

    public static List<HeartratePointBean> readList(ByteBuffer2 buf) {
        int size = buf.readInt();
        // A negative count makes the ArrayList constructor throw IllegalArgumentException.
        List<HeartratePointBean> result = new ArrayList<HeartratePointBean>(size);
        for (int count = 0; count < size; count++) {
            result.add(readFrom(buf));
        }
        return result;
    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        appendJson(sb);
        return sb.toString();
    }

    public void write(OutputStream os) throws IOException {
        // The record's length is known only after its fields are written, so they go to a scratch
        // buffer first and the length prefix is written ahead of them.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStream os2 = baos;
        ByteBuffer2.writeShort(os2, this.bpm);
        ByteBuffer2.writeInt(os2, this.duration);
        int len = baos.size();
        ByteBuffer2.writeInt(os, len);
        if (len > 0) {
            os.write(baos.toByteArray());
        }
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{");
        sb.append("\"").append("bpm").append("\":").append(this.bpm);
        sb.append(",");
        sb.append("\"").append("duration").append("\":").append(this.duration);
        sb.append("}");
    }

    @Override
    public String toString() {
        return "HeartratePointBean{" + "bpm|" + this.bpm + ";duration|" + this.duration + "" + "}";
    }
}
