/*
 * Builds and parses the sport-statistics request: a start and end date timestamp and a statistic
 * type, followed by the inherited msgId and timestamp. encode produces the framed bytes for
 * serialize, and parseBody reads the same layout back. submit registers the listener for the
 * reply, a StatisticResponseMessage, under msgId and then hands the message to SocketConnector for
 * sending.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

/**
 * (0x9c) 运动统计 请求
 **/
public class StatisticRequest extends Message2 {

    /**
     * 监测起始时间戳
     */
    protected long statisticStartDateTimestamp;

    /**
     * 监测结束时间戳
     */
    protected long statisticEndDateTimestamp;

    /**
     * 监测类型
     */
    protected int statisticType;

    /**
     * This class assigns listener nowhere itself; being protected, it must be set by code in the
     * same package or a subclass before submit, or submit throws.
     */
    protected TimeoutListener<StatisticResponseMessage> listener = null;

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        this.appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 in, int endPos) {
        // 末尾的 msgId 与 timestamp 共 16 字节
        endPos = in.position + (endPos - 16);
        if (in.position < endPos)
            statisticStartDateTimestamp = in.readLong();
        if (in.position < endPos)
            statisticEndDateTimestamp = in.readLong();
        if (in.position < endPos)
            statisticType = in.readInt();

        in.position = endPos;
        msgId = in.readLong();
        timestamp = in.readLong();
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"StatisticRequest\":{");
        // Both timestamps are written as quoted JSON strings, while statisticType stays a bare
        // number.
        sb.append("\"statisticStartDateTimestamp\":").append("\"").append(statisticStartDateTimestamp).append("\"").append(",");
        sb.append("\"statisticEndDateTimestamp\":").append("\"").append(statisticEndDateTimestamp).append("\"").append(",");
        sb.append("\"statisticType\":").append(statisticType);
        sb.append("}}");
    }

    public byte[] encode(boolean noCompress) throws IOException {
        // Compression happens only when the caller allows it and compressedTypes lists MSG_TYPE;
        // the header ints stay outside the deflater, and the length is patched after finish.
        boolean compress = !noCompress && compressedTypes.containsKey(MSG_TYPE);
        ByteArrayOutputStream baos;
        OutputStream os;
        DeflaterOutputStream dos = null;
        if (compress) {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, COMPRESS_MSG_TYPE);
            ByteBuffer2.writeInt(baos, 0);
            dos = new DeflaterOutputStream(baos);
            os = dos;
        } else {
            baos = new ByteArrayOutputStream();
            ByteBuffer2.writeInt(baos, MSG_TYPE);
            ByteBuffer2.writeInt(baos, 0);
            os = baos;
        }

        ByteBuffer2.writeLong(os, statisticStartDateTimestamp);
        ByteBuffer2.writeLong(os, statisticEndDateTimestamp);
        ByteBuffer2.writeInt(os, statisticType);
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (compress) {
            dos.finish();
            dos.close();
        }

        byte[] data = baos.toByteArray();
        baos.close();

        // If data holds N bytes the stored length is N minus 8, so a 44-byte frame records 36.
        ByteBuffer2.writeInt(data, 4, data.length - 8);

        return data;
    }

    @Override
    public int getType() {
        return MSG_TYPE;
    }

    @Override
    public byte[] serialize() throws IOException {
        return encode(false);
    }

    @Override
    public TimeoutListener<StatisticResponseMessage> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        // The null check comes first, so nothing is registered or sent for a message that has
        // nowhere to deliver its reply.
        if (listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<StatisticResponseMessage> l) first !");
        }
        // Registering before sendMsg means the listener is already keyed by msgId by the time a
        // reply can be dispatched.
        MessageHandler.getInstance().addAckListener(msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("StatisticRequest<");
        sb.append("statisticStartDateTimestamp:").append(statisticStartDateTimestamp).append(", ");
        sb.append("statisticEndDateTimestamp:").append(statisticEndDateTimestamp).append(", ");
        sb.append("statisticType:").append(statisticType);
        sb.append(">");
        return sb.toString();
    }

    public static final int MSG_TYPE = 156;
    private static final int COMPRESS_MSG_TYPE = 156 | 0x80000000;

}
