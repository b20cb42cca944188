package cn.evvinix.run.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.robolectric.shadows.ShadowDialog;

import java.util.Random;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.base.ResultCallback;
import cn.evvinix.run.app.login.listener.LoginResponseListener;
import cn.evvinix.run.message.Message2;
import cn.evvinix.run.message.RegisterResponse;
import cn.evvinix.run.message.SelfLoginMessage;
import cn.evvinix.run.message.SelfRegisterMessage;
import cn.evvinix.run.message.VeriCodeMessage;
import cn.evvinix.run.message.VeriCodeResponseMessage;
import cn.evvinix.run.utils.DeviceInfoUtil;
import cn.evvinix.run.utils.PreferenceUtil;
import server.StandInServer;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

/** Test helper for the start and login tests: a signed-in user, views by text and the next screen started. */
final class Screens {
    private Screens() {
    }

    static void registerSocketService() {
        cn.evvinix.run.StandIn.host();
    }

    static String newPhone() {
        return "136" + String.format("%08d", new Random().nextInt(100000000));
    }

    /** Registers a new phone account over the app's socket and logs it in as the app's user; answers the phone. */
    static String signIn(StandInServer server) throws Exception {
        registerSocketService();
        StandIn.connect();
        String phone = newPhone();
        StandIn.call(new VeriCodeMessage(phone, null), VeriCodeResponseMessage.class);
        String pass = "abcde|" + server.lastSmsCode(phone);
        StandIn.call(new SelfRegisterMessage(null, phone, pass, pass, null), RegisterResponse.class);
        logIn(server, phone);
        return phone;
    }

    /** Logs in with a fresh SMS code and the app's login listener, from this device. */
    static void logIn(StandInServer server, String phone) throws Exception {
        StandIn.call(new VeriCodeMessage(phone, null), VeriCodeResponseMessage.class);
        final Message2[] reply = new Message2[1];
        SelfLoginMessage login = new SelfLoginMessage(phone, "_abcde|" + server.lastSmsCode(phone),
                DeviceInfoUtil.buildDeviceInfo());
        login.setListener(new LoginResponseListener("Screens", new ResultCallback() {
            @Override
            public void onError(int errorInfo, String message) {
            }

            @Override
            public void onEvent2(Message2 msg) {
                reply[0] = msg;
            }
        }));
        login.submit();
        for (int i = 0; i < 100 && (reply[0] == null || !MyApplication.getInstance().isLoggedIn()); i++) {
            StandIn.pump(50);
        }
        assertTrue(MyApplication.getInstance().isLoggedIn());
    }

    /** Puts the saved start state back to a fresh install (the preferences outlive one test). */
    static void freshInstall() {
        PreferenceUtil.putBoolean(PreferenceUtil.isFirstOpenKey, true);
        PreferenceUtil.putBoolean(PreferenceUtil.isLoginStateValidKey, false);
        PreferenceUtil.putBoolean(PreferenceUtil.waitingForSetNewUserInfoKey, false);
        PreferenceUtil.removeKey("KEY_LOGIN_TYPE_IS_SNS");
    }

    /** The next started activity intent that names a component, or null. */
    static Intent next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    static String target(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Scrolls the ScrollView that holds v until v shows, as a user's fling would, and taps it once the scroll has come to rest. */
    static void tapScrolled(View v) throws InterruptedException {
        v.getParent().requestChildFocus(v, v);
        StandIn.settle(300);
        StandIn.tap(v);
    }

    /** The last dialog shown that holds this text, or null. */
    static Dialog dialogWith(String text) {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            found = StandIn.withText(d.getWindow().getDecorView(), text) != null ? d : found;
        }
        return found;
    }
}
