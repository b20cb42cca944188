/*
 * Event that carries whether publishing the post-run share succeeded.
 */
package cn.evvinix.run.app.run.event;

/**
 * 跑步结束后分享处理
 */
public class AfterRunShareEvent {
    public boolean success;

    public AfterRunShareEvent(boolean success) {
        this.success = success;
    }
}
