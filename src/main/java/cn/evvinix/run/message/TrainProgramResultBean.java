/*
 * Holds one training-program result and moves it between the wire, JSON and text. parse reads a
 * length-prefixed record, takes each field only while bytes remain in that record, leaves the rest
 * at their defaults, and returns null for a zero length. writeTo emits the same field order behind
 * the same kind of prefix, so its output is what parse consumes. appendJson and toString render
 * the public fields.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

public class TrainProgramResultBean implements JsonConvertible {

    public float completeRatio;
    public float weightLoss;//减重
    public String trainId;//训练计划ID
    public String trainName;
    public long startTime;//训练开始时间
    public long endTime;//训练结束时间
    public String backPic;
    public float totalDistance;
    public int totalDuration;
    /**
     * Written and read as a single byte, the last field of the record.
     */
    public byte status;

    public TrainProgramResultBean(float paramCompleteRatio, float paramWeightLoss, String paramTrainId, String paramTrainName, long paramStartTime, long paramEndTime, String paramBackPic, float paramTotalDistance, int paramTotalDuration, byte paramStatus) {
        this.completeRatio = paramCompleteRatio;
        this.weightLoss = paramWeightLoss;
        this.trainId = paramTrainId;
        this.trainName = paramTrainName;
        this.startTime = paramStartTime;
        this.endTime = paramEndTime;
        this.backPic = paramBackPic;
        this.totalDistance = paramTotalDistance;
        this.totalDuration = paramTotalDuration;
        this.status = paramStatus;
    }

    /**
     * Reads an int length, then the fields in writeTo's order, each only while the position is
     * before the record end, so a shorter record leaves the remaining fields at 0 or null. A
     * length of 0 returns null and consumes only the 4-byte prefix. readString is the source of
     * the UnsupportedEncodingException.
     */
    public static TrainProgramResultBean parse(ByteBuffer2 paramPacketStream) throws UnsupportedEncodingException {
        int bodyLen = paramPacketStream.readInt();
        TrainProgramResultBean localTrainProgramResultBean = null;
        if (bodyLen != 0) {
            // The end is measured from just after the prefix: at position 20 with bodyLen 50, a
            // field is read only if it starts before 70.
            int endPos = paramPacketStream.position + bodyLen;
            float completeRatio = 0.0F;
            if (paramPacketStream.position < endPos)
                completeRatio = paramPacketStream.readFloat();
            float weightLoss = 0.0F;
            if (paramPacketStream.position < endPos)
                weightLoss = paramPacketStream.readFloat();
            String trainId = null;
            if (paramPacketStream.position < endPos)
                trainId = paramPacketStream.readString();
            String trainName = null;
            if (paramPacketStream.position < endPos)
                trainName = paramPacketStream.readString();
            long startTime = 0L;
            if (paramPacketStream.position < endPos)
                startTime = paramPacketStream.readLong();
            long endTime = 0L;
            if (paramPacketStream.position < endPos)
                endTime = paramPacketStream.readLong();
            String backPic = null;
            if (paramPacketStream.position < endPos)
                backPic = paramPacketStream.readString();
            float totalDistance = 0.0F;
            if (paramPacketStream.position < endPos)
                totalDistance = paramPacketStream.readFloat();
            int totalDuration = 0;
            if (paramPacketStream.position < endPos)
                totalDuration = paramPacketStream.readInt();
            byte status = 0;
            if (paramPacketStream.position < endPos)
                status = paramPacketStream.readByte();
            // Fields that were never reached keep the defaults set above rather than any previous
            // value.
            localTrainProgramResultBean = new TrainProgramResultBean(completeRatio, weightLoss, trainId, trainName, startTime, endTime, backPic, totalDistance, totalDuration, status);
            // Jumps to the record end whatever was read, skipping trailing bytes this code does
            // not parse and moving back if the last read ran past the end.
            paramPacketStream.position = endPos;
        }
        return localTrainProgramResultBean;
    }

    @Override
    public String toJson() {
        StringBuilder jsonBuilder = new StringBuilder();
        appendJson(jsonBuilder);
        return jsonBuilder.toString();
    }

    public void writeTo(OutputStream paramOutputStream) throws IOException {
        // The body is built in a separate buffer because its length has to be written before it.
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        ByteBuffer2.writeFloat(localByteArrayOutputStream, this.completeRatio);
        ByteBuffer2.writeFloat(localByteArrayOutputStream, this.weightLoss);
        ByteBuffer2.writeString(localByteArrayOutputStream, this.trainId);
        ByteBuffer2.writeString(localByteArrayOutputStream, this.trainName);
        ByteBuffer2.writeLong(localByteArrayOutputStream, this.startTime);
        ByteBuffer2.writeLong(localByteArrayOutputStream, this.endTime);
        ByteBuffer2.writeString(localByteArrayOutputStream, this.backPic);
        ByteBuffer2.writeFloat(localByteArrayOutputStream, this.totalDistance);
        ByteBuffer2.writeInt(localByteArrayOutputStream, this.totalDuration);
        ByteBuffer2.writeByte(localByteArrayOutputStream, this.status);
        // bodyLen counts only the body bytes, not the 4-byte prefix that parse reads first.
        int bodyLen = localByteArrayOutputStream.size();
        ByteBuffer2.writeInt(paramOutputStream, bodyLen);
        // A zero length is written with no body, the form parse turns into null.
        if (bodyLen > 0)
            paramOutputStream.write(localByteArrayOutputStream.toByteArray());
    }

    public void appendJson(StringBuilder paramStringBuilder) {
        // Prints up to 17 fraction digits with no trailing zeros and no exponent, so 2.5f gives
        // 2.5 and 3.0f gives 3.
        DecimalFormat localDecimalFormat = new DecimalFormat("#.#################");
        // Strings pass through quoteJson, and startTime and endTime are wrapped in quotes so the
        // longs appear as JSON strings rather than numbers.
        paramStringBuilder.append("{\"completRatio\":").append(localDecimalFormat.format(this.completeRatio)).append(",\"weightLoss\":").append(localDecimalFormat.format(this.weightLoss)).append(",\"trainId\":").append(Message2.quoteJson(this.trainId)).append(",\"trainName\":").append(Message2.quoteJson(this.trainName)).append(",\"startTime\":").append("\"").append(this.startTime).append("\"").append(",\"endTime\":").append("\"").append(this.endTime).append("\"").append(",\"backPic\":").append(Message2.quoteJson(this.backPic)).append(",\"totalDistance\":").append(localDecimalFormat.format(this.totalDistance)).append(",\"totalDuration\":").append(this.totalDuration).append(",\"status\":").append(this.status).append("}");
    }

    @Override
    public String toString() {
        return "TrainProgramResultBean{completRatio|" + this.completeRatio + ";weightLoss|" + this.weightLoss + ";trainId|" + this.trainId + ";trainName|" + this.trainName + ";startTime|" + this.startTime + ";endTime|" + this.endTime + ";backPic|" + this.backPic + ";totalDistance|" + this.totalDistance + ";totalDuration|" + this.totalDuration + ";status|" + this.status + "}";
    }
}
