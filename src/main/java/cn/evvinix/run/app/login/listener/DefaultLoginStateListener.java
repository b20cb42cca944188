package cn.evvinix.run.app.login.listener;

import cn.evvinix.run.utils.LogUtil2;

/**
 * 登录状态监听的默认实现：以 tag 作为排队的 key，两个回调只记日志，子类按需覆盖
 */
public class DefaultLoginStateListener implements LoginStateListener {

    private final String tag;

    public DefaultLoginStateListener(String tag) {
        this.tag = tag;
    }

    @Override
    public String getUserId() {
        return tag;
    }

    @Override
    public void onValid() {
        LogUtil2.debug(tag, "login valid");
    }

    @Override
    public void onInvalid(int code, String msg) {
        LogUtil2.debug(tag, "login invalid, code = " + code + ", msg = " + msg);
    }
}
