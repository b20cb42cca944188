/*
 * Display model for one medal, built from a MedalInfo by fromBean and read by the medal
 * presenters. fromBean remaps the bean's type through TYPE_BY_INDEX and derives the isNew flag
 * from overdueTime. It copies the remaining values into fields whose names differ from the bean's,
 * so each getter must be matched against fromBean rather than by its name. The TYPE_ constants are
 * the group keys MedalHomePresenter sorts medals into.
 */
package cn.evvinix.run.app.medal.model;

import cn.evvinix.run.app.base.SerializableBase;
import cn.evvinix.run.message.MedalInfo;
import cn.evvinix.run.utils.LogUtil2;

public class MedalItem extends SerializableBase {

    /**
     * These type constants are plain static ints, not final; TYPE_BY_INDEX copies their values
     * when the class initializes, so a later reassignment would not reach that table.
     */
    public static int TYPE_ONE = 0;
    public static int TYPE_TWO = 1;
    public static int TYPE_THREE = 2;
    public static int TYPE_FOUR = 3;

    /**
     * Maps the MedalInfo type, used as an index, to a group constant: 1 gives TYPE_THREE (2), 2
     * gives TYPE_ONE (0), 3 gives TYPE_FOUR (3), 4 gives TYPE_TWO (1), and 0 gives 0, the same
     * value as TYPE_ONE. An index outside 0 to 4 makes fromBean throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] TYPE_BY_INDEX = new int[]{0, TYPE_THREE, TYPE_ONE, TYPE_FOUR, TYPE_TWO};

    private long medalId;

    private int type;
    private String name;
    private String description;
    private String time;
    private String summary;
    private String iconUrl;
    private String imageUrl;
    private String shareLink;
    private String detailText;
    /**
     * 进度
     */
    private float progress;
    private boolean obtained;
    private long obtainTime;
    private boolean isNew;
    private boolean highlighted;

    /**
     * Expects a non-null bean. Besides the type lookup, time holds medalName, summary holds
     * condition, progress holds sequence, name and description hold the big and small gray image
     * URLs, iconUrl and imageUrl hold the big and small bright image URLs, and detailText holds
     * title.
     */
    public static MedalItem fromBean(MedalInfo medalInfoBean) {
        MedalItem medalItem = new MedalItem();

        medalItem.setMedalId(medalInfoBean.medalId);
        medalItem.setType(TYPE_BY_INDEX[medalInfoBean.type]);
        LogUtil2.debug("Medal", "medalInfoBean type = " + (int) medalInfoBean.type + " medal type = " + medalItem.getType());
        medalItem.setTime(medalInfoBean.medalName);
        medalItem.setSummary(medalInfoBean.condition);
        medalItem.setProgress(medalInfoBean.sequence);
        medalItem.setShareLink(medalInfoBean.activityUrl);

        medalItem.setObtainTime(medalInfoBean.obtainTime);
        // A medal is marked new only when it has an overdueTime and that time has already passed;
        // for example overdueTime 1000 at current time 2000 gives true, while overdueTime 0 always
        // gives false.
        boolean isNew = medalInfoBean.overdueTime > 0 && medalInfoBean.overdueTime < System.currentTimeMillis();
        medalItem.setNew(isNew);
        // highlighted mirrors the bean's newest flag, which MedalCache.updateMedalNewState2 clears
        // in the cached copy.
        medalItem.setHighlighted(medalInfoBean.newest);
        medalItem.setObtained(medalInfoBean.obtained);

        medalItem.setDescription(medalInfoBean.smallGrayUrl);
        medalItem.setName(medalInfoBean.bigGrayUrl);

        medalItem.setImageUrl(medalInfoBean.smallBrightUrl);
        medalItem.setIconUrl(medalInfoBean.bigBrightUrl);

        medalItem.setDetailText(medalInfoBean.title);

        return medalItem;
    }

    public long getMedalId() {
        return medalId;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMedalId(long medalId) {
        this.medalId = medalId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObtained(boolean obtained) {
        this.obtained = obtained;
    }

    public int getType() {
        return type;
    }

    public void setObtainTime(long obtainTime) {
        this.obtainTime = obtainTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public String getName() {
        return name;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public String getDescription() {
        return description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public boolean isObtained() {
        return obtained;
    }

    public long getObtainTime() {
        return obtainTime;
    }

    public void setDetailText(String detailText) {
        this.detailText = detailText;
    }

    public String getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public float getProgress() {
        return progress;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public String getDetailText() {
        return detailText;
    }
}
