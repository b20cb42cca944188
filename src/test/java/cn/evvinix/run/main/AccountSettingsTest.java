package cn.evvinix.run.main;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.contact.ui.BindIdentityPhoneNumActivity;
import cn.evvinix.run.app.contact.ui.BindIdentityVerifyActivity;
import cn.evvinix.run.app.setting.ui.BindPhoneNumberActivity;
import cn.evvinix.run.app.setting.ui.ChangeNickNameActivity;
import cn.evvinix.run.app.setting.ui.ChangeSexActivity;
import cn.evvinix.run.app.setting.ui.ProfileSettingActivity;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Settings that change the account on the server: the nickname, sex and the bound phone number. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        Screens.signIn(server);
    }

    @Test
    public void nicknameIsSavedOnTheServer() throws Exception {
        Activity screen = Robolectric.buildActivity(ChangeNickNameActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.et_name)).setText("晨跑的人");
        ((View) StandIn.withText(screen.getWindow().getDecorView(), screen.getString(R.string.operation_complete)).getParent()).performClick();
        StandIn.pump(1500);
        assertTrue(screen.isFinishing());
        assertEquals("晨跑的人", MyApplication.getUserProfile().nickname);
    }

    @Test
    public void phoneBindsOnlyWithTheCodeSentToIt() throws Exception {
        Activity screen = Robolectric.buildActivity(BindPhoneNumberActivity.class).setup().get();
        String phone = Screens.newPhone();
        ((EditText) screen.findViewById(R.id.et_phone_num)).setText(phone);
        screen.findViewById(R.id.btn_request_smscode).performClick();
        StandIn.pump(1500);
        String code = server.lastSmsCode(phone);

        // 完成 is an action on the title bar, tapped where it shows
        ((EditText) screen.findViewById(R.id.et_six_smscode)).setText(code.equals("000000") ? "111111" : "000000");
        StandIn.tap(screen.findViewById(R.id.complete));
        StandIn.pump(1500);
        assertTrue(!screen.isFinishing());
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.et_six_smscode)).setText(code);
        StandIn.tap(screen.findViewById(R.id.complete));
        StandIn.pump(1500);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(phone, MyApplication.getLoginInfo().getMobileBinded());
    }

    @Test
    public void sexChangesFromTheProfileRow() throws Exception {
        for (String size : StandIn.SIZES) {
            RuntimeEnvironment.setQualifiers(size);
            Activity profile = Robolectric.buildActivity(ProfileSettingActivity.class).setup().get();
            StandIn.tap(profile.findViewById(R.id.rl_gender));
            Activity sex = Robolectric.buildActivity(ChangeSexActivity.class, Screens.next(profile)).setup().get();
            int was = MyApplication.getUserProfile().gender;
            StandIn.tap(sex.findViewById(was == 1 ? R.id.iv_sex_woman : R.id.iv_sex_man));
            StandIn.pump(1500);
            assertTrue(sex.isFinishing());
            assertEquals(was == 1 ? 0 : 1, MyApplication.getUserProfile().gender);
        }
    }

    @Test
    public void wrongCodeWhenBindingForContactsSaysSo() throws Exception {
        Activity phoneScreen = Robolectric.buildActivity(BindIdentityPhoneNumActivity.class).setup().get();
        String phone = Screens.newPhone();
        ((EditText) phoneScreen.findViewById(R.id.et_phone_num)).setText(phone);
        StandIn.tap(phoneScreen.findViewById(R.id.btn_get_validate_code));
        Activity codeScreen = Robolectric.buildActivity(BindIdentityVerifyActivity.class, Screens.next(phoneScreen)).setup().get();
        StandIn.pump(1500);
        ((EditText) codeScreen.findViewById(R.id.et_msg_validate_code)).setText(server.lastSmsCode(phone).equals("000000") ? "111111" : "000000");
        StandIn.tap(codeScreen.findViewById(R.id.btn_validate_code));
        StandIn.pump(1500);
        assertEquals("验证码失效", ShadowToast.getTextOfLatestToast());
    }
}
