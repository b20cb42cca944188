/*
 * Holds one list entry that works in one of two modes. Built from a LiveMessageBean, it keeps that
 * record for rendering: sourceType is 0 and counts is null. Built from an id, name, path and end
 * time, it tallies counts per message type in a SparseIntArray: sourceType is 1. Every counts
 * accessor checks for null, so an entry built from a record reports size 0 and isEmpty true.
 */
package cn.evvinix.run.app.run.model;

import android.util.SparseIntArray;

import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.utils.FormatUtils;

public class RunSession {

    SparseIntArray counts;

    public final long id;

    public final String name;

    public final String path;

    public long endTime;

    /**
     * 0: 渲染{@link #dbRecord}
     * 1: 统计{@link #counts}
     */
    public final int sourceType;

    LiveMessageBean dbRecord = null;

    public RunSession(long id, String name, String path, long endTime) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.sourceType = 1;
        this.counts = new SparseIntArray();
        this.endTime = endTime;
    }

    public RunSession(LiveMessageBean record) {
        this.sourceType = 0;
        this.dbRecord = record;
        this.counts = null;
        this.id = record.senderUserid;
        this.name = record.senderIconUrl;
        this.path = record.senderNickname;
        this.endTime = record.postTime;
    }

    public int getKeyAt(int index) {
        // For an entry built from a record, every index yields key 1.
        return counts == null ? 1 : counts.keyAt(index);
    }

    public LiveMessageBean getDbRecord() {
        return dbRecord;
    }

    /**
     * 累加某类消息的条数
     *
     * @param key  消息类型
     * @param diff 消息条数
     * @param time 更新后的 endTime
     */
    public void addCount(int key, int diff, long time) {
        if (sourceType == 0) {
            return;
        }
        // Example: if key 3 holds 2, addCount(3, 5, t) stores 7 and sets endTime to t. A key not
        // yet present starts from 0.
        counts.put(key, counts.get(key, 0) + diff);
        this.endTime = time;
    }

    public void addCount(String key, int diff, long time) {
        // Converts the key with FormatUtils.parseIntOr, passing 1 as the fallback value.
        addCount(FormatUtils.parseIntOr(key, 1), diff, time);
    }

    public int getSize() {
        return counts == null ? 0 : counts.size();
    }

    public int getValueAt(int index) {
        return counts == null ? 0 : counts.valueAt(index);
    }

    /**
     * 取出并删除某类消息的条数
     *
     * @return 消息条数
     */
    public int takeCount(int key) {
        // Returns 0 for an absent key. A present key is removed, so a second takeCount on the same
        // key also returns 0.
        if (counts == null || counts.indexOfKey(key) < 0) {
            return 0;
        }
        int c = counts.get(key);
        counts.delete(key);
        return c;
    }

    public boolean isEmpty() {
        return counts == null || counts.size() <= 0;
    }

}
