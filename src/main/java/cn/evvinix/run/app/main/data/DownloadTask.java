/*
 * Holds the state of one download: id, title, total size, source URL, a finished flag and a
 * progress percent. It is serializable through SerializableBase. Progress stored through
 * setPercent never goes above 99, so only the finished flag marks completion.
 */
package cn.evvinix.run.app.main.data;

import cn.evvinix.run.app.base.SerializableBase;

/**
 * 下载任务
 */
public class DownloadTask extends SerializableBase {
    private int id;
    private String title;   //标题
    private int total;  //总大小
    private String url; //下载url
    private boolean finished;   //完成
    private int percent;    //进度

    public DownloadTask() {
    }

    /**
     * Leaves url null. id and url have no setters, so they keep their constructor values; title
     * and total can still be changed later.
     */
    public DownloadTask(int id, String title, int total) {
        this(id, title, total, null);
    }

    public DownloadTask(int id, String title, int total, String url) {
        this.id = id;
        this.title = title;
        this.total = total;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public void setPercent(int percent) {
        // Caps progress at 99, so setPercent(120) and setPercent(99) both store 99. Negative
        // values are stored unchanged.
        this.percent = Math.min(percent, 99);
    }

    public boolean isFinished() {
        return finished;
    }

    public int getPercent() {
        return percent;
    }

    public String getUrl() {
        return url;
    }

    public int getId() {
        return id;
    }
}
