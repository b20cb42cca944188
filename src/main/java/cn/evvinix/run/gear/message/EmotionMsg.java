/*
 * Emotion message carrying a category, text content, emotion type, duration, post time and sender
 * identity; the constructor tags it EMOTION_MSG and copies every argument into its field, and
 * plain getters and setters expose each field with no checks or defaults.
 */
package cn.evvinix.run.gear.message;

/**
 * 表情消息内容
 */
public class EmotionMsg extends GearMessage {

    private int catetory;

    private String content;

    private int duration;

    private int emotionType;

    private long postTime;

    private String senderIconUrl;

    private long senderId;

    private String senderName;

    /**
     * Argument order differs from field order: catetory, content, emotionType, senderName,
     * senderIconUrl, postTime, duration, senderId. Because catetory and emotionType are both int,
     * and postTime and senderId are both long, swapping either pair still compiles, so callers
     * must match positions exactly; null strings are stored as given.
     */
    public EmotionMsg(int catetory, String content, int emotionType,
                      String senderName, String senderIconUrl, long postTime, int duration, long senderId) {
        this.type = GearMessageType.EMOTION_MSG;
        this.catetory = catetory;
        this.content = content;
        this.emotionType = emotionType;
        this.senderName = senderName;
        this.senderIconUrl = senderIconUrl;
        this.postTime = postTime;
        this.duration = duration;
        this.senderId = senderId;
    }

    /**
     * @return 类别
     */
    public int getCatetory() {
        return catetory;
    }

    /**
     * @return 内容
     */
    public String getContent() {
        return content;
    }

    /**
     * @return 时长
     */
    public int getDuration() {
        return duration;
    }

    /**
     * @return 表情类型
     */
    public int getEmotionType() {
        return emotionType;
    }

    /**
     * @return 发送时间
     */
    public long getPostTime() {
        return postTime;
    }

    /**
     * @return 发送者的头像
     */
    public String getSenderIconUrl() {
        return senderIconUrl;
    }

    /**
     * @return 发送者id
     */
    public long getSenderId() {
        return senderId;
    }

    /**
     * @return 发送者名
     */
    public String getSenderName() {
        return senderName;
    }

    public void setCatetory(int catetory) {
        this.catetory = catetory;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEmotionType(int emotionType) {
        this.emotionType = emotionType;
    }

    public void setPostTime(long postTime) {
        this.postTime = postTime;
    }

    public void setSenderIconUrl(String senderIconUrl) {
        this.senderIconUrl = senderIconUrl;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }
}
