/*
 * Holds a topic, an array of option strings, least and most ints and an array of chosen integers.
 * It converts them to and from a length-prefixed binary block and JSON. writeTo writes the fields
 * in declaration order after the block length, and readFrom reads them back in that order until
 * the block ends.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ChoiceBean implements JsonConvertible {
    public String topic;
    public String[] options;
    public int least;
    public int most;
    public Integer[] choose;
    public ChoiceBean(String topic, String[] options, int least, int most, Integer[] choose) {
        this.topic = topic;
        this.options = options;
        this.least = least;
        this.most = most;
        this.choose = choose;
    }
    public static ChoiceBean readFrom(ByteBuffer2 buffer2) throws UnsupportedEncodingException {
        // Returns null for a zero prefix, and fields past the block end stay null or 0. Arrays
        // written empty come back null, because readStrings and readIntegers return null for a
        // zero count.
        ChoiceBean choiceBean = null;
        int length = buffer2.readInt();
        if (length != 0) {
            int endIndex = buffer2.position + length;
            String topic = buffer2.position < endIndex ? buffer2.readString() : null;
            String[] options = buffer2.position < endIndex ? buffer2.readStrings() : null;
            int least = buffer2.position < endIndex ? buffer2.readInt() : 0;
            int most = buffer2.position < endIndex ? buffer2.readInt() : 0;
            Integer[] choose = buffer2.position < endIndex ? buffer2.readIntegers() : null;
            choiceBean = new ChoiceBean(topic,options,least,most,choose);
            // Skipping to endIndex leaves the cursor after the block, whatever was read above.
            buffer2.position = endIndex;
        }
        return choiceBean;
    }


    @Override
    public String toJson() {
        StringBuilder jsonBuilder = new StringBuilder();
        appendJson(jsonBuilder);
        return jsonBuilder.toString();
    }

    public void writeTo(OutputStream outPutStream) throws IOException {
        // Buffered so the length can precede the body. Example: a null topic, options and choose
        // with least 1 and most 2 take 4 + 4 + 4 + 4 + 4 = 20 bytes, so 24 bytes are written in
        // total.
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        ByteBuffer2.writeString(temp, topic);
        ByteBuffer2.writeStrings(temp, options);
        ByteBuffer2.writeInt(temp, least);
        ByteBuffer2.writeInt(temp, most);
        ByteBuffer2.writeIntegers(temp, choose);
        int tempLength = temp.size();
        ByteBuffer2.writeInt(outPutStream, tempLength);
        if (tempLength > 0) {
            outPutStream.write(temp.toByteArray());
        }
    }

    /**
     * least and most are written as bare numbers, and the arrays go through Message2.appendStrings
     * and appendNumbers.
     */
    public void appendJson(StringBuilder jsonBuilder) {
        jsonBuilder.append("{");
        jsonBuilder.append("\"topic\":").append(Message2.quoteJson(topic));
        jsonBuilder.append(",\"options\":");
        Message2.appendStrings(options, jsonBuilder);
        jsonBuilder.append(",\"least\":").append(least);
        jsonBuilder.append(",\"most\":").append(most);
        jsonBuilder.append(",\"choose\":");
        Message2.appendNumbers(choose, jsonBuilder);
        jsonBuilder.append("}");
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ChoiceBean");
        b.append("{");
        b.append("topic");
        b.append("|");
        b.append(topic);
        b.append(";");
        b.append("options");
        b.append("|");
        b.append(options);
        b.append(";");
        b.append("least");
        b.append("|");
        b.append(least);
        b.append(";");
        b.append("most");
        b.append("|");
        b.append(most);
        b.append(";");
        b.append("choose");
        b.append("|");
        b.append(choose);
        b.append("}");
        return b.toString();
    }
}
