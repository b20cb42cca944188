package cn.evvinix.run.outside;

import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.login.ui.RegisterAndLoginActivity;
import cn.evvinix.run.app.login.ui.SetUserInfoActivity;
import cn.evvinix.run.net.MessageSender;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.thirdsocial.AuthResult;
import cn.evvinix.run.thirdsocial.ThirdAuthorizeActivity;
import de.greenrobot.event.EventBus;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in with QQ logs in on the server with that identity; the Weibo authorization for account
 * binding ends with the profile of one identity per install.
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

    @Test
    public void qqLoginReachesTheServer() throws Exception {
        StandInServer server = StandIn.start();
        MessageSender.init2();
        SocketConnector.getInstance().connect2("127.0.0.1", server.getSocketPort());
        RegisterAndLoginActivity activity = Robolectric.buildActivity(RegisterAndLoginActivity.class).setup().get();
        activity.findViewById(R.id.iv_qq).performClick();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            StandIn.settle(50);
            SocketConnector.getInstance().handleMessages();
            next = shadowOf(activity).getNextStartedActivity();
        }

        // a new account made from the QQ profile goes on to fill in the user info
        assertEquals(SetUserInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, MyApplication.getThirdSocial().getPlatform());
        assertEquals(MyApplication.getThirdSocial().getNickname(), MyApplication.getUserProfile().nickname);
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
