package cn.evvinix.run.enterprise;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.message.LoginResponseMessage;
import cn.evvinix.run.message.SelfLoginMessage;
import cn.evvinix.run.message.SelfRegisterMessage;
import cn.evvinix.run.message.RegisterResponse;
import cn.evvinix.run.message.VeriCodeMessage;
import cn.evvinix.run.message.VeriCodeResponseMessage;
import server.StandInServer;

import static cn.evvinix.run.StandIn.call;
import static cn.evvinix.run.StandIn.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: a new app user signed in over the app's socket, and typing and clicking on screens. */
final class Session {
    static final Random RANDOM = new Random();
    private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    private Session() {
    }

    static String number(String prefix, int digits) {
        StringBuilder sb = new StringBuilder(prefix);
        while (sb.length() < prefix.length() + digits) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /** Registers a new account with its SMS code and makes it the app's signed-in user. */
    static StandInServer signIn() throws Exception {
        StandInServer server = StandIn.start();
        StandIn.host();
        StandIn.connect();
        String phone = number("136", 8);
        call(new VeriCodeMessage(phone, null), VeriCodeResponseMessage.class);
        String pass = "abcde|" + server.lastSmsCode(phone);
        call(new SelfRegisterMessage(null, phone, pass, pass, null), RegisterResponse.class);
        LoginResponseMessage login = call(new SelfLoginMessage(phone, "_" + pass, null), LoginResponseMessage.class);
        assertEquals(0, login.getErrCode());
        MyApplication.setLoginInfo(login);
        MyApplication.setUserProfile(login.getUserInfo());
        MyApplication.getInstance().setLoggedIn(true);
        return server;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        pump(300);
        return controller.get();
    }

    /** Ends the screens a test opened, so their event bus subscribers don't outlive it. */
    static void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        opened.clear();
    }

    /** Opens the activity the given one started last (of that class). */
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(type.getName()))) {
            next = shadowOf(from).getNextStartedActivity();
        }
        assertTrue("no " + type.getSimpleName() + " started", next != null);
        return open(type, next);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        pump(1000);
    }

    /** The first view of this type in the tree under root, or null. */
    static <V extends View> V first(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            V found = first(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
