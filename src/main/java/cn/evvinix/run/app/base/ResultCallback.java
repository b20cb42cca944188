package cn.evvinix.run.app.base;

import cn.evvinix.run.message.Message2;

/**
 * @brief 基本的回调类
 */
public interface ResultCallback {

    /**
     * 错误提示
     *
     * @param errorInfo 错误编码
     * @param message   错误消息
     */
    void onError(int errorInfo, String message);

    /**
     * 业务逻辑响应
     *
     * @param msg 接受的消息
     */
    void onEvent2(Message2 msg);
}
