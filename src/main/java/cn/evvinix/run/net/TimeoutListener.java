/*
 * Base callback for one request: onResponse receives the reply, onTimeout reports a failure, and
 * timeout is the wait in seconds. SocketConnector.sendMsg arms a timer only when timeout is above
 * zero.
 */
package cn.evvinix.run.net;

import cn.evvinix.run.message.Message2;

/**
 * 超时监听器，当消息在指定时间内没有返回时，会执行超时事件
 * 监听器有一个时间参数（单位：秒），如果在到时前没有收到回复，则会执行超时函数
 * 可以有不同的实现类
 */
public abstract class TimeoutListener<T extends Message2> {

    /**
     * 获取到消息数据的回调方法
     */
    public abstract void onResponse(T message);

    /**
     * 失败时（如超时）执行的回调方法
     */
    public abstract void onTimeout();

    /**
     * A null owner throws a RuntimeException, so owner is always set.
     */
    public TimeoutListener(final Object owner) {
        if (owner == null) {
            throw new RuntimeException("owner of the listner must not be null !");
        }
        this.owner = owner;
    }

    public long timeout;

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public final Object owner;
}
