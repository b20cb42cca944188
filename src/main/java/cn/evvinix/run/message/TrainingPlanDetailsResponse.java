/*
 * Decodes and encodes the type-116 reply that describes a training plan: name, title and coach
 * strings, a price, participant icons and count, a list of ChoiceBean entries, and height, weight,
 * age and group. parseBody reads the fields in one fixed order, each nested under the previous
 * one, so reading stops at the first field that finds no bytes left before the trailer. Counts for
 * the icon array and the ChoiceBean list go through checkCount before anything is allocated.
 * encode writes the same order, with each repeated field as an int count followed by its elements,
 * then the trailer; appendJson and toString render the same fields.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

public class TrainingPlanDetailsResponse extends Message2 {
    protected short errCode;
    protected String trainName;
    protected String trainTitle;
    protected String backUrl;
    protected int price;
    protected String coachName;
    protected String coachFrom;
    protected String coachIcon;
    protected String timeDes;
    protected String train;
    /**
     * Null when the decoded count is 0; encode writes null as count 0.
     */
    protected String[] participantIcon;
    /**
     * Sent as its own int, separate from the length of participantIcon.
     */
    protected int participantNum;
    /**
     * Null, not empty, when the decoded count is 0; null entries are encoded as int 0.
     */
    protected List<ChoiceBean> issue;
    protected float height;
    protected float weight;
    protected int age;
    protected int group;

    @Override
    public String toJson() {
        StringBuilder j = new StringBuilder();
        appendJson(j);
        return j.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 buffer, int length) throws UnsupportedEncodingException {
        // The trailer's 16 bytes are excluded so every field read stops before msgId and
        // timestamp.
        int messageEndPos = buffer.position + length - 16;

        // errCode field
        if (buffer.position < messageEndPos) {
            // Nesting means a body that ends early leaves every later field at its current value,
            // rather than reading trailer bytes as fields.
            this.errCode = buffer.readShort();
            // trainName field
            if (buffer.position < messageEndPos) {
                this.trainName = buffer.readString();
                // trainTitle field
                if (buffer.position < messageEndPos) {
                    this.trainTitle = buffer.readString();
                    // backUrl field
                    if (buffer.position < messageEndPos) {
                        this.backUrl = buffer.readString();
                        // price field
                        if (buffer.position < messageEndPos) {
                            this.price = buffer.readInt();
                            // coachName field
                            if (buffer.position < messageEndPos) {
                                this.coachName = buffer.readString();
                                // coachFrom field
                                if (buffer.position < messageEndPos) {
                                    this.coachFrom = buffer.readString();
                                    // coachIcon field
                                    if (buffer.position < messageEndPos) {
                                        this.coachIcon = buffer.readString();
                                        // timeDes field
                                        if (buffer.position < messageEndPos) {
                                            this.timeDes = buffer.readString();
                                            // train field
                                            if (buffer.position < messageEndPos) {
                                                this.train = buffer.readString();
                                                // participantIcon field
                                                if (buffer.position < messageEndPos) {
                                                    // The raw count is checked against the bytes left
                                                    // before the trailer, so a damaged count fails
                                                    // instead of allocating a huge array.
                                                    int j = checkCount(buffer.readInt(), messageEndPos - buffer.position);
                                                    // A count of 0 gives null rather than an empty
                                                    // array, so after decoding, null and empty look the
                                                    // same.
                                                    this.participantIcon = (j == 0 ? null : new String[j]);
                                                    for (int i = 0; i < j; i++) {
                                                        this.participantIcon[i] = buffer.readString();
                                                    }
                                                    // participantNum field
                                                    if (buffer.position < messageEndPos) {
                                                        this.participantNum = buffer.readInt();
                                                        // issue field
                                                        if (buffer.position < messageEndPos) {
                                                            // The same bound applies to the ChoiceBean count.
                                                            int k = checkCount(buffer.readInt(), messageEndPos - buffer.position);
                                                            // The list is pre-sized to the checked count, or
                                                            // left null when it is 0.
                                                            this.issue = (k == 0 ? null : new ArrayList<ChoiceBean>(k));
                                                            for (int m = 0; m < k; m++) {
                                                                // ChoiceBean.readFrom advances the shared buffer
                                                                // past each element before the next one is read.
                                                                this.issue.add(ChoiceBean.readFrom(buffer));
                                                            }
                                                            // height field
                                                            if (buffer.position < messageEndPos) {
                                                                this.height = buffer.readFloat();
                                                                // weight field
                                                                if (buffer.position < messageEndPos) {
                                                                    this.weight = buffer.readFloat();
                                                                    // age field
                                                                    if (buffer.position < messageEndPos) {
                                                                        this.age = buffer.readInt();
                                                                        // group field
                                                                        if (buffer.position < messageEndPos) {
                                                                            this.group = buffer.readInt();
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Set position correctly if read beyond special field position or didn't read full length
        buffer.position = messageEndPos;

        // read standard ending fields
        msgId = buffer.readLong();
        timestamp = buffer.readLong();
    }

    /**
     * Accepts a count only from 0 to the number of remaining bytes: 5 with 3 bytes left throws
     * IllegalArgumentException, and 3 with 40 left returns 3.
     */
    private static int checkCount(int count, int remaining) {
        if (count < 0 || count > remaining) {
            throw new IllegalArgumentException("Invalid element count: " + count);
        }
        return count;
    }


    public void appendJson(StringBuilder s) {
        // Formats height and weight with up to 17 fraction digits and no trailing zeros, so 170.0f
        // prints as 170.
        DecimalFormat df = new DecimalFormat("#.#################");

        s.append("{\"TrainingPlanDetailsResponse\":{");
        s.append("\"errCode\":").append(errCode).append(",");
        s.append("\"trainName\":").append(quoteJson(trainName)).append(",");
        s.append("\"trainTitle\":").append(quoteJson(trainTitle)).append(",");
        s.append("\"backUrl\":").append(quoteJson(backUrl)).append(",");
        s.append("\"price\":").append(price).append(",");
        s.append("\"coachName\":").append(quoteJson(coachName)).append(",");
        s.append("\"coachFrom\":").append(quoteJson(coachFrom)).append(",");
        s.append("\"coachIcon\":").append(quoteJson(coachIcon)).append(",");
        s.append("\"timeDes\":").append(quoteJson(timeDes)).append(",");
        s.append("\"train\":").append(quoteJson(train)).append(",");
        s.append("\"participantIcon\":");
        // The icon array and issue list are rendered by appendStrings and appendList, each
        // followed by the next key.
        appendStrings(participantIcon, s);
        s.append(",\"participantNum\":").append(participantNum).append(",");
        s.append("\"issue\":");
        appendList(issue, s);
        s.append(",\"height\":").append(df.format(height)).append(",");
        s.append("\"weight\":").append(df.format(weight)).append(",");
        s.append("\"age\":").append(age).append(",");
        s.append("\"group\":").append(group).append("}}");
    }

    public byte[] encode(boolean compressed) throws IOException {
        ByteArrayOutputStream byteOut;
        OutputStream dataOut;

        // Compression applies only when serialize's false meets a compressedTypes entry for 116.
        compressed = !compressed && this.compressedTypes.containsKey(116);

        DeflaterOutputStream deflater = null;
        if (compressed) {
            byteOut = new ByteArrayOutputStream();
            // Type 116 with its top bit set is the compressed header.
            ByteBuffer2.writeInt(byteOut, 0x80000074);
            ByteBuffer2.writeInt(byteOut, 0);
            deflater = new DeflaterOutputStream(byteOut);
            dataOut = deflater;
        } else {
            // Serialize msg body
            byteOut = new ByteArrayOutputStream();

            ByteBuffer2.writeInt(byteOut, getType());

            // Place holder for length
            ByteBuffer2.writeInt(byteOut, 0);
            dataOut = byteOut;
        }

        // The write order must match parseBody exactly, since the reader takes fields by position
        // with no tags.
        ByteBuffer2.writeShort(dataOut, errCode);
        ByteBuffer2.writeString(dataOut, trainName);
        ByteBuffer2.writeString(dataOut, trainTitle);
        ByteBuffer2.writeString(dataOut, backUrl);
        ByteBuffer2.writeInt(dataOut, price);
        ByteBuffer2.writeString(dataOut, coachName);
        ByteBuffer2.writeString(dataOut, coachFrom);
        ByteBuffer2.writeString(dataOut, coachIcon);
        ByteBuffer2.writeString(dataOut, timeDes);
        ByteBuffer2.writeString(dataOut, train);
        // A null array is written as count 0, which parseBody turns back into null.
        int i = participantIcon != null ? participantIcon.length : 0;
        ByteBuffer2.writeInt(dataOut, i);
        for (int j = 0; j < i; j++) {
            ByteBuffer2.writeString(dataOut, participantIcon[j]);
        }
        ByteBuffer2.writeInt(dataOut, participantNum);
        i = issue != null ? issue.size() : 0;
        ByteBuffer2.writeInt(dataOut, i);
        for (int k = 0; k < i; k++) {
            // A null entry still writes an int 0 in its place, so the count written above matches
            // the number of entries that follow.
            if (issue.get(k) == null)
                ByteBuffer2.writeInt(dataOut, 0);
            else {
                issue.get(k).writeTo(dataOut);
            }
        }
        // The four numbers after the list are the last fields before the trailer, as in parseBody.
        ByteBuffer2.writeFloat(dataOut, height);
        ByteBuffer2.writeFloat(dataOut, weight);
        ByteBuffer2.writeInt(dataOut, age);
        ByteBuffer2.writeInt(dataOut, group);

        // msgId and timestamp end the body in every message of this kind.
        ByteBuffer2.writeLong(dataOut, msgId);
        ByteBuffer2.writeLong(dataOut, timestamp);

        // Need to call finish to ensure everything gets written to output stream
        if (compressed) {
            // finish must run before byteOut is read, or part of the deflated body would be
            // missing.
            deflater.finish();
            deflater.close();
        }

        // The length patched at offset 4 is raw.length - 8, the body size after the header,
        // compressed or not.
        byte[] raw = byteOut.toByteArray();
        byteOut.close();

        // Set length of body
        ByteBuffer2.writeInt(raw, 4, raw.length - 8);
        return raw;
    }

    @Override
    public int getType() {
        return 116;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    /**
     * Stays 0 when the body was too short to hold the code.
     */
    @Override
    public short getErrCode() {
        return errCode;
    }

    public String getTrainName() {
        return trainName;
    }

    public String getTrainTitle() {
        return trainTitle;
    }

    public String getBackUrl() {
        return backUrl;
    }

    public String getCoachName() {
        return coachName;
    }

    public String getCoachFrom() {
        return coachFrom;
    }

    public String getCoachIcon() {
        return coachIcon;
    }

    public String getTrain() {
        return train;
    }

    /**
     * Returns the internal array itself, so changes by the caller alter this message.
     */
    public String[] getParticipantIcon() {
        return participantIcon;
    }

    public int getParticipantNum() {
        return participantNum;
    }

    /**
     * Returns the internal list, which is null when no entries were decoded.
     */
    public List<ChoiceBean> getIssue() {
        return issue;
    }

    public int getGroup() {
        return group;
    }

    @Override
    public String toString() {
        return "TrainingPlanDetailsResponse<errCode:" + errCode
                + ", trainName:" + trainName
                + ", trainTitle:" + trainTitle
                + ", backUrl:" + backUrl
                + ", price:" + price
                + ", coachName:" + coachName
                + ", coachFrom:" + coachFrom
                + ", coachIcon:" + coachIcon
                + ", timeDes:" + timeDes
                + ", train:" + train
                + ", participantIcon:" + participantIcon
                + ", participantNum:" + participantNum
                + ", issue:" + issue
                + ", height:" + height
                + ", weight:" + weight
                + ", age:" + age
                + ", group:" + group + ">";
    }
}
