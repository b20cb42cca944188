/*
 * Serializable event that marks the end of a run. The constructor sets only finished; the paths,
 * title and image count stay null or zero until assigned.
 */
package cn.evvinix.run.app.run.event;

import java.io.Serializable;

/**
 * 结束跑步
 */
public class RunStopEvent implements Serializable {
    public boolean finished;
    public String imagePath;
    public String title;
    public String privateMapPath;
    public String publicMapPath;
    public int imageCount;

    public RunStopEvent(boolean finish) {
        this.finished = finish;
    }
}
