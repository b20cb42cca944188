package cn.evvinix.run.enterprise;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.enterprise.ui.ChangePwdActivity;
import cn.evvinix.run.app.enterprise.ui.ChooseFindPwdWayActivity;
import cn.evvinix.run.app.enterprise.ui.EnterpriseAuthActivity;
import cn.evvinix.run.app.enterprise.ui.FindPwdActivity;
import cn.evvinix.run.app.enterprise.ui.FindPwdCaptchaActivity;
import cn.evvinix.run.app.enterprise.ui.OauthActivity;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.message.EnterpriseUserAuthInfo;
import cn.evvinix.run.message.EnterpriseUserAuthResponse;
import cn.evvinix.run.message.EnterpriseUserMultipleAuthRequest;
import cn.evvinix.run.reactnative.HealthActivity;
import server.StandInServer;

import static cn.evvinix.run.StandIn.pump;
import static cn.evvinix.run.enterprise.Session.click;
import static cn.evvinix.run.enterprise.Session.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Enterprise authentication and password recovery through the app's screens, against the stand-in's directory. */
@RunWith(RobolectricTestRunner.class)
public class EnterpriseAuthTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Session.signIn();
    }

    @After
    public void tearDown() {
        Session.closeAll();
    }

    private static String userDialogText(int id) {
        return ((TextView) Session.latestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void phoneAndCodeThenGuideToHealthScreen() throws Exception {
        MainActivity main = Session.open(MainActivity.class, new Intent());
        EnterpriseAuthActivity auth = null;
        for (String size : StandIn.SIZES) {
            RuntimeEnvironment.setQualifiers(size);
            String phone = Session.number("139", 8);
            server.addEnterpriseMember("示例科技", "企业", "张三", "男", "研发部", "工程师", phone, null, null, null, "first1");
            auth = Session.open(EnterpriseAuthActivity.class, new Intent());
            click(auth, R.id.btn_auth_phone);
            type(auth, R.id.et_phone, phone);
            click(auth, R.id.btn_request_smscode);
            type(auth, R.id.et_smscode, server.lastSmsCode(phone));
            click(auth, R.id.btn_auth);
            pump(1000);

            assertEquals("张三", userDialogText(R.id.tv_name));
            assertEquals("进入企业版", userDialogText(R.id.btn_enterprise));
            // the member's name, department, title, the button and the welcome each read whole on one line
            View root = Session.latestDialog().getWindow().getDecorView();
            for (String text : new String[]{"张三", "研发部", "工程师", "进入企业版", "欢迎加入示例科技"}) {
                TextView line = (TextView) StandIn.withText(root, text);
                assertTrue(text + " at " + size, StandIn.shownWhole(line) && line.getLineCount() == 1 && StandIn.reads(line));
            }
        }
        assertEquals("欢迎加入示例科技", MyApplication.getLoginInfo().getEnterpriseBean().welcomeContent);
        StandIn.tap(Session.latestDialog().findViewById(R.id.btn_enterprise));
        pump(1000);
        assertTrue(auth.isFinishing());

        Dialog guide = Session.latestDialog();
        Session.first(guide.getWindow().getDecorView(), Button.class).performClick();
        Session.next(main, HealthActivity.class);
    }

    @Test
    public void idCardFirstPasswordIsChangedThenOnlyTheNewOneWorks() throws Exception {
        String idNo = Session.number("1101011990", 8);
        server.addEnterpriseMember("示例大学", "校园", "李四", "女", "体育部", "教师", null, null, idNo, null, "first1");
        EnterpriseAuthActivity auth = Session.open(EnterpriseAuthActivity.class, new Intent());
        click(auth, R.id.btn_auth_idno);
        type(auth, R.id.et_name, "李四");
        type(auth, R.id.et_card_number, idNo);
        type(auth, R.id.et_pwd, "first1");
        click(auth, R.id.btn_auth);

        ChangePwdActivity change = Session.next(auth, ChangePwdActivity.class);
        type(change, R.id.et_pwd, "second2");
        type(change, R.id.et_confirm_pwd, "second2");
        click(change, R.id.btn_ok);
        assertTrue(change.isFinishing());
        assertEquals("李四", userDialogText(R.id.tv_name));
        assertEquals("进入校园版", userDialogText(R.id.btn_enterprise));

        Dialog first = Session.latestDialog();
        click(auth, R.id.btn_auth);
        assertEquals("密码错误", ((TextView) auth.findViewById(R.id.tv_error)).getText().toString());
        type(auth, R.id.et_pwd, "second2");
        click(auth, R.id.btn_auth);
        pump(500);
        assertTrue(Session.latestDialog() != first);
        assertEquals("李四", userDialogText(R.id.tv_name));
    }

    @Test
    public void campusMailThroughTheSignInPage() throws Exception {
        String email = Session.number("s", 6) + "@campus.example";
        server.addEnterpriseMember("示例大学", "校园", "王五", "男", "计算机系", "学生", null, email, null, null, "campus1");
        EnterpriseAuthActivity auth = Session.open(EnterpriseAuthActivity.class, new Intent());
        click(auth, R.id.btn_auth_email);
        type(auth, R.id.et_email, email);
        click(auth, R.id.btn_auth);

        OauthActivity oauth = Session.next(auth, OauthActivity.class);
        WebView web = (WebView) oauth.findViewById(R.id.webview);
        // the user signs in on the page the WebView shows; it sends the browser on to the callback
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        page.getOutputStream().write("password=campus1".getBytes("UTF-8"));
        String callback = page.getHeaderField("Location");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        pump(2000);

        assertTrue(oauth.isFinishing());
        assertEquals("王五", userDialogText(R.id.tv_name));
    }

    @Test
    public void findPasswordByMailCodeThenSignInWithTheNewOne() throws Exception {
        String idNo = Session.number("3101011985", 8);
        String email = Session.number("w", 6) + "@corp.example";
        server.addEnterpriseMember("示例科技", "企业", "赵六", "男", "财务部", "会计", Session.number("138", 8), email, idNo, null, "first1");
        FindPwdActivity find = Session.open(FindPwdActivity.class, new Intent());
        type(find, R.id.et_card_number, idNo);
        click(find, R.id.btn_next);
        ChooseFindPwdWayActivity way = Session.next(find, ChooseFindPwdWayActivity.class);
        // each way is an icon where the screen draws it: the phone one and the mail one open the captcha screen
        StandIn.tap(way.findViewById(R.id.iv_phone));
        assertEquals(FindPwdCaptchaActivity.class.getName(), shadowOf(way).getNextStartedActivity().getComponent().getClassName());
        StandIn.tap(way.findViewById(R.id.iv_email));
        pump(1000);
        FindPwdCaptchaActivity captcha = Session.next(way, FindPwdCaptchaActivity.class);
        type(captcha, R.id.et_smscode, server.lastSmsCode(email));
        click(captcha, R.id.btn_next);

        ChangePwdActivity reset = Session.next(captcha, ChangePwdActivity.class);
        type(reset, R.id.et_pwd, "reset33");
        type(reset, R.id.et_confirm_pwd, "reset33");
        click(reset, R.id.btn_ok);
        assertEquals("重置成功", ((TextView) Session.latestDialog().findViewById(R.id.tv_msg)).getText().toString());
        EnterpriseUserAuthResponse signIn = StandIn.call(new EnterpriseUserMultipleAuthRequest(
                new EnterpriseUserAuthInfo(5, "赵六", idNo, null, "reset33"), (short) 0), EnterpriseUserAuthResponse.class);
        assertEquals(0, signIn.getErrCode());
    }
}
