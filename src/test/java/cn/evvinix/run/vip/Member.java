package cn.evvinix.run.vip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.message.LoginResponseMessage;
import cn.evvinix.run.message.RegisterResponse;
import cn.evvinix.run.message.SelfLoginMessage;
import cn.evvinix.run.message.SelfRegisterMessage;
import cn.evvinix.run.message.VeriCodeMessage;
import cn.evvinix.run.message.VeriCodeResponseMessage;
import cn.evvinix.run.net.SocketConnector;
import server.StandInServer;

import static cn.evvinix.run.StandIn.call;
import static cn.evvinix.run.StandIn.pump;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: a user signed in on the server stand-in, and the VIP screens driven as a user would. */
final class Member {
    private Member() {
    }

    /** Registers a new account with an SMS code and signs it in; returns its encrypted id. */
    static String signIn() throws Exception {
        StandInServer server = StandIn.start();
        StandIn.connect();
        assertTrue(SocketConnector.getInstance().isConnected());
        String phone = "137" + String.format("%08d", new Random().nextInt(100000000));
        call(new VeriCodeMessage(phone, null), VeriCodeResponseMessage.class);
        String pass = "vipde|" + server.lastSmsCode(phone);
        call(new SelfRegisterMessage(null, phone, pass, pass, null), RegisterResponse.class);
        LoginResponseMessage login = call(new SelfLoginMessage(phone, "_" + pass, null), LoginResponseMessage.class);
        MyApplication.setLoginInfo(login);
        return login.getUserInfo().encryptedUserid;
    }

    /** An ID card number (region, birth date, sequence, check character) of someone born that day. */
    static String idCard(Calendar birth) {
        return "110101" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(birth.getTime()) + "123X";
    }

    static Calendar yearsAgo(int years, int plusDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.add(Calendar.DAY_OF_MONTH, plusDays);
        return c;
    }

    /**
     * A birthday between 39 years 50 days and 40 years ago on the 29th of October, November or
     * December: a number whose month or day were misread (one digit) would read older than 40.
     */
    static Calendar lateInYearUnder40() {
        Calendar oldest = yearsAgo(40, 2);
        Calendar youngest = yearsAgo(39, -50);
        for (int month = Calendar.OCTOBER; month <= Calendar.DECEMBER; month++) {
            Calendar c = yearsAgo(40, 0);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, 29);
            if (c.before(oldest)) {
                c.add(Calendar.YEAR, 1);
            }
            if (c.before(youngest)) {
                return c;
            }
        }
        throw new AssertionError("no such birthday");
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        pump(200);
        return activity;
    }

    /** Waits up to five seconds for the next screen the app starts. */
    static Intent next(Activity from) throws Exception {
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(from).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                return next;
            }
            pump(50);
        }
        return null;
    }

    /** Fills the application form as a user would: types, picks gender and copies, ticks the terms. */
    static void fillForm(Activity form, String idCard, int extraCopies) throws Exception {
        type(form, R.id.et_name, "张三");
        type(form, R.id.et_idcard, idCard);
        pick(form, R.id.tv_gender, "男");
        type(form, R.id.et_occupation, "教师");
        pick(form, R.id.tv_insure_count, String.valueOf(extraCopies));
        type(form, R.id.et_email, "zhangsan@mail.example");
        type(form, R.id.et_address, "北京市东城区一号");
        type(form, R.id.et_phone, "13912345678");
        tapScrolled(form.findViewById(R.id.iv_agree_check));
    }

    /** Scrolls the form to v, as a user's fling would, and taps it once the scroll has come to rest. */
    static void tapScrolled(View v) throws InterruptedException {
        v.getParent().requestChildFocus(v, v);
        StandIn.settle(300);
        StandIn.tap(v);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Opens the choice sheet behind the view and taps the row with this text. */
    static void pick(Activity a, int id, String choice) throws InterruptedException {
        tapScrolled(a.findViewById(id));
        Dialog sheet = ShadowDialog.getLatestDialog();
        View row = StandIn.withText(sheet.getWindow().getDecorView(), choice);
        row.performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
