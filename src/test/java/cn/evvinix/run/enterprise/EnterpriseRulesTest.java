package cn.evvinix.run.enterprise;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.enterprise.ui.EnterpriseAuthActivity;
import cn.evvinix.run.app.enterprise.ui.FindPwdActivity;
import cn.evvinix.run.app.enterprise.ui.FindPwdCaptchaActivity;
import cn.evvinix.run.message.EnterpriseRepairPasswordRequest;
import cn.evvinix.run.message.EnterpriseRepairPasswordResponse;
import cn.evvinix.run.message.EnterpriseUserAuthInfo;
import cn.evvinix.run.message.EnterpriseUserAuthResponse;
import cn.evvinix.run.message.EnterpriseUserMultipleAuthRequest;
import server.StandInServer;

import static cn.evvinix.run.enterprise.Session.click;
import static cn.evvinix.run.enterprise.Session.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** What the enterprise jobs refuse: unknown numbers, wrong codes, and a member already on another account. */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseRulesTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Session.signIn();
    }

    @After
    public void tearDown() {
        Session.closeAll();
    }

    private static String error(android.app.Activity a) {
        return ((TextView) a.findViewById(R.id.tv_error)).getText().toString();
    }

    @Test
    public void unknownPhoneAndWrongCodesAreRefused() throws Exception {
        String phone = Session.number("137", 8);
        String idNo = Session.number("4401011970", 8);
        server.addEnterpriseMember("示例科技", "企业", "孙七", "女", "市场部", "经理", phone, null, idNo, null, "first1");
        EnterpriseAuthActivity auth = Session.open(EnterpriseAuthActivity.class, new Intent());
        click(auth, R.id.btn_auth_phone);
        type(auth, R.id.et_phone, Session.number("135", 8));
        click(auth, R.id.btn_request_smscode);
        assertEquals("该手机号未在企业登记", error(auth));
        type(auth, R.id.et_phone, phone);
        click(auth, R.id.btn_request_smscode);
        String code = server.lastSmsCode(phone);
        type(auth, R.id.et_smscode, code.equals("123456") ? "654321" : "123456");
        click(auth, R.id.btn_auth);
        assertEquals("验证码错误", error(auth));
        assertNull(MyApplication.getLoginInfo().getEnterpriseBean());

        // a member with a phone only is sent straight to the phone code
        FindPwdActivity find = Session.open(FindPwdActivity.class, new Intent());
        type(find, R.id.et_card_number, idNo);
        click(find, R.id.btn_next);
        FindPwdCaptchaActivity captcha = Session.next(find, FindPwdCaptchaActivity.class);
        code = server.lastSmsCode(phone);
        type(captcha, R.id.et_smscode, code.equals("123456") ? "654321" : "123456");
        click(captcha, R.id.btn_next);
        assertEquals("验证码错误", error(captcha));
        assertNull(shadowOf(captcha).getNextStartedActivity());
    }

    @Test
    public void memberOfAnotherAccountIsMovedOnlyAfterConfirming() throws Exception {
        String idNo = Session.number("5101011988", 8);
        server.addEnterpriseMember("示例科技", "企业", "周八", "男", "研发部", "架构师", null, null, idNo, null, "first1");
        EnterpriseUserAuthInfo first = new EnterpriseUserAuthInfo(5, "周八", idNo, null, "first1");
        assertEquals(7, StandIn.call(new EnterpriseUserMultipleAuthRequest(first, (short) 0), EnterpriseUserAuthResponse.class).getErrCode());
        assertEquals(0, StandIn.call(new EnterpriseRepairPasswordRequest(idNo, (short) 1, "second2"), EnterpriseRepairPasswordResponse.class).getErrCode());

        Session.signIn();
        EnterpriseAuthActivity auth = Session.open(EnterpriseAuthActivity.class, new Intent());
        click(auth, R.id.btn_auth_idno);
        type(auth, R.id.et_name, "周八");
        type(auth, R.id.et_card_number, idNo);
        type(auth, R.id.et_pwd, "second2");
        click(auth, R.id.btn_auth);
        assertNull(MyApplication.getLoginInfo().getEnterpriseBean());
        Dialog confirm = Session.latestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.pump(1500);
        assertEquals("周八", ((TextView) Session.latestDialog().findViewById(R.id.tv_name)).getText().toString());
    }
}
