package cn.evvinix.run.app.login.listener;

/**
 * 登录状态监听：SocketStatusService 按 getUserId() 排队，登录结果出来后调用一次 onValid 或 onInvalid
 */
public interface LoginStateListener {

    String getUserId();

    void onValid();

    void onInvalid(int code, String msg);
}
