/*
 * Holds the sport-statistics reply: an error code, a list of StatisticDetail entries, and average
 * and sum values. parseBody decodes the body up to a boundary 16 bytes short of its end and hands
 * each entry to StatisticDetail.read. encode writes the same layout, each entry through
 * StatisticDetail.write, and returns it framed by type and length. The details list appears under
 * the key detials in both JSON and toString output.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * (0x9d) 运动统计 应答
 **/
public class StatisticResponseMessage extends Message2 {

    /**
     * 错误码
     */
    protected short errCode;

    /**
     * 用户运动统计详细信息
     */
    protected List<StatisticDetail> details;

    /**
     * 当前用户运动统计的平均值
     */
    protected long statisticAverage;

    /**
     * 当前用户运动统计的累积值
     */
    protected long statisticSum;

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
            errCode = in.readShort();
        if (in.position < endPos) {
            int listSize = in.readInt();
            // A count of zero leaves details null rather than empty, so a list encoded empty
            // decodes back as null, which appendList and toString then receive.
            details = listSize == 0 ? null : new ArrayList<StatisticDetail>();
            // Entries stop at the count or at the boundary, whichever comes first; a zero-length
            // entry is added as null.
            for (int i = 0; i < listSize && in.position < endPos; i++) {
                details.add(StatisticDetail.read(in));
            }
            // Average and sum sit inside the list branch, so they are read only when the count
            // itself was present, and sum only after average.
            if (in.position < endPos) {
                statisticAverage = in.readLong();
                if (in.position < endPos)
                    statisticSum = in.readLong();
            }
        }

        in.position = endPos;
        msgId = in.readLong();
        timestamp = in.readLong();
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"StatisticResponseMessage\":{");
        sb.append("\"errCode\":").append(errCode).append(",");
        sb.append("\"detials\":");
        appendList(details, sb);
        sb.append(",");
        // The long average and sum are emitted as quoted JSON strings.
        sb.append("\"statisticAverage\":").append("\"").append(statisticAverage).append("\"").append(",");
        sb.append("\"statisticSum\":").append("\"").append(statisticSum).append("\"");
        sb.append("}}");
    }

    public byte[] encode(boolean noCompress) throws IOException {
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

        ByteBuffer2.writeShort(os, errCode);
        // A null list is written as count 0, the same as an empty one.
        int listSize = details == null ? 0 : details.size();
        ByteBuffer2.writeInt(os, listSize);
        for (int i = 0; i < listSize; i++) {
            if (details.get(i) == null) {
                // A bare zero length prefix stands for a null entry; StatisticDetail.read returns
                // null for it, so later entries keep their positions.
                ByteBuffer2.writeInt(os, 0);
            } else {
                details.get(i).write(os);
            }

        }
        ByteBuffer2.writeLong(os, statisticAverage);
        ByteBuffer2.writeLong(os, statisticSum);
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (compress) {
            dos.finish();
            dos.close();
        }

        byte[] data = baos.toByteArray();
        baos.close();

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
    public short getErrCode() {
        return errCode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("StatisticResponseMessage<");
        sb.append("errCode:").append(errCode).append(", ");
        sb.append("detials:").append(details).append(", ");
        sb.append("statisticAverage:").append(statisticAverage).append(", ");
        sb.append("statisticSum:").append(statisticSum);
        sb.append(">");
        return sb.toString();
    }

    public static final int MSG_TYPE = 157;
    private static final int COMPRESS_MSG_TYPE = 157 | 0x80000000;

}
