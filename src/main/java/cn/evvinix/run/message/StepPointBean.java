/*
 * Represents one step sample, with a step count, distance, state byte and duration, stored on the
 * wire as a length-prefixed record. read decodes a single record, readList reads an int count and
 * then that many records, and write emits the length prefix and fields in the order read consumes
 * them.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StepPointBean implements JsonConvertible {

    public int steps;

    public float distance;

    public byte state;

    public int duration;

    public StepPointBean(int steps, float distance, byte state, int duration) {
        this.steps = steps;
        this.distance = distance;
        this.state = state;
        this.duration = duration;
    }

    public static StepPointBean read(ByteBuffer2 in) {
        StepPointBean out = null;

        int len = in.readInt();
        // A zero length means a null entry; otherwise each field is read only while inside the
        // record, and absent ones default to 0.
        if (len != 0) {
            int endPos = in.position + len;

            int steps = 0;
            if (in.position < endPos)
                steps = in.readInt();
            float distance = 0;
            if (in.position < endPos)
                distance = in.readFloat();
            byte state = 0;
            if (in.position < endPos)
                state = in.readByte();
            int duration = 0;
            if (in.position < endPos)
                duration = in.readInt();

            out = new StepPointBean(steps, distance, state, duration);
            // Resetting to endPos skips any trailing bytes beyond the four known fields.
            in.position = endPos;

        }

        return out;
    }

    public static List<StepPointBean> readList(ByteBuffer2 in) {
        int listSize = in.readInt();
        List<StepPointBean> out = new ArrayList<StepPointBean>();
        // No boundary is checked here: exactly listSize records are consumed, and null entries are
        // kept in the list.
        for (int i = 0; i < listSize; i++) {
            StepPointBean value = StepPointBean.read(in);
            out.add(value);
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
        // Staging the fields in a separate buffer gives their size before the length prefix is
        // written.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        ByteBuffer2.writeInt(baos, steps);
        ByteBuffer2.writeFloat(baos, distance);
        ByteBuffer2.writeByte(baos, state);
        ByteBuffer2.writeInt(baos, duration);

        int len = baos.size();
        ByteBuffer2.writeInt(os, len);
        if (len > 0) {
            os.write(baos.toByteArray());
        }
    }

    public void appendJson(StringBuilder sb) {
        // The pattern prints up to 17 fraction digits with no exponent and drops trailing zeros,
        // so 3.0f prints as 3 and 2.5f as 2.5. The float is widened to double first, so a value
        // like 0.1f shows its binary digits rather than 0.1.
        DecimalFormat fmt = new DecimalFormat("#.#################");
        sb.append("{");
        sb.append("\"steps\":").append(steps).append(",");
        sb.append("\"distance\":").append(fmt.format(distance)).append(",");
        sb.append("\"state\":").append(state).append(",");
        sb.append("\"duration\":").append(duration);
        sb.append("}");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("StepPointBean{");
        sb.append("steps|").append(steps).append(";");
        sb.append("distance|").append(distance).append(";");
        sb.append("state|").append(state).append(";");
        sb.append("duration|").append(duration);
        sb.append("}");
        return sb.toString();
    }
}
