package cn.evvinix.run.net;

/**
 * 定义属于某个消息过滤器的过滤器
 *
 */
public interface Condition {

    /**
     * 判定在某个消息过滤器上，消息下发是否能够通过本过滤器
     */
    boolean isEnabled();
}
