package cn.evvinix.run.main;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.base.AppConfig;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.app.guide.ui.GuideActivity;
import cn.evvinix.run.app.login.ui.RegisterAndLoginActivity;
import cn.evvinix.run.app.login.ui.SetUserInfoActivity;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.main.ui.SplashActivity;
import cn.evvinix.run.app.trainingsummary.ui.TrainingScheduleActivity;
import cn.evvinix.run.net.ConnectionConfig;
import cn.evvinix.run.net.SocketConnector;
import cn.evvinix.run.utils.FeatureFlags;
import cn.evvinix.run.utils.PreferenceUtil;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The launcher fetches version.jsp from the stand-in, takes its server (or lets the user choose when
 * a test server is listed) and routes by the saved state.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashRouteTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        Screens.registerSocketService();
        Screens.freshInstall();
    }

    private SplashActivity launch() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        StandIn.settle(3000);
        return splash;
    }

    @Test
    public void firstLaunchShowsGuideOverLogin() throws Exception {
        SplashActivity splash = launch();
        assertEquals("127.0.0.1", ConnectionConfig.getSocketIp());
        java.util.Set<String> started = new java.util.HashSet<>();
        started.add(Screens.target(Screens.next(splash)));
        started.add(Screens.target(Screens.next(splash)));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(RegisterAndLoginActivity.class.getName(),
                GuideActivity.class.getName())), started);
        assertTrue(splash.isFinishing());
        assertTrue(!PreferenceUtil.getBoolean(PreferenceUtil.isFirstOpenKey, true));
    }

    @Test
    public void listedTestServerIsOfferedAndTaken() throws Exception {
        StandInServer server = StandIn.start();
        server.listTestServer("localhost");
        try {
            SplashActivity splash = launch();
            AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView items = chooser.getListView();
            assertEquals("正式服：127.0.0.1", items.getAdapter().getItem(0));
            assertEquals("测试服：localhost", items.getAdapter().getItem(1));
            items.performItemClick(null, 1, 1);
            StandIn.settle(2000);
            assertEquals("localhost", ConnectionConfig.getSocketIp());
            assertTrue(PreferenceUtil.getBoolean(PreferenceUtil.isTestKey, false));
            assertTrue(SocketConnector.getInstance().isConnected());
            assertTrue(splash.isFinishing());
        } finally {
            server.listTestServer(null);
            FeatureFlags.enabled = false;
            PreferenceUtil.putBoolean(PreferenceUtil.isTestKey, false);
        }
    }

    @Test
    public void savedLoginGoesToMainScreen() throws Exception {
        PreferenceUtil.putBoolean(PreferenceUtil.isFirstOpenKey, false);
        PreferenceUtil.putBoolean("KEY_LOGIN_TYPE_IS_SNS", false);
        PreferenceUtil.putBoolean(PreferenceUtil.isLoginStateValidKey, true);
        SplashActivity splash = launch();
        assertEquals(MainActivity.class.getName(), Screens.target(Screens.next(splash)));
        assertNull(Screens.next(splash));
    }

    @Test
    public void memberLinkAddsTheUserIdOnlyToTheAppsOwnPages() throws Exception {
        PreferenceUtil.putBoolean(PreferenceUtil.isFirstOpenKey, false);
        PreferenceUtil.putBoolean("KEY_LOGIN_TYPE_IS_SNS", false);
        PreferenceUtil.putBoolean(PreferenceUtil.isLoginStateValidKey, true);
        PreferenceUtil.putString("KEY_ENCRYPED_ID", "enc-7");
        String[] sent = new String[2];
        String[] urls = {"http://elsewhere.example/page?x=1", AppConfig.downloadUrl + "/h5/member.html?x=1"};
        try {
            for (int i = 0; i < 2; i++) {
                // an outside link to the splash: evvinix://open?from=member&url=...
                Uri link = new Uri.Builder().scheme("evvinix").authority("open")
                        .appendQueryParameter("from", "member").appendQueryParameter("url", urls[i]).build();
                SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
                StandIn.settle(3000);
                Intent next = Screens.next(splash);
                assertEquals(WebViewActivity.class.getName(), Screens.target(next));
                sent[i] = next.getStringExtra("url");
            }
        } finally {
            PreferenceUtil.removeKey("KEY_ENCRYPED_ID");
        }
        assertEquals(urls[0], sent[0]);
        assertEquals(urls[1] + "&userID=enc-7", sent[1]);
    }

    @Test
    public void trainingPushOpensTheScheduleOfTheSavedPlan() throws Exception {
        PreferenceUtil.putBoolean(PreferenceUtil.isFirstOpenKey, false);
        PreferenceUtil.putBoolean("KEY_LOGIN_TYPE_IS_SNS", false);
        PreferenceUtil.putBoolean(PreferenceUtil.isLoginStateValidKey, true);
        PreferenceUtil.putString(PreferenceUtil.currentTrainingProgramIdKey, "plan-1");
        try {
            // the notification PushReceiver builds for a training push while the app is not running
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                    new Intent().putExtra("INTENT_PUSH_TYPE", 8)).setup().get();
            StandIn.settle(3000);
            Intent next = Screens.next(splash);
            assertEquals(TrainingScheduleActivity.class.getName(), Screens.target(next));
            assertEquals("plan-1", next.getStringExtra("intent_training_program_id"));
        } finally {
            PreferenceUtil.removeKey(PreferenceUtil.currentTrainingProgramIdKey);
        }
    }

    @Test
    public void unfinishedProfileGoesBackToProfileAndNoLoginToLoginScreen() throws Exception {
        PreferenceUtil.putBoolean(PreferenceUtil.isFirstOpenKey, false);
        PreferenceUtil.putBoolean(PreferenceUtil.waitingForSetNewUserInfoKey, true);
        assertEquals(SetUserInfoActivity.class.getName(), Screens.target(Screens.next(launch())));
        PreferenceUtil.putBoolean(PreferenceUtil.waitingForSetNewUserInfoKey, false);
        assertEquals(RegisterAndLoginActivity.class.getName(), Screens.target(Screens.next(launch())));
    }
}
