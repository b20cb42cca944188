/*
 * Pairs a text pattern and an enabling Condition with a TimeoutListener. dispatch hands the
 * message to the listener only while the condition is enabled, and treats a null message as a
 * timeout.
 */
package cn.evvinix.run.net;

import cn.evvinix.run.message.Message2;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 定义了某条Socket消息过滤器，在接收到某条消息时会做匹配，并进行消息分发
 * 必要时会做超时处理
 */
public class MessageFilter {

    /**
     * 文本消息匹配规则，可以是一个和对象有关的正则式
     */
    public Pattern pattern;

    /**
     * 消息监听器是否启用
     */
    public Condition condition;

    /**
     * 消息监听器
     */
    public TimeoutListener handler;

    public List<FlagCondition> filters;

    /**
     * Needs pattern, filters, condition and handler all set, since each is dereferenced without a
     * null check.
     */
    void dispatch(Message2 message) {
        // 先判断消息是否触发正则表达式
        String text = String.valueOf(message);
        pattern.matcher(text);
        for (FlagCondition filter : filters) {
        }
        if (condition.isEnabled()) {
            // 消息为空时视为超时
            if (message == null) {
                handler.onTimeout();
            } else {
                handler.onResponse(message);
            }
        }
    }
}
