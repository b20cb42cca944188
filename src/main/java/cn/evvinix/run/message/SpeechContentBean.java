/*
 * Holds one speech content part, a type byte and a text string, as a length-prefixed wire struct.
 * read returns null for a zero length, reads the byte and then the string while inside the struct,
 * and moves to the struct's end. write buffers both fields to compute the length prefix.
 * SpeechBean uses readList and write to nest these parts inside its own struct.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class SpeechContentBean implements JsonConvertible {
    // 语音内容类型
    public byte speechContentType;
    // 语音内容
    public String content;

    public SpeechContentBean(byte speechContentType, String content) {
        this.speechContentType = speechContentType;
        this.content = content;
    }

    public static SpeechContentBean read(ByteBuffer2 is) throws UnsupportedEncodingException {
        int structLen = is.readInt();
        // Zero length marks a null part, matching the 0 that SpeechBean.write emits for a null
        // list element.
        if (0 == structLen) {
            return null;
        }
        int structEnd = is.position + structLen;

        byte speechContentType = 0;
        // If the struct holds only the type byte, content stays null.
        if (is.position < structEnd) {
            speechContentType = is.readByte();
        }

        String content = null;
        if (is.position < structEnd) {
            content = is.readString();
        }

        SpeechContentBean bean = new SpeechContentBean(speechContentType, content);
        // Restoring the cursor to structEnd keeps the enclosing list aligned even if the struct
        // carries extra bytes.
        is.position = structEnd;
        return bean;
    }

    public static List<SpeechContentBean> readList(ByteBuffer2 is) throws UnsupportedEncodingException {
        // Called by SpeechBean.read for its params, so it consumes exactly the count and the
        // structs that SpeechBean.write produced.
        int size = is.readInt();
        List<SpeechContentBean> ret = new ArrayList<SpeechContentBean>();
        for (int i = 0; i < size; i++) {
            ret.add(SpeechContentBean.read(is));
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
        // The byte goes first and then the string, which is the order read expects.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        ByteBuffer2.writeByte(bos, speechContentType);
        ByteBuffer2.writeString(bos, content);

        int len = bos.size();
        ByteBuffer2.writeInt(os, len);
        if (0 < len) {
            os.write(bos.toByteArray());
        }
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{");
        sb.append("\"speechContentType\":").append(speechContentType);
        // content is escaped through Message2.quoteJson, while the type byte is written as a bare
        // number.
        sb.append(",\"content\":").append(Message2.quoteJson(content));
        sb.append("}");
    }

    @Override
    public String toString() {
        return "SpeechContentBean{" +
                "speechContentType|" + speechContentType +
                ";content|" + content +
                '}';
    }
}
