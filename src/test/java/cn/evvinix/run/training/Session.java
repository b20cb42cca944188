package cn.evvinix.run.training;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowDialog;

import java.util.Random;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.message.LoginResponseMessage;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.RegisterResponse;
import cn.evvinix.run.message.SelfLoginMessage;
import cn.evvinix.run.message.SelfRegisterMessage;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.message.VeriCodeMessage;
import cn.evvinix.run.message.VeriCodeResponseMessage;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.net.TimeoutListener;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Test helper: a new account on the server stand-in, logged in over the app's own socket. */
final class Session {
    private static final String DEVICE = "abcde";

    private Session() {
    }

    /** Registers and logs in a new user with the given body figures; returns the user id. */
    static long newUser(float stature, float weight) throws Exception {
        StandInServer server = StandIn.start();
        StandIn.connect();
        assertTrue(SocketConnector.getInstance().isConnected());
        String phone = "138" + String.format("%08d", new Random().nextInt(100000000));
        Reply<VeriCodeResponseMessage> sent = new Reply<>();
        VeriCodeMessage code = new VeriCodeMessage(phone, null);
        code.setListener(sent);
        code.submit();
        await(sent);
        String pass = DEVICE + "|" + server.lastSmsCode(phone);
        Reply<RegisterResponse> registered = new Reply<>();
        SelfRegisterMessage register = new SelfRegisterMessage(null, phone, pass, pass, null);
        register.setListener(registered);
        register.submit();
        RegisterResponse reg = await(registered);
        Reply<LoginResponseMessage> loggedIn = new Reply<>();
        SelfLoginMessage login = new SelfLoginMessage(phone, "_" + pass, null);
        login.setListener(loggedIn);
        login.submit();
        assertEquals(0, await(loggedIn).getErrCode());
        long id = reg.getUserInfo().userid;
        MyApplication.setUserProfile(new UserBaseInfoBean(id, null, "runner", (byte) 1, (short) 1990, (byte) 5,
                (byte) 20, stature, weight, null, (byte) 0, 0, null, null, (short) 0, null, 0));
        MyApplication.getInstance().setLoggedIn(true);
        return id;
    }

    /** Lets app time pass while the socket's answers are handed to their listeners. */
    static void pump(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            StandIn.settle(50);
            SocketConnector.getInstance().handleMessages();
        }
    }

    private static <T extends Message2> T await(Reply<T> r) throws Exception {
        for (int i = 0; i < 100 && r.response == null; i++) {
            pump(50);
        }
        return r.response;
    }

    /** Taps action row `index` of the bottom sheet last shown (the title row comes first). */
    static void chooseAction(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup sheet = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        sheet.getChildAt(index + 1).performClick();
    }

    /** Depth-first search for the first TextView-like view whose text contains s. */
    static boolean shows(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(s)) {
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

    private static class Reply<T extends Message2> extends TimeoutListener<T> {
        T response;

        Reply() {
            super("training-test");
        }

        @Override
        public void onResponse(T message) {
            response = message;
        }

        @Override
        public void onTimeout() {
        }
    }
}
