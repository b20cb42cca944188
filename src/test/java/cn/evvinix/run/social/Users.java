package cn.evvinix.run.social;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Random;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.base.ResultCallback;
import cn.evvinix.run.app.login.listener.LoginResponseListener;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.LoginResponseMessage;
import cn.evvinix.run.message.RegisterResponse;
import cn.evvinix.run.message.SelfLoginMessage;
import cn.evvinix.run.message.SelfRegisterMessage;
import cn.evvinix.run.message.UpdateUserBaseInfoMessage;
import cn.evvinix.run.message.UpdateUserBaseInfoResponseMessage;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.message.VeriCodeMessage;
import cn.evvinix.run.message.VeriCodeResponseMessage;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.utils.PreferenceUtil;
import server.StandInServer;

import static cn.evvinix.run.StandIn.call;
import static cn.evvinix.run.StandIn.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Test helper: accounts on the server stand-in, signed in one at a time over the app's socket. */
final class Users {
    private static final String DEVICE = "abcde";

    final String phone;
    final String pass;
    long id;
    String nickname;

    private Users(String phone, String pass) {
        this.phone = phone;
        this.pass = pass;
    }

    /** Registers a new account with this nickname and signs it in. */
    static Users create(String nickname) throws Exception {
        StandInServer server = StandIn.start();
        StandIn.connect();
        assertTrue(SocketConnector.getInstance().isConnected());
        String phone = "139" + String.format("%08d", new Random().nextInt(100000000));
        call(new VeriCodeMessage(phone, null), VeriCodeResponseMessage.class);
        String pass = DEVICE + "|" + server.lastSmsCode(phone);
        Users u = new Users(phone, pass);
        RegisterResponse reg = call(new SelfRegisterMessage(null, phone, pass, pass, null), RegisterResponse.class);
        u.id = reg.getUserInfo().userid;
        u.signIn();
        UserBaseInfoBean info = MyApplication.getUserProfile();
        info.nickname = nickname + phone.substring(7);
        assertEquals(0, call(new UpdateUserBaseInfoMessage(info), UpdateUserBaseInfoResponseMessage.class).getErrCode());
        u.nickname = info.nickname;
        return u;
    }

    /** Signs this account in on the shared socket and makes it the app's current user, with its own preference keys. */
    void signIn() throws Exception {
        LoginResponseMessage login = call(new SelfLoginMessage(phone, "_" + pass, null), LoginResponseMessage.class);
        assertEquals(0, login.getErrCode());
        PreferenceUtil.initUserRelatedKeys(id);
        MyApplication.setUserProfile(login.getUserInfo());
        MyApplication.getInstance().setLoggedIn(true);
    }

    /** Signs in as the login screens do: the app's own login listener takes the answer. */
    void logIn() throws Exception {
        PreferenceUtil.initUserRelatedKeys(id);
        final Message2[] reply = new Message2[1];
        SelfLoginMessage login = new SelfLoginMessage(phone, "_" + pass, null);
        login.setListener(new LoginResponseListener("Users", new ResultCallback() {
            public void onError(int errorInfo, String message) {
            }

            public void onEvent2(Message2 msg) {
                reply[0] = msg;
            }
        }));
        login.submit();
        for (int i = 0; i < 100 && reply[0] == null; i++) {
            pump(50);
        }
        assertNotNull(reply[0]);
        MyApplication.getInstance().setLoggedIn(true);
    }

    /** Pumps until the view tree shows the text, at most about five seconds. */
    static boolean waitFor(View root, String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (shows(root, text)) {
                return true;
            }
            pump(50);
        }
        return false;
    }

    static boolean shows(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), s)) {
                    return true;
                }
            }
        }
        return false;
    }
}
