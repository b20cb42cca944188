/*
 * A length-prefixed record describing one exercise: ids, name, type, date, two descriptions,
 * state, duration, nested lists of SectionInfoBean and SpeechBean, a pause duration and a success
 * ratio. writeTo encodes these in a fixed order into a scratch buffer so it can write the byte
 * count first. parse reads them back in that order, each only while inside the counted bytes, then
 * jumps to the record's end. parseList reads a count followed by that many records. appendJson
 * produces the JSON form, quoting the two longs and formatting succRatio without an exponent.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ExerciseInfoBean implements JsonConvertible {
    public int exerciseId;
    public long activityId;
    public String exerciseName;
    public int type;
    public long exerciseDate;
    public String describe1;
    public String describe2;
    public int exerciseState;
    public int duration;
    public List<SectionInfoBean> sections;
    public List<SpeechBean> speechs;
    public int pauseDura;
    public float succRatio;

    public ExerciseInfoBean(int exerciseId, long activityId, String exerciseName, int type, long exerciseDate, String describe1, String describe2, int exerciseState, int duration, List<SectionInfoBean> sections, List<SpeechBean> speechs, int pauseDura, float succRatio) {
        this.exerciseId = exerciseId;
        this.activityId = activityId;
        this.exerciseName = exerciseName;
        this.type = type;
        this.exerciseDate = exerciseDate;
        this.describe1 = describe1;
        this.describe2 = describe2;
        this.exerciseState = exerciseState;
        this.duration = duration;
        this.sections = sections;
        this.speechs = speechs;
        this.pauseDura = pauseDura;
        this.succRatio = succRatio;
    }

    public static ExerciseInfoBean parse(ByteBuffer2 in) throws UnsupportedEncodingException {
        // bodyLen counts only the bytes after this 4-byte prefix.
        final int bodyLen = in.readInt();
        ExerciseInfoBean ret = null;
        // A zero length means an absent record: null is returned and only the prefix is consumed.
        if (bodyLen != 0) {
            final int maxPos = in.position + bodyLen;
            // Each read happens only while position is below maxPos, so a shorter record leaves
            // the rest at 0 or null; the order must match writeTo exactly.
            int exerciseId = in.position < maxPos ? in.readInt() : 0;
            long activityId = in.position < maxPos ? in.readLong() : 0;
            String exerciseName = in.position < maxPos ? in.readString() : null;
            int type = in.position < maxPos ? in.readInt() : 0;
            long exerciseDate = in.position < maxPos ? in.readLong() : 0;
            String describe1 = in.position < maxPos ? in.readString() : null;
            String describe2 = in.position < maxPos ? in.readString() : null;
            int exerciseState = in.position < maxPos ? in.readInt() : 0;
            int duration = in.position < maxPos ? in.readInt() : 0;
            // A list that lies past the record's end becomes null, not an empty list.
            List<SectionInfoBean> sections = in.position < maxPos ? SectionInfoBean.readList(in) : null;
            List<SpeechBean> speechs = in.position < maxPos ? SpeechBean.readList(in) : null;
            int pauseDura = in.position < maxPos ? in.readInt() : 0;
            float succRatio = in.position < maxPos ? in.readFloat() : 0;
            ret = new ExerciseInfoBean(exerciseId, activityId, exerciseName, type, exerciseDate, describe1, describe2,
                    exerciseState, duration, sections, speechs, pauseDura, succRatio);
            // Skips anything a longer record holds after succRatio, leaving the stream at the next
            // record.
            in.position = maxPos;
        }
        return ret;
    }

    public static List<ExerciseInfoBean> parseList(ByteBuffer2 in) throws UnsupportedEncodingException {
        // A count of zero or less gives an empty list, and zero-length entries become null
        // elements.
        int listLen = in.readInt();
        List<ExerciseInfoBean> ret = new ArrayList<ExerciseInfoBean>();
        for (int i = 0; i < listLen; ++i) {
            ret.add(parse(in));
        }
        return ret;
    }

    @Override
    public String toJson() {
        StringBuilder out = new StringBuilder();
        appendJson(out);
        return out.toString();
    }

    public void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream boLen = new ByteArrayOutputStream();
        ByteBuffer2.writeInt(boLen, this.exerciseId);
        ByteBuffer2.writeLong(boLen, this.activityId);
        ByteBuffer2.writeString(boLen, this.exerciseName);
        ByteBuffer2.writeInt(boLen, this.type);
        ByteBuffer2.writeLong(boLen, this.exerciseDate);
        ByteBuffer2.writeString(boLen, this.describe1);
        ByteBuffer2.writeString(boLen, this.describe2);
        ByteBuffer2.writeInt(boLen, this.exerciseState);
        ByteBuffer2.writeInt(boLen, this.duration);

        // Each list is encoded as an int count and then its items; a null list is sent as count 0.
        int n = 0;
        List<SectionInfoBean> sl = sections;
        n = sl == null ? 0 : sl.size();
        ByteBuffer2.writeInt(boLen, n);
        for (int i = 0; i < n; ++i) {
            SectionInfoBean item = sl.get(i);
            // A null element is written as a zero int in place of the item's bytes, so the count
            // still matches the number of entries.
            if (item == null) {
                ByteBuffer2.writeInt(boLen, 0);
            } else {
                item.write(boLen);
            }
        }
        List<SpeechBean> sl2 = speechs;
        n = sl2 == null ? 0 : sl2.size();
        ByteBuffer2.writeInt(boLen, n);
        for (int i = 0; i < n; ++i) {
            SpeechBean item = sl2.get(i);
            if (item == null) {
                ByteBuffer2.writeInt(boLen, 0);
            } else {
                item.write(boLen);
            }
        }
        ByteBuffer2.writeInt(boLen, this.pauseDura);
        // succRatio is the last field; because parse reads by position and skips only trailing
        // extras, new fields have to be appended after it.
        ByteBuffer2.writeFloat(boLen, this.succRatio);

        // The fixed-size fields total 48 bytes (six ints, two longs, two list counts, one float),
        // plus the three strings and the list items.
        int bodyLen = boLen.size();
        ByteBuffer2.writeInt(out, bodyLen);
        if (bodyLen > 0) out.write(boLen.toByteArray());
    }

    public void appendJson(StringBuilder out) {
        // The pattern allows up to 17 fraction digits, drops trailing zeros and never uses
        // exponent form: 0.5f prints 0.5, 1.0f prints 1, and 0.1f, widened to double, prints
        // 0.10000000149011612.
        final DecimalFormat df = new DecimalFormat("#.#################");
        // activityID and exerciseDate are longs and are quoted as strings, while exerciseID is an
        // int and stays a plain number.
        out.append("{\"exerciseID\":").append(exerciseId)
                .append(",\"activityID\":").append("\"").append(activityId).append("\"")
                .append(",\"exerciseName\":").append(Message2.quoteJson(exerciseName))
                .append(",\"type\":").append(type)
                .append(",\"exerciseDate\":").append("\"").append(exerciseDate).append("\"")
                .append(",\"describe1\":").append(Message2.quoteJson(describe1))
                .append(",\"describe2\":").append(Message2.quoteJson(describe2))
                .append(",\"exerciseState\":").append(exerciseState)
                .append(",\"duration\":").append(duration)
                .append(",\"sections\":");
        Message2.appendList(sections, out);
        out.append(",\"speechs\":");
        Message2.appendList(speechs, out);
        out.append(",\"pauseDura\":").append(pauseDura)
                .append(",\"succRatio\":").append(df.format(succRatio)).append("}");
    }

    @Override
    public String toString() {
        return "ExerciseInfoBean{" +
                "exerciseID|" + exerciseId +
                ";activityID|" + activityId +
                ";exerciseName|" + exerciseName +
                ";type|" + type +
                ";exerciseDate|" + exerciseDate +
                ";describe1|" + describe1 +
                ";describe2|" + describe2 +
                ";exerciseState|" + exerciseState +
                ";duration|" + duration +
                ";sections|" + sections +
                ";speechs|" + speechs +
                ";pauseDura|" + pauseDura +
                ";succRatio|" + succRatio +
                '}';
    }
}
