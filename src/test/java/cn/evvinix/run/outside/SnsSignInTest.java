package cn.evvinix.run.outside;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.login.ui.RegisterAndLoginActivity;
import cn.evvinix.run.app.login.ui.SetUserInfoActivity;
import cn.evvinix.run.app.setting.ui.AccountManagementActivity;
import cn.evvinix.run.net.MessageSender;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.thirdsocial.AuthResult;
import cn.evvinix.run.thirdsocial.ThirdAuthorizeActivity;
import cn.evvinix.run.wxapi.WXEntryActivity;
import standin.SdkStandIn;
import de.greenrobot.event.EventBus;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in with QQ or WeChat logs in on the server with that identity (WeChat's code is exchanged
 * for a token and profile over https first); the Weibo authorization for account binding ends with
 * the profile of one identity per install.
 */
@RunWith(RobolectricTestRunner.class)
public class SnsSignInTest {
    private final List<AuthResult> results = new ArrayList<>();

    public void onEvent(AuthResult result) {
        results.add(result);
    }

    @Before
    public void setUp() {
        // a device always has an ANDROID_ID; the app prefixes SNS tokens with it
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5");
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private ActivityController<RegisterAndLoginActivity> loginScreen() throws Exception {
        StandInServer server = StandIn.start();
        MessageSender.init2();
        SocketConnector.getInstance().connect2("127.0.0.1", server.getSocketPort());
        return Robolectric.buildActivity(RegisterAndLoginActivity.class).setup();
    }

    private static Intent nextScreen(RegisterAndLoginActivity activity) throws Exception {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            StandIn.settle(50);
            SocketConnector.getInstance().handleMessages();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void qqLoginReachesTheServer() throws Exception {
        RegisterAndLoginActivity activity = loginScreen().get();
        StandIn.tap(activity.findViewById(R.id.iv_qq));
        Intent next = nextScreen(activity);

        // a new account made from the QQ profile goes on to fill in the user info
        assertEquals(SetUserInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, MyApplication.getThirdSocial().getPlatform());
        assertEquals(MyApplication.getThirdSocial().getNickname(), MyApplication.getUserProfile().nickname);
    }

    @Test
    public void weixinLoginExchangesTheCodeAndReachesTheServer() throws Exception {
        RegisterAndLoginActivity activity = loginScreen().get();
        StandIn.tap(activity.findViewById(R.id.iv_weixin));
        // WeChat answers the app's WXEntryActivity with a code; Android would start it
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        Intent next = nextScreen(activity);

        assertEquals(SetUserInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, MyApplication.getThirdSocial().getPlatform());
        assertEquals(MyApplication.getThirdSocial().getNickname(), MyApplication.getUserProfile().nickname);

        // a code works once: the same answer again ends in a failed authorization
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        for (int i = 0; i < 40 && !"授权失败".equals(ShadowToast.getTextOfLatestToast()); i++) StandIn.settle(50);
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weixinBindsToTheSignedInAccount() throws Exception {
        // signed in with QQ (the socket service marks the session logged in)
        ActivityController<RegisterAndLoginActivity> login = loginScreen();
        StandIn.host();
        login.get().findViewById(R.id.iv_qq).performClick();
        nextScreen(login.get());
        login.destroy();
        for (int i = 0; i < 40 && !MyApplication.getInstance().isLoggedIn(); i++) StandIn.pump(50);

        AccountManagementActivity accounts = Robolectric.buildActivity(AccountManagementActivity.class).setup().get();
        TextView weixin = accounts.findViewById(R.id.tv_weixin);
        // the bindings load first: the QQ identity; then WeChat's answer binds the WeChat one
        for (int i = 0; i < 100 && accounts.findViewById(R.id.tv_qq).getVisibility() != View.VISIBLE; i++) StandIn.pump(50);
        accounts.findViewById(R.id.btn_3rd_weixin).performClick();
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        for (int i = 0; i < 100 && weixin.getVisibility() != View.VISIBLE; i++) StandIn.pump(50);

        String uid = SdkStandIn.identity(accounts, "weixin_uid");
        assertEquals("wx_" + uid.substring(uid.length() - 4), weixin.getText().toString());
    }

    @Test
    public void weiboBindingAuthorizesOneIdentityPerInstall() throws Exception {
        EventBus.getDefault().register(this);
        for (int i = 0; i < 2; i++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThirdAuthorizeActivity.class).putExtra("platform", 3);
            Robolectric.buildActivity(ThirdAuthorizeActivity.class, intent).setup();
            for (int t = 0; t < 20 && results.size() <= i; t++) StandIn.settle(50);
        }
        assertEquals(2, results.size());
        assertEquals(0, results.get(0).type);
        assertEquals(3, results.get(0).userInfo.getPlatform());
        assertFalse(results.get(0).userInfo.getOpenId().isEmpty());
        assertEquals(results.get(0).userInfo.getOpenId(), results.get(1).userInfo.getOpenId());
    }
}
