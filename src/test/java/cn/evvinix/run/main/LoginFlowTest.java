package cn.evvinix.run.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.login.ui.MsgValidateCodeInputActivity;
import cn.evvinix.run.app.login.ui.PhoneNumInputActivity;
import cn.evvinix.run.app.login.ui.ReRegisterUserActivity;
import cn.evvinix.run.app.login.ui.RegisterAndLoginActivity;
import cn.evvinix.run.app.login.ui.SetUserInfoActivity;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.main.ui.SplashActivity;
import cn.evvinix.run.app.setting.ui.SetUserAddedInfoActivity;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A new user registers with a phone number and the SMS code the stand-in sent, as typed on screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        Screens.registerSocketService();
        Screens.freshInstall();
    }

    /** Launches the app on a first start (which connects the socket) and returns the login screen. */
    private Activity loginScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        StandIn.settle(3000);
        Intent next = Screens.next(splash);
        while (!RegisterAndLoginActivity.class.getName().equals(Screens.target(next))) {
            next = Screens.next(splash);
        }
        return open(next);
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        StandIn.settle(1000);
        return activity;
    }

    private static Intent typeAndClick(Activity activity, int input, String text, int button) throws Exception {
        ((EditText) activity.findViewById(input)).setText(text);
        StandIn.tap(activity.findViewById(button));
        StandIn.settle(1500);
        return Screens.next(activity);
    }

    @Test
    public void registerWithSmsCodeThenCompleteProfile() throws Exception {
        Activity login = loginScreen();
        login.findViewById(R.id.btn_register).performClick();
        Activity phoneScreen = open(Screens.next(login));
        Intent codeIntent = typeAndClick(phoneScreen, R.id.et_phone_num, "13800138001", R.id.btn_get_validate_code);
        assertEquals(MsgValidateCodeInputActivity.class.getName(), Screens.target(codeIntent));
        assertEquals(1, codeIntent.getIntExtra("int", 0));

        Activity codeScreen = open(codeIntent);
        String code = server.lastSmsCode("13800138001");
        assertTrue(code != null && !code.isEmpty());
        // a wrong code first: refused on the code screen, not taken for a registered number
        assertNull(typeAndClick(codeScreen, R.id.et_msg_validate_code, "000000".equals(code) ? "111111" : "000000", R.id.btn_validate_code));
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(codeScreen.isFinishing());
        Intent next = typeAndClick(codeScreen, R.id.et_msg_validate_code, code, R.id.btn_validate_code);
        assertEquals(SetUserInfoActivity.class.getName(), Screens.target(next));

        Activity info = open(next);
        // her picture: tapping the placeholder offers camera or gallery
        StandIn.tap(info.findViewById(R.id.iv_avatar));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // she picks male, then female: the buttons are one choice
        StandIn.tap(info.findViewById(R.id.rb_gender_male));
        StandIn.tap(info.findViewById(R.id.rb_gender_female));
        assertFalse(((RadioButton) info.findViewById(R.id.rb_gender_male)).isChecked());
        Intent added = typeAndClick(info, R.id.et_nick_name, "跑者一号", R.id.btn_begin_to_use);
        assertEquals(SetUserAddedInfoActivity.class.getName(), Screens.target(added));
        assertEquals("跑者一号", MyApplication.getUserProfile().nickname);
        assertEquals(0, MyApplication.getUserProfile().gender);

        // 完成 waits for height, weight and birth date, each set in its row's picker
        Activity profile = null;
        for (String size : StandIn.SIZES) {
            RuntimeEnvironment.setQualifiers(size);
            profile = open(added);
            for (int row : new int[]{R.id.fl_set_height, R.id.fl_set_weight, R.id.fl_set_birthdate}) {
                assertFalse(profile.findViewById(R.id.btn_complete_info).isEnabled());
                StandIn.tap(profile.findViewById(row));
                StandIn.settle(400);
                StandIn.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
            }
            assertEquals("160厘米", ((TextView) profile.findViewById(R.id.tv_height)).getText().toString());
            assertTrue(profile.findViewById(R.id.btn_complete_info).isEnabled());
        }
        StandIn.tap(profile.findViewById(R.id.btn_complete_info));
        StandIn.settle(1500);
        assertEquals(MainActivity.class.getName(), Screens.target(Screens.next(profile)));

        // registering the same number again: the screen says that this number is taken
        StandIn.tap(login.findViewById(R.id.btn_register));
        Activity codeAgain = open(typeAndClick(open(Screens.next(login)), R.id.et_phone_num, "13800138001", R.id.btn_get_validate_code));
        Intent taken = typeAndClick(codeAgain, R.id.et_msg_validate_code, server.lastSmsCode("13800138001"), R.id.btn_validate_code);
        assertEquals(ReRegisterUserActivity.class.getName(), Screens.target(taken));
        for (String size : StandIn.SIZES) {
            RuntimeEnvironment.setQualifiers(size);
            Activity reRegister = open(taken);
            assertEquals("该手机号13800138001已注册", ((TextView) reRegister.findViewById(R.id.tv_tips)).getText().toString());
            StandIn.shot(reRegister, "re_register_" + size);
        }
    }

    @Test
    public void loginWithAnUnknownPhoneOffersToRegister() throws Exception {
        Activity login = loginScreen();
        StandIn.tap(login.findViewById(R.id.btn_login));
        Activity phoneScreen = open(Screens.next(login));
        Activity codeScreen = open(typeAndClick(phoneScreen, R.id.et_phone_num, "13800138003", R.id.btn_get_validate_code));
        assertNull(typeAndClick(codeScreen, R.id.et_msg_validate_code, server.lastSmsCode("13800138003"), R.id.btn_validate_code));
        android.app.Dialog offer = Screens.dialogWith("用户不存在");
        StandIn.tap(StandIn.withText(offer.getWindow().getDecorView(), "注册"));
        StandIn.settle(1500);
        assertEquals(SetUserInfoActivity.class.getName(), Screens.target(Screens.next(codeScreen)));
    }

    @Test
    public void shortOrEmptyPhoneNumberIsRefused() throws Exception {
        Activity phoneScreen = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PhoneNumInputActivity.class));
        String refused = phoneScreen.getString(R.string.toast_invalide_phone_num);
        assertNull(typeAndClick(phoneScreen, R.id.et_phone_num, "", R.id.btn_get_validate_code));
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertNull(typeAndClick(phoneScreen, R.id.et_phone_num, "138001", R.id.btn_get_validate_code));
        assertNull(typeAndClick(phoneScreen, R.id.et_phone_num, "12345678901", R.id.btn_get_validate_code));
    }

    @Test
    public void wrongCodeForLoginIsRefusedAndResendWaitsForCountdown() throws Exception {
        loginScreen();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MsgValidateCodeInputActivity.class)
                .putExtra("str", "13800138002").putExtra("int", 0);
        Activity codeScreen = open(intent);
        View resend = codeScreen.findViewById(R.id.tv_resend);
        assertTrue(resend.getVisibility() != View.VISIBLE);
        String wrong = "000000".equals(server.lastSmsCode("13800138002")) ? "111111" : "000000";
        assertNull(typeAndClick(codeScreen, R.id.et_msg_validate_code, wrong, R.id.btn_validate_code));
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        StandIn.settle(61000);
        assertEquals(View.VISIBLE, resend.getVisibility());
        assertTrue(((TextView) codeScreen.findViewById(R.id.tv_countdown)).getVisibility() != View.VISIBLE);
    }
}
