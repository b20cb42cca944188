/*
 * A length-prefixed record holding a friend's user id, mobile number, type and name, nested in
 * other messages either singly or as counted lists. writeTo measures the encoded fields in a
 * scratch buffer and writes their size before them. parse reads the size, then the fields in the
 * same order while still within it, and resumes after the record. appendJson renders userid as a
 * JSON string.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ExerciseFriendInfoBean implements JsonConvertible {
    public long userid;
    public String mobile;
    public int type;
    public String name;

    public ExerciseFriendInfoBean(long userid, String mobile, int type, String name) {
        this.userid = userid;
        this.mobile = mobile;
        this.type = type;
        this.name = name;
    }

    public static ExerciseFriendInfoBean parse(ByteBuffer2 in) throws UnsupportedEncodingException {
        final int bodyLen = in.readInt();
        ExerciseFriendInfoBean ret = null;
        // A zero length yields null and consumes just the 4-byte prefix.
        if (bodyLen != 0) {
            final int maxPos = in.position + bodyLen;
            // Fields past the record's end default to 0 or null, so shorter records still parse.
            long userid = in.position < maxPos ? in.readLong() : 0;
            String mobile = in.position < maxPos ? in.readString() : null;
            int type = in.position < maxPos ? in.readInt() : 0;
            String name = in.position < maxPos ? in.readString() : null;

            ret = new ExerciseFriendInfoBean(userid, mobile, type, name);
            // Skips any bytes a longer record holds after name.
            in.position = maxPos;
        }
        return ret;
    }

    public static List<ExerciseFriendInfoBean> parseList(ByteBuffer2 in) throws UnsupportedEncodingException {
        // listLen records follow; a zero-length entry adds a null element, and a count of zero or
        // less gives an empty list.
        int listLen = in.readInt();
        List<ExerciseFriendInfoBean> ret = new ArrayList<ExerciseFriendInfoBean>();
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
        ByteBuffer2.writeLong(boLen, this.userid);
        ByteBuffer2.writeString(boLen, this.mobile);
        ByteBuffer2.writeInt(boLen, this.type);
        ByteBuffer2.writeString(boLen, this.name);

        int bodyLen = boLen.size();
        ByteBuffer2.writeInt(out, bodyLen);
        // An empty body writes only the prefix, which parse reads as null.
        if (bodyLen > 0) out.write(boLen.toByteArray());
    }

    public void appendJson(StringBuilder out) {
        // userid is quoted so JSON readers that hold numbers as doubles keep every digit; a long
        // above 2^53 would otherwise be rounded.
        out.append("{\"userid\":").append("\"").append(userid).append("\"")
                .append(",\"mobile\":").append(Message2.quoteJson(mobile))
                .append(",\"type\":").append(type)
                .append(",\"name\":").append(Message2.quoteJson(name)).append("}");
    }

    @Override
    public String toString() {
        return "ExerciseFriendInfoBean{" +
                "userid|" + userid +
                ";mobile|" + mobile +
                ";type|" + type +
                ";name|" + name +
                '}';
    }
}
