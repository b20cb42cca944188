/*
 * Defines one medal record and its round trip between a length-prefixed binary entry and JSON.
 * readMedal reads the fields in a fixed order and stops at the entry's declared end, so shorter
 * entries leave the later fields at defaults and longer ones are skipped past. writeTo writes the
 * same fields in the same order and puts the byte count in front. readMedalList reads a count
 * followed by that many entries, which is how the message classes below read lists of medals.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * @Class MedalInfo
 * @Description 勋章
 */
public class MedalInfo implements JsonConvertible {

    public long medalId;                // 勋章ID
    public String medalName;            // 勋章名字
    public byte type;                   // 勋章类型
    public float sequence;              // 勋章序列

    /**
     * 灰色图片地址
     */
    public String smallGrayUrl;
    public String bigGrayUrl;

    /**
     * 亮色图片地址
     */
    public String smallBrightUrl;
    public String bigBrightUrl;

    public boolean obtained;            // 是否已经获得
    public long obtainTime;             // 获取时间
    public boolean displayed;           // 是否可展示
    public long overdueTime;            // 过期时间
    public String activityUrl;          // 活动的URL
    public String condition;            // 获得条件
    public boolean newest;              // 是否是最新勋章
    public String title;                // 称号名称

    public MedalInfo(long medalId, String medalName, byte type, float sequence, String smallGrayUrl, String bigGrayUrl,
                     String smallBrightUrl, String bigBrightUrl, boolean obtained, long obtainTime, boolean displayed,
                     long overdueTime, String activityUrl, String condition, boolean newest, String title) {
        this.medalId = medalId;
        this.medalName = medalName;
        this.type = type;
        this.sequence = sequence;
        this.smallGrayUrl = smallGrayUrl;
        this.bigGrayUrl = bigGrayUrl;
        this.smallBrightUrl = smallBrightUrl;
        this.bigBrightUrl = bigBrightUrl;
        this.obtained = obtained;
        this.obtainTime = obtainTime;
        this.displayed = displayed;
        this.overdueTime = overdueTime;
        this.activityUrl = activityUrl;
        this.condition = condition;
        this.newest = newest;
        this.title = title;
    }

    /**
     * Returns null when the length prefix is 0, and then consumes only those 4 bytes; otherwise
     * the result always leaves the buffer exactly at the entry's end.
     */
    public static MedalInfo readMedal(ByteBuffer2 buffer) throws UnsupportedEncodingException {
        MedalInfo medalInfoBean = null;
        // Entry length in bytes, not counting this int; writeTo produces the same prefix, and a
        // null list element is written as a bare 0.
        int length = buffer.readInt();
        if (length != 0) {
            // Absolute end offset of the entry; for example, position 100 and length 60 give 160,
            // and no field read starts at or beyond it.
            int ret = buffer.position + length;
            long medalID = 0L;
            // Every field below is read only while the cursor is still before the end, so an entry
            // that stops early leaves the remaining fields at 0, false or null.
            if (buffer.position < ret) {
                medalID = buffer.readLong();
            }
            String medalName = null;
            if (buffer.position < ret) {
                medalName = buffer.readString();
            }
            byte type = 0;
            if (buffer.position < ret) {
                type = buffer.readByte();
            }
            float sequence = 0f;
            if (buffer.position < ret) {
                sequence = buffer.readFloat();
            }
            String smallGrayUrl = null;
            if (buffer.position < ret) {
                smallGrayUrl = buffer.readString();
            }
            String bigGrayUrl = null;
            if (buffer.position < ret) {
                bigGrayUrl = buffer.readString();
            }
            String smallBrightUrl = null;
            if (buffer.position < ret) {
                smallBrightUrl = buffer.readString();
            }
            String bigBrightUrl = null;
            if (buffer.position < ret) {
                bigBrightUrl = buffer.readString();
            }
            boolean obtain = false;
            if (buffer.position < ret) {
                obtain = buffer.readBoolean();
            }
            long obtainTime = 0L;
            if (buffer.position < ret) {
                obtainTime = buffer.readLong();
            }
            boolean display = false;
            if (buffer.position < ret) {
                display = buffer.readBoolean();
            }
            long overdueTime = 0L;
            if (buffer.position < ret) {
                overdueTime = buffer.readLong();
            }
            String activityUrl = null;
            if (buffer.position < ret) {
                activityUrl = buffer.readString();
            }
            String condition = null;
            if (buffer.position < ret) {
                condition = buffer.readString();
            }
            boolean newest = false;
            if (buffer.position < ret) {
                newest = buffer.readBoolean();
            }
            String title = null;
            if (buffer.position < ret) {
                title = buffer.readString();
            }
            medalInfoBean = new MedalInfo(medalID, medalName, type, sequence, smallGrayUrl, bigGrayUrl, smallBrightUrl,
                    bigBrightUrl, obtain, obtainTime, display, overdueTime, activityUrl, condition, newest, title);
            // Jumping to the recorded end skips any bytes after the last known field, so the next
            // entry or field is read from the right place.
            buffer.position = ret;
        }
        return medalInfoBean;
    }

    /**
     * Reads an int count, then that many entries, each with its own length prefix; a count of 0
     * gives an empty list, not null, and entries written as length 0 come back as null elements.
     */
    public static List<MedalInfo> readMedalList(ByteBuffer2 buffer) throws UnsupportedEncodingException {
        int length = buffer.readInt();
        // A negative count stops parsing with an exception instead of producing an empty list.
        if (length < 0) {
            throw new IllegalArgumentException("Invalid medal count: " + length);
        }
        List<MedalInfo> medalInfoBeanList = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            medalInfoBeanList.add(readMedal(buffer));
        }
        return medalInfoBeanList;
    }

    @Override
    public String toJson() {
        StringBuilder json = new StringBuilder();
        appendJson(json);
        return json.toString();
    }

    /**
     * Writes the fields into a temporary buffer first, because the length prefix must come before
     * the body and is only known once the body is complete.
     */
    public void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ByteBuffer2.writeLong(byteOut, this.medalId);
        ByteBuffer2.writeString(byteOut, this.medalName);
        ByteBuffer2.writeByte(byteOut, this.type);
        ByteBuffer2.writeFloat(byteOut, this.sequence);
        ByteBuffer2.writeString(byteOut, this.smallGrayUrl);
        ByteBuffer2.writeString(byteOut, this.bigGrayUrl);
        ByteBuffer2.writeString(byteOut, this.smallBrightUrl);
        ByteBuffer2.writeString(byteOut, this.bigBrightUrl);
        ByteBuffer2.writeBoolean(byteOut, this.obtained);
        ByteBuffer2.writeLong(byteOut, this.obtainTime);
        ByteBuffer2.writeBoolean(byteOut, this.displayed);
        ByteBuffer2.writeLong(byteOut, this.overdueTime);
        ByteBuffer2.writeString(byteOut, this.activityUrl);
        ByteBuffer2.writeString(byteOut, this.condition);
        ByteBuffer2.writeBoolean(byteOut, this.newest);
        ByteBuffer2.writeString(byteOut, this.title);
        // For example, a 90-byte body becomes a 4-byte prefix holding 90, followed by the 90
        // bytes, which is what readMedal expects.
        int bodyLen = byteOut.size();
        ByteBuffer2.writeInt(out, bodyLen);
        if (bodyLen > 0)
            out.write(byteOut.toByteArray());
    }

    /**
     * Key names differ from some field names (medalID, isObtain, isDisplay, isNewest), and any
     * JSON reader must use these keys.
     */
    public void appendJson(StringBuilder json) {
        // Prints the float without grouping, without trailing zeros and with up to 17 fraction
        // digits after widening to double: 2.5f gives "2.5", 3.0f gives "3", and 0.1f gives
        // "0.10000000149011612".
        DecimalFormat df = new DecimalFormat("#.#################");
        // medalId, obtainTime and overdueTime are written as quoted strings, which keeps every
        // digit of a 64-bit value for JSON readers that parse numbers as doubles.
        json.append("{\"medalID\":").append("\"").append(this.medalId).append("\"")
                .append(",\"medalName\":").append(Message2.quoteJson(this.medalName))
                .append(",\"type\":").append(this.type)
                .append(",\"sequence\":").append(df.format(this.sequence))
                .append(",\"smallGrayUrl\":").append(Message2.quoteJson(this.smallGrayUrl))
                .append(",\"bigGrayUrl\":").append(Message2.quoteJson(this.bigGrayUrl))
                .append(",\"smallBrightUrl\":").append(Message2.quoteJson(this.smallBrightUrl))
                .append(",\"bigBrightUrl\":").append(Message2.quoteJson(this.bigBrightUrl))
                .append(",\"isObtain\":").append(this.obtained)
                .append(",\"obtainTime\":").append("\"").append(this.obtainTime).append("\"")
                .append(",\"isDisplay\":").append(this.displayed)
                .append(",\"overdueTime\":").append("\"").append(this.overdueTime).append("\"")
                .append(",\"activityUrl\":").append(Message2.quoteJson(this.activityUrl))
                .append(",\"condition\":").append(Message2.quoteJson(this.condition))
                .append(",\"isNewest\":").append(this.newest)
                .append(",\"title\":").append(Message2.quoteJson(this.title))
                .append("}");
    }

    @Override
    public String toString() {
        return "MedalInfoBean{" + "medalID|" + this.medalId +
                ";medalName|" + this.medalName +
                ";type|" + this.type +
                ";sequence|" + this.sequence +
                ";smallGrayUrl|" + this.smallGrayUrl +
                ";bigGrayUrl|" + this.bigGrayUrl +
                ";smallBrightUrl|" + this.smallBrightUrl +
                ";bigBrightUrl|" + this.bigBrightUrl +
                ";isObtain|" + this.obtained +
                ";obtainTime|" + this.obtainTime +
                ";isDisplay|" + this.displayed +
                ";overdueTime|" + this.overdueTime +
                ";activityUrl|" + this.activityUrl +
                ";condition|" + this.condition +
                ";isNewest|" + this.newest +
                ";title|" + this.title +
                "}";
    }

}
