package cn.evvinix.run.app.moments.model;

/**
 * One small avatar in a strip of people (the live runners in the feed header).
 */
public class MomentPhoto {
    public String nickname;
    public long userId;
    public String imageUrl;
    public String extra;

    public MomentPhoto(String nickname, long userId, String imageUrl, String extra) {
        this.nickname = nickname;
        this.userId = userId;
        this.imageUrl = imageUrl;
        this.extra = extra;
    }
}
