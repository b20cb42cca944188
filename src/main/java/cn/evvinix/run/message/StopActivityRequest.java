/*
 * Carries the request that stops a run record: live ID, image URL, post text, an invalid flag, GPS
 * accuracy statistics, a private image URL and user share info. The full constructor generates a
 * msgId through Message2, while the no-argument one leaves it for parseBody to fill. encode and
 * parseBody share one field order and hand nested items to GpsAccuracyStatistic and
 * TimeLinePhotosBean. A caller sets a StopActivityResponse listener with setListener, then calls
 * submit, which registers it under msgId and sends the message.
 */
package cn.evvinix.run.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import cn.evvinix.run.net.MessageHandler;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;

/**
 * (0x3d) 停止跑步记录 请求
 **/
public class StopActivityRequest extends Message2 {

    /**
     * 跑步活动ID
     */
    protected String liveID;

    /**
     * 图片所在URL
     */
    protected String imgURL;

    /**
     * 文字介绍
     */
    protected String postContent;

    /**
     * 跑步是否无效
     */
    protected boolean invalid;

    /**
     * 定位精度统计
     */
    protected List<GpsAccuracyStatistic> gpsAccuracyStatistics;

    /**
     * 私密图片所在URL
     */
    protected String imgPrivateURL;

    /**
     * 用户分享信息
     */
    protected TimeLinePhotosBean userShareInfo;

    protected TimeoutListener<StopActivityResponse> listener = null;

    /**
     * Used when the instance is filled by parseBody, which also reads msgId from the body.
     */
    public StopActivityRequest() {
    }

    /**
     * 创建一个新的实例
     *
     * @param liveID                跑步活动ID
     * @param imgURL                图片所在URL
     * @param postContent           文字介绍
     * @param invalid               跑步是否无效
     * @param gpsAccuracyStatistics 定位精度统计
     * @param imgPrivateURL         私密图片所在URL
     * @param userShareInfo         用户分享信息
     */
    public StopActivityRequest(
            String liveID,
            String imgURL,
            String postContent,
            boolean invalid,
            List<GpsAccuracyStatistic> gpsAccuracyStatistics,
            String imgPrivateURL,
            TimeLinePhotosBean userShareInfo) {

        // msgId is set here so submit can later use it as the key for the reply listener.
        msgId = super.generateId();

        this.liveID = liveID;
        this.imgURL = imgURL;
        this.postContent = postContent;
        this.invalid = invalid;
        this.gpsAccuracyStatistics = gpsAccuracyStatistics;
        this.imgPrivateURL = imgPrivateURL;
        this.userShareInfo = userShareInfo;

    }

    @Override
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        this.appendJson(sb);
        return sb.toString();
    }

    @Override
    public void parseBody(ByteBuffer2 in, int endPos) throws UnsupportedEncodingException {
        // 末尾的 msgId 与 timestamp 共 16 字节
        endPos = in.position + (endPos - 16);
        if (in.position < endPos)
            liveID = in.readString();
        if (in.position < endPos)
            imgURL = in.readString();
        if (in.position < endPos)
            postContent = in.readString();
        if (in.position < endPos)
            invalid = in.readBoolean();
        if (in.position < endPos) {
            int listSize = in.readInt();
            // An empty statistics list decodes as null, not as an empty list.
            gpsAccuracyStatistics = listSize == 0 ? null : new ArrayList<GpsAccuracyStatistic>();
            for (int i = 0; i < listSize && in.position < endPos; i++) {
                gpsAccuracyStatistics.add(GpsAccuracyStatistic.read(in));
            }
            // imgPrivateURL and userShareInfo are read only inside the list branch, so a body that
            // ends before the list count leaves both null; userShareInfo is read only after
            // imgPrivateURL.
            if (in.position < endPos) {
                imgPrivateURL = in.readString();
                if (in.position < endPos)
                    userShareInfo = TimeLinePhotosBean.parse(in);
            }
        }

        // Whatever the branches consumed, the trailing msgId and timestamp are read from the
        // boundary onward.
        in.position = endPos;
        msgId = in.readLong();
        timestamp = in.readLong();
    }

    public void setListener(TimeoutListener<StopActivityResponse> cl) {
        listener = cl;
    }

    public void appendJson(StringBuilder sb) {
        sb.append("{\"StopActivityRequest\":{");
        sb.append("\"liveID\":").append(quoteJson(liveID)).append(",");
        sb.append("\"imgURL\":").append(quoteJson(imgURL)).append(",");
        sb.append("\"postContent\":").append(quoteJson(postContent)).append(",");
        sb.append("\"invalid\":").append(invalid).append(",");
        sb.append("\"gpsAccuracyStatistics\":");
        appendList(gpsAccuracyStatistics, sb);
        sb.append(",");
        sb.append("\"imgPrivateURL\":").append(quoteJson(imgPrivateURL)).append(",");
        sb.append("\"userShareInfo\":");
        // A missing userShareInfo renders as an empty JSON object rather than null.
        if (userShareInfo == null)
            sb.append("{}");
        else {
            userShareInfo.appendJson(sb);
        }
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

        ByteBuffer2.writeString(os, liveID);
        ByteBuffer2.writeString(os, imgURL);
        ByteBuffer2.writeString(os, postContent);
        ByteBuffer2.writeBoolean(os, invalid);
        // Null and empty lists both write count 0, which parseBody turns into null.
        int listSize = gpsAccuracyStatistics == null ? 0 : gpsAccuracyStatistics.size();
        ByteBuffer2.writeInt(os, listSize);
        for (int i = 0; i < listSize; i++) {
            if (gpsAccuracyStatistics.get(i) == null) {
                // A zero int in place of a record marks a null entry, the marker
                // StatisticDetail.read and StepPointBean.read decode as null.
                ByteBuffer2.writeInt(os, 0);
            } else {
                gpsAccuracyStatistics.get(i).writeTo(os);
            }

        }
        ByteBuffer2.writeString(os, imgPrivateURL);
        if (userShareInfo == null) {
            // A null userShareInfo likewise becomes a single zero int.
            ByteBuffer2.writeInt(os, 0);
        } else {
            userShareInfo.writeTo(os);
        }
        ByteBuffer2.writeLong(os, msgId);
        ByteBuffer2.writeLong(os, timestamp);

        if (compress) {
            dos.finish();
            dos.close();
        }

        byte[] data = baos.toByteArray();
        baos.close();

        // With compression on, this length is the deflated body size, not the sum of the field
        // sizes.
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
    public TimeoutListener<StopActivityResponse> getListener() {
        return listener;
    }

    @Override
    public void submit() {
        // setListener must be called first; otherwise nothing is registered or sent.
        if (listener == null) {
            throw new RuntimeException("Null listener, should call setListener(Listener<StopActivityResponse> l) first !");
        }
        // Registering before sendMsg ensures the listener is keyed by msgId before any reply can
        // be dispatched.
        MessageHandler.getInstance().addAckListener(msgId, listener);
        SocketConnector.getInstance().sendMsg(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("StopActivityRequest<");
        sb.append("liveID:").append(liveID).append(", ");
        sb.append("imgURL:").append(imgURL).append(", ");
        sb.append("postContent:").append(postContent).append(", ");
        sb.append("invalid:").append(invalid).append(", ");
        sb.append("gpsAccuracyStatistics:").append(gpsAccuracyStatistics).append(", ");
        sb.append("imgPrivateURL:").append(imgPrivateURL).append(", ");
        sb.append("userShareInfo:").append(userShareInfo);
        sb.append(">");
        return sb.toString();
    }

    public static final int MSG_TYPE = 61;
    /**
     * The top bit marks a deflated body, and the low bits still equal MSG_TYPE.
     */
    private static final int COMPRESS_MSG_TYPE = 61 | 0x80000000;

}
