/*
 * Represents a chat-list entry that is either built from a LiveMessageBean (kind 0) or created
 * locally to tally emotions (kind 1). A local entry keeps a SparseIntArray from emotion id to
 * accumulated count: appendEmotionCount grows it, the group-index getters read it by position, and
 * removeEmotion drains it. A bean-backed entry has no map, so the emotion getters fall back to id
 * 1, count 1 and size 0. The state checks read the bean's contentType, except isPendingStatus,
 * which reads the mutable status of local entries.
 */
package cn.evvinix.run.app.livingroom.message;

import android.util.SparseIntArray;

import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;

public class ChatMessage {
    public final long messageId;
    public final String sender;
    public final String text;

    // 0: backed by a LiveMessageBean, 1: local message that collects emotion counts
    public final int kind;
    LiveMessageBean data = null;
    SparseIntArray emotionCounts;
    public int status;

    public long postTime;

    public ChatMessage(LiveMessageBean data) {
        this.kind = 0;
        this.data = data;
        emotionCounts = null;

        this.messageId = data.senderUserid;
        this.sender = data.senderIconUrl;
        this.text = data.senderNickname;
        postTime = data.postTime;
    }

    public ChatMessage(long messageId, String sender, String text, long time) {
        this.kind = 1;
        this.messageId = messageId;
        this.sender = sender;
        this.text = text;
        emotionCounts = new SparseIntArray();
        postTime = time;
    }

    public int getEmotionId(int index) {
        // The index is a position in ascending key order, valid from 0 to getEmotionTypeCount() -
        // 1, not an emotion id.
        return emotionCounts == null ? 1 : emotionCounts.keyAt(index);
    }

    public LiveMessageBean getData() {
        return data;
    }

    public void appendEmotionCount(int emotionId, int count, long postTime) {
        // Bean-backed entries have a null map, so returning early here avoids a
        // NullPointerException on put.
        if (kind == 0) {
            return;
        }

        LogUtil2.debug("RunChatMessage", "appendEmotionCount() called with: emotionID = [" + emotionId + "], increCount = [" + count + "], postTime = [" + postTime + "]");
        // The count is added to any existing tally. For example, if emotion 3 held 2, appending 4
        // stores 6. postTime then moves to the latest append.
        emotionCounts.put(emotionId, emotionCounts.get(emotionId, 0) + count);
        this.postTime = postTime;
    }

    public void appendEmotionCount(String emotionId, int count, long postTime) {
        int emotionIdInt = FormatUtils.parseIntOr(emotionId, 1);
        appendEmotionCount(emotionIdInt, count, postTime);
    }

    public int getEmotionTypeCount() {
        return emotionCounts == null ? 0 : emotionCounts.size();
    }

    public int getEmotionCountByGroupIndex(int index) {
        int count = 1;
        if (emotionCounts == null) {
            LogUtil2.debug("RunChatMessage", "getEmotionCountByGroupIndex null index = " + index);
        } else {
            // The position is turned into its emotion id and that id's count is read. The default
            // of 1 applies only when the key is absent.
            count = emotionCounts.get(getEmotionId(index), 1);
            LogUtil2.debug("RunChatMessage", "getEmotionCountByGroupIndex index = " + index + "count = " + count);
        }
        return count;
    }

    public int removeEmotion(int emotionID) {
        // The index is -1 when there is no map, and indexOfKey returns a negative value for a
        // missing id, so both cases return 0.
        int index = emotionCounts == null ? -1 : emotionCounts.indexOfKey(emotionID);
        if (index < 0) {
            return 0;
        } else {
            // The count is read before the delete so the removed tally can be returned.
            int count = emotionCounts.get(emotionID);
            emotionCounts.delete(emotionID);
            return count;
        }
    }

    public boolean isEmotionEmpty() {
        return emotionCounts == null || emotionCounts.size() <= 0;
    }

    public boolean isLocal() {
        // Only the second constructor leaves data null, because the first one dereferences its
        // argument.
        return this.data == null;
    }

    public boolean isFailed() {
        return data != null && data.contentType == 2;
    }

    public boolean isPending() {
        return data != null && data.contentType == 0;
    }

    public boolean isReceived() {
        return data != null && data.contentType == 1;
    }

    /**
     * Only local messages use status; server-backed ones are told apart by contentType 0 (text),
     * 1 (system) and 2 (voice) instead.
     */
    public boolean isPendingStatus() {
        return data == null && status == 1;
    }
}
