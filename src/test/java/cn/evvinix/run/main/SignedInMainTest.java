package cn.evvinix.run.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.login.ui.MsgValidateCodeInputActivity;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.setting.ui.LogoutSuccessActivity;
import cn.evvinix.run.message.AuthVeriCodeMessage;
import cn.evvinix.run.message.AuthVeriCodeResponse;
import cn.evvinix.run.message.EnterpriseUserAuthInfo;
import cn.evvinix.run.message.EnterpriseUserAuthResponse;
import cn.evvinix.run.message.EnterpriseUserMultipleAuthRequest;
import cn.evvinix.run.message.GeneralLoginInfo;
import cn.evvinix.run.message.SelfLoginMessage;
import cn.evvinix.run.message.VeriCodeMessage;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The main screen of a signed-in user: kicked out by a login elsewhere, enterprise notices, leaving with back. */
@RunWith(RobolectricTestRunner.class)
public class SignedInMainTest {
    private StandInServer server;
    private String phone;
    private Socket otherDevice;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        phone = Screens.signIn(server);
    }

    @After
    public void tearDown() throws Exception {
        if (otherDevice != null) {
            otherDevice.close();
        }
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        StandIn.pump(1000);
        return activity;
    }

    private static void typeAndClick(Activity activity, int input, String text, int button) throws Exception {
        ((EditText) activity.findViewById(input)).setText(text);
        activity.findViewById(button).performClick();
        StandIn.pump(1500);
    }

    /** The same account logs in on another phone: a second connection with its own device id and code. */
    private void logInOnAnotherDevice() throws Exception {
        String before = server.lastSmsCode(phone);
        otherDevice = new Socket("127.0.0.1", server.getSocketPort());
        otherDevice.getOutputStream().write(new VeriCodeMessage(phone, null).serialize());
        for (int i = 0; i < 100 && before.equals(server.lastSmsCode(phone)); i++) {
            Thread.sleep(20);
        }
        GeneralLoginInfo device = new GeneralLoginInfo("3.0.6", "other-phone", "phone", (byte) 1, "", "");
        otherDevice.getOutputStream().write(new SelfLoginMessage(phone, "_other|" + server.lastSmsCode(phone), device).serialize());
    }

    @Test
    public void loginElsewhereKicksOutThenLogInAgainFromTheLogoutScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.pump(500);
        logInOnAnotherDevice();
        StandIn.pump(1500);
        Dialog kicked = Screens.dialogWith("此帐号已在另一台设备登录,请确认是否是本人操作");
        StandIn.withText(kicked.getWindow().getDecorView(), main.getString(R.string.i_see)).performClick();
        StandIn.pump(100);
        Intent out = Screens.next(main);
        assertEquals(LogoutSuccessActivity.class.getName(), Screens.target(out));
        assertTrue(!MyApplication.getInstance().isLoggedIn());

        Activity logout = open(out);
        logout.findViewById(R.id.btn_login).performClick();
        Activity phoneScreen = open(Screens.next(logout));
        typeAndClick(phoneScreen, R.id.et_phone_num, phone, R.id.btn_get_validate_code);
        Intent codeIntent = Screens.next(phoneScreen);
        assertEquals(MsgValidateCodeInputActivity.class.getName(), Screens.target(codeIntent));
        Activity codeScreen = open(codeIntent);
        typeAndClick(codeScreen, R.id.et_msg_validate_code, server.lastSmsCode(phone), R.id.btn_validate_code);
        assertEquals(MainActivity.class.getName(), Screens.target(Screens.next(codeScreen)));
        assertTrue(MyApplication.getInstance().isLoggedIn());
    }

    @Test
    public void enterpriseNoticeShowsUntilConfirmed() throws Exception {
        server.addEnterpriseMember("示例科技", "企业", "张三", "男", "研发部", "工程师", phone, null, null, null, "first1");
        StandIn.call(new AuthVeriCodeMessage(phone, 1, 1, null), AuthVeriCodeResponse.class);
        EnterpriseUserAuthInfo byPhone = new EnterpriseUserAuthInfo(2, null, phone, server.lastSmsCode(phone), null);
        StandIn.call(new EnterpriseUserMultipleAuthRequest(byPhone, (short) 0), EnterpriseUserAuthResponse.class);
        server.sendEnterpriseNotice("示例科技", "周末团建", "周六上午九点公司门口集合");
        Screens.logIn(server, phone);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.pump(1000);
        Dialog notice = Screens.dialogWith("周六上午九点公司门口集合");
        StandIn.withText(notice.getWindow().getDecorView(), main.getString(R.string.i_see)).performClick();
        StandIn.pump(500);

        Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.pump(1000);
        assertSame(notice, Screens.dialogWith("周六上午九点公司门口集合"));
    }

    @Test
    public void backTwiceLeavesTheApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.pump(500);
        main.onBackPressed();
        assertEquals("再按一次关闭应用", ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
