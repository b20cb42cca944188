/*
 * Mutable record of a keyword entry with a label, a count, a time and a keywordHash derived from
 * the keyword.
 */
package cn.evvinix.run.app.discover.model;

import cn.evvinix.run.utils.LocalFileUtil;

public class DiscoverItemInfo{
    private String keyword;
    private String label;
    private String keywordHash;
    private int count;
    private long time;

    public String getKeyword() {
        return keyword;
    }

    public void setCount(int count){
        this.count = count;
    }

    public void setTime(long time){
        this.time = time;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
        // keywordHash has no setter of its own and is recomputed by
        // LocalFileUtil.getFileNameFromPath on every setKeyword. It stays null until the keyword
        // is first set.
        keywordHash = LocalFileUtil.getFileNameFromPath(keyword);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getKeywordHash() {
        return keywordHash;
    }

    public int getCount() {
        return count;
    }

    public long getTime() {
        return time;
    }
}
