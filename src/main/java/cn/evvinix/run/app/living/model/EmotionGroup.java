/*
 * Data holder for one group of emotions, its icon, id and disabled and update flags; accessors
 * have no checks.
 */
package cn.evvinix.run.app.living.model;

import java.util.List;

public class EmotionGroup {
    private int disabled;
    private List<Emotion> emotions;
    private String groupIcon;
    private int groupId;
    private int update;

    public int getDisabled() {
        return disabled;
    }

    /**
     * Returns the stored list itself, which may be null; a caller that changes it changes this
     * group's emotions.
     */
    public List<Emotion> getEmotions() {
        return emotions;
    }

    public String getGroupIcon() {
        return groupIcon;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getUpdate() {
        return update;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }

    public void setEmotions(List<Emotion> emotions) {
        this.emotions = emotions;
    }

    public void setGroupIcon(String groupIcon) {
        this.groupIcon = groupIcon;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setUpdate(int update) {
        this.update = update;
    }

    @Override
    public String toString() {
        // The emotions value goes through List.toString, which prints each Emotion through its own
        // toString.
        return String.format("{groupId|%d, groupIcon|%s, disabled|%d, update|%d, emotions|%s}",
            groupId, groupIcon, disabled, update, emotions);
    }
}
