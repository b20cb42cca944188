/*
 * Describes one speech-report entry, made of a type, a min and max check range, and a list of
 * SpeechContentBean parts. It is encoded as a length-prefixed struct. read takes the three ints
 * and then, if bytes remain, a nested list decoded by SpeechContentBean.readList before jumping to
 * the struct's end. write emits the ints, a count, and each part's own length-prefixed struct,
 * using a zero length for a null part. JSON output delegates the list to Message2.appendList.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class SpeechBean implements JsonConvertible {
    // 语音播报类型
    public int speechType;
    // 播报检查最小值
    public int reportCheckMin;
    // 播报检查最大值
    public int reportCheckMax;
    // 语音内容
    public List<SpeechContentBean> params;

    public SpeechBean(int speechType, int reportCheckMin, int reportCheckMax, List<SpeechContentBean> params) {
        this.speechType = speechType;
        this.reportCheckMin = reportCheckMin;
        this.reportCheckMax = reportCheckMax;
        this.params = params;
    }

    public static SpeechBean read(ByteBuffer2 is) throws UnsupportedEncodingException {
        int structLen = is.readInt();
        if (0 == structLen) {
            return null;
        }
        int structEnd = is.position + structLen;

        int speechType = 0;
        if (is.position < structEnd) {
            speechType = is.readInt();
        }

        int reportCheckMin = 0;
        if (is.position < structEnd) {
            reportCheckMin = is.readInt();
        }

        int reportCheckMax = 0;
        if (is.position < structEnd) {
            reportCheckMax = is.readInt();
        }

        List<SpeechContentBean> params = null;
        // The nested list is read inside this struct's bounds. If the struct ends before it,
        // params stays null rather than becoming an empty list.
        if (is.position < structEnd) {
            params = SpeechContentBean.readList(is);
        }

        SpeechBean bean = new SpeechBean(speechType, reportCheckMin, reportCheckMax, params);
        // Jumping to structEnd also covers any bytes the nested list did not consume.
        is.position = structEnd;
        return bean;
    }

    public static List<SpeechBean> readList(ByteBuffer2 is) throws UnsupportedEncodingException {
        // Reads the element count and then calls read once per element, so zero-length structs
        // appear as null entries.
        int size = is.readInt();
        List<SpeechBean> ret = new ArrayList<SpeechBean>();
        for (int i = 0; i < size; i++) {
            ret.add(SpeechBean.read(is));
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
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        ByteBuffer2.writeInt(bos, speechType);
        ByteBuffer2.writeInt(bos, reportCheckMin);
        ByteBuffer2.writeInt(bos, reportCheckMax);
        int size;
        // A null params list is written with count 0, so after a round trip it comes back as an
        // empty list, not null.
        if (null == params) {
            size = 0;
        } else {
            size = params.size();
        }
        ByteBuffer2.writeInt(bos, size);
        for (int i = 0; i < size; i++) {
            SpeechContentBean v = params.get(i);
            // A null element is written as length 0, which SpeechContentBean.read turns back into
            // null.
            if (null == v) {
                ByteBuffer2.writeInt(bos, 0);
            } else {
                v.write(bos);
            }
        }

        int len = bos.size();
        ByteBuffer2.writeInt(os, len);
        if (0 < len) {
            os.write(bos.toByteArray());
        }
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{");
        sb.append("\"speechType\":").append(speechType);
        sb.append(",\"reportCheckMin\":").append(reportCheckMin);
        sb.append(",\"reportCheckMax\":").append(reportCheckMax);
        sb.append(",\"params\":");
        // The params list, including a null list, is rendered by Message2.appendList.
        Message2.appendList(params, sb);
        sb.append("}");
    }

    @Override
    public String toString() {
        return "SpeechBean{" +
                "speechType|" + speechType +
                ";reportCheckMin|" + reportCheckMin +
                ";reportCheckMax|" + reportCheckMax +
                ";params|" + params +
                '}';
    }
}
