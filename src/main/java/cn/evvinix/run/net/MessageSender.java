package cn.evvinix.run.net;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.login.listener.DefaultLoginStateListener;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.service.SocketStatusService;

/**
 * Sends the app's requests over the socket: init2 hooks MessageHandler up to SocketConnector so
 * replies and pushes reach their listeners.
 */
public class MessageSender {

    public static void init2() {
        SocketConnector.getInstance().setListener(MessageHandler.getInstance());
    }

    /** Sends at once while the socket is up; otherwise the request waits for the next connect. */
    public static void sendMessage(MyApplication app, final Message2 msg) {
        if (SocketConnector.getInstance().isConnected()) {
            msg.submit();
            return;
        }
        SocketStatusService.addSocketStatusListener(new SocketConnector.NamedListener(
                msg.getListener() != null ? String.valueOf(msg.getListener().owner) : "MessageSender") {
            @Override
            public void onStart() {
                msg.submit();
            }

            @Override
            public void onStop() {
                if (msg.getListener() != null) {
                    msg.getListener().onTimeout();
                }
            }
        });
    }

    /**
     * Sends at once when logged in; otherwise the request waits for the next login outcome and
     * times out when the login fails.
     */
    public static void sendMessageWithLogin(MyApplication app, final Message2 msg) {
        if (app.isLoggedIn()) {
            msg.submit();
            return;
        }
        SocketStatusService.addLoginStatusListener(new DefaultLoginStateListener(
                msg.getListener() != null ? String.valueOf(msg.getListener().owner) : "MessageSender") {
            @Override
            public void onValid() {
                super.onValid();
                msg.submit();
            }

            @Override
            public void onInvalid(int code, String errMsg) {
                super.onInvalid(code, errMsg);
                if (msg.getListener() != null) {
                    msg.getListener().onTimeout();
                }
            }
        });
    }
}
