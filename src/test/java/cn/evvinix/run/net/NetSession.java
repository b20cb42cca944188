package cn.evvinix.run.net;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Random;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.base.ResultCallback;
import cn.evvinix.run.app.login.listener.LoginResponseListener;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.SelfLoginMessage;
import cn.evvinix.run.message.SelfRegisterMessage;
import cn.evvinix.run.message.VeriCodeMessage;
import cn.evvinix.run.service.SocketStatusService;
import server.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Test helper: the socket session of SocketStatusService to the server stand-in, and an account on it. */
final class NetSession {

    private NetSession() {
    }

    /** Remembers what a request's listener heard. */
    static class Reply<T extends Message2> extends TimeoutListener<T> {
        T response;
        boolean timedOut;

        Reply() {
            super("NetSession");
        }

        @Override
        public void onResponse(T message) {
            response = message;
        }

        @Override
        public void onTimeout() {
            timedOut = true;
        }
    }

    static void await(Reply<?> r) throws InterruptedException {
        for (int i = 0; i < 100 && r.response == null && !r.timedOut; i++) {
            StandIn.settle(100);
        }
    }

    /** Creates SocketStatusService and lets it connect to the stand-in (KEY_SOCKET_IP_DIST). */
    static ServiceController<SocketStatusService> connect() throws Exception {
        StandIn.start();
        ServiceController<SocketStatusService> service = Robolectric.buildService(SocketStatusService.class).create();
        service.get().connectSocket();
        for (int i = 0; i < 100 && !SocketConnector.getInstance().isConnected(); i++) {
            StandIn.settle(100);
        }
        assertTrue(SocketConnector.getInstance().isConnected());
        return service;
    }

    /** Registers a new phone account with the SMS code the stand-in sent; returns {phone, password}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static String[] register(StandInServer server) throws Exception {
        String phone = "137" + String.format("%08d", new Random().nextInt(100000000));
        Reply<Message2> code = new Reply<>();
        VeriCodeMessage veri = new VeriCodeMessage(phone, null);
        veri.setListener((TimeoutListener) code);
        veri.submit();
        await(code);
        String pass = "abcde|" + server.lastSmsCode(phone);
        Reply<Message2> registered = new Reply<>();
        SelfRegisterMessage register = new SelfRegisterMessage(null, phone, pass, pass, null);
        register.setListener((TimeoutListener) registered);
        register.submit();
        await(registered);
        assertNotNull(registered.response);
        return new String[]{phone, pass};
    }

    /** Logs in through the app's own login listener, which releases the requests waiting for a login. */
    static void login(String[] account) throws Exception {
        SelfLoginMessage login = new SelfLoginMessage(account[0], "_" + account[1], null);
        login.setListener(new LoginResponseListener("NetSession", new ResultCallback() {
            @Override
            public void onError(int errorInfo, String message) {
            }

            @Override
            public void onEvent2(Message2 msg) {
            }
        }));
        login.submit();
        for (int i = 0; i < 100 && !MyApplication.getInstance().isLoggedIn(); i++) {
            StandIn.settle(100);
        }
        assertTrue(MyApplication.getInstance().isLoggedIn());
    }
}
