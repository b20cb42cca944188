/*
 * Data holder for one emotion entry and its optional unlock limit. Getters and setters only read
 * and write fields, with no checks or defaults beyond Java's. EmotionLimit has getters but no
 * setters or constructor, so nothing in these classes fills its fields.
 */
package cn.evvinix.run.app.living.model;

public class Emotion {
    private int animationRule;
    private String bgm;
    private int disabled;
    private int duration;
    private int emotionID;
    private String emotionName;
    private EmotionLimit limit;
    private boolean loop;
    private String showRule;
    private String smallImage;
    private int update;


    public int getAnimationRule() {
        return animationRule;
    }

    public String getBgm() {
        return bgm;
    }

    public int getDisabled() {
        return disabled;
    }

    public int getDuration() {
        return duration;
    }

    public int getEmotionID() {
        return emotionID;
    }

    public String getEmotionName() {
        return emotionName;
    }

    public EmotionLimit getLimit() {
        return limit;
    }

    public boolean getLoop() {
        return loop;
    }

    public String getShowRule() {
        return showRule;
    }

    public String getSmallImage() {
        return smallImage;
    }

    public int getUpdate() {
        return update;
    }

    public void setAnimationRule(int animationRule) {
        this.animationRule = animationRule;
    }

    public void setBgm(String bgm) {
        this.bgm = bgm;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEmotionID(int emotionID) {
        this.emotionID = emotionID;
    }

    public void setEmotionName(String emotionName) {
        this.emotionName = emotionName;
    }

    public void setLimit(EmotionLimit limit) {
        this.limit = limit;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setShowRule(String showRule) {
        this.showRule = showRule;
    }

    public void setSmallImage(String smallImage) {
        this.smallImage = smallImage;
    }

    public void setUpdate(int update) {
        this.update = update;
    }

    @Override
    public String toString() {
        // Int fields use %d and the rest %s; a null limit or string prints as "null", and a set
        // limit prints through EmotionLimit.toString.
        return String.format("{emotionID|%d, emotionName|%s, limit|%s, animationRule|%d, showRule|%s, loop|%s, " +
                "disabled|%d, bgm|%s, smallImage|%s, update|%d}",
            emotionID, emotionName, limit, animationRule, showRule, loop,
            disabled, bgm, smallImage, update);
    }

    /**
     * When an emotion is locked (from the emotion config): type 1 needs a score and type 2 a
     * count of at least number; title is the label shown while locked.
     */
    public static class EmotionLimit {
        /**
         * With no setter or constructor here, type and number stay 0 and title null unless
         * something outside these classes fills them.
         */
        private int type;
        private int number;
        private String title;

        public int getType() {
            return type;
        }

        public int getNumber() {
            return number;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return "{type|" + type + ", number|" + number + ", title|" + title + "}";
        }
    }
}
