/*
 * Groups a medal total with a list of MedalInfo records as one length-prefixed binary entry. read
 * reads total and then the list through MedalInfo.readMedalList, stopping at the declared end, and
 * writeTo writes the same layout with its size in front. MedalStatisticResponse uses both, and
 * appendJson nests the list through Message2.appendList.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * @Class MedalStatisticInfo
 * @Description 用户勋章统计
 */
public class MedalStatisticInfo implements JsonConvertible{

    public int total;      // 总数
    /**
     * May be null; writeTo sends null as count 0, and read turns that into an empty list.
     */
    public List<MedalInfo> medalList;   // 勋章列表

    public MedalStatisticInfo(int total, List<MedalInfo> medalList) {
        this.total = total;
        this.medalList = medalList;
    }

    /**
     * A zero length prefix yields null after consuming 4 bytes; otherwise the cursor ends exactly
     * at the entry's end.
     */
    public static MedalStatisticInfo read(ByteBuffer2 buffer) throws UnsupportedEncodingException {
        MedalStatisticInfo statisticInfoBean = null;
        // Byte length of total plus the list, not counting this int.
        int length = buffer.readInt();
        if (length != 0) {
            int ret = buffer.position + length;
            int medalTotal = 0;
            if (buffer.position < ret) {
                medalTotal = buffer.readInt();
            }
            List<MedalInfo> medalList = null;
            // The list has its own count and no length of its own, so it is read only if bytes
            // remain after total; a 4-byte entry holding only total gives a null list.
            if(buffer.position < ret){
                medalList = MedalInfo.readMedalList(buffer);
            }
            statisticInfoBean = new MedalStatisticInfo(medalTotal, medalList);
            // Skips anything after the list so that the caller continues at the next field.
            buffer.position = ret;
        }
        return statisticInfoBean;
    }

    @Override
    public String toJson() {
        StringBuilder json = new StringBuilder();
        appendJson(json);
        return json.toString();
    }

    /**
     * Buffers the body first so its size can be written ahead of it.
     */
    public void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ByteBuffer2.writeInt(byteOut, this.total);
        // A null list and an empty list are both written as count 0.
        int medalCount = (this.medalList == null) ? 0 : this.medalList.size();
        ByteBuffer2.writeInt(byteOut, medalCount);
        for (int i = 0; i < medalCount; i++) {
            MedalInfo elem = this.medalList.get(i);
            if (elem == null) {
                ByteBuffer2.writeInt(byteOut, 0);
            } else {
                elem.writeTo(byteOut);
            }
        }
        int bodyLen = byteOut.size();
        ByteBuffer2.writeInt(out, bodyLen);
        if (bodyLen > 0)
            out.write(byteOut.toByteArray());
    }

    public void appendJson(StringBuilder json) {
        json.append("{\"total\":").append(this.total)
                .append(",\"medalList\":");
        Message2.appendList(this.medalList, json);
        json.append("}");
    }

    @Override
    public String toString() {
        return "MedalStatisticInfo{" + "total|" + this.total +
                ";medalList|" + this.medalList +
                "}";
    }

}
