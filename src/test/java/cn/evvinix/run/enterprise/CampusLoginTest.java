package cn.evvinix.run.enterprise;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.enterprise.ui.OauthActivity;
import cn.evvinix.run.app.login.ui.RegisterAndLoginActivity;
import cn.evvinix.run.app.login.ui.SetUserInfoActivity;
import cn.evvinix.run.net.MessageSender;
import cn.evvinix.run.net.SocketConnector;
import server.StandInServer;

import static cn.evvinix.run.StandIn.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen's campus button, shown where the campus is, signs a member in through the campus page. */
@RunWith(RobolectricTestRunner.class)
public class CampusLoginTest {

    @After
    public void tearDown() {
        Session.closeAll();
    }

    /** Whether the image, as the screen draws it, carries strokes that stand at 4.5:1 against its face (its top edge's middle). */
    private static boolean drawsWord(Activity a, View v) {
        Bitmap drawn = StandIn.drawn(a);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        int face = drawn.getPixel(at[0] + v.getWidth() / 2, at[1] + 1), strokes = 0;
        for (int x = at[0]; x < at[0] + v.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + v.getHeight(); y++) {
                strokes += ColorUtils.calculateContrast(drawn.getPixel(x, y), face) >= 4.5 ? 1 : 0;
            }
        }
        return strokes > v.getWidth() * v.getHeight() / 50;
    }

    @Test
    public void campusMemberLogsInFromTheLoginScreenOnTheCampus() throws Exception {
        StandInServer server = StandIn.start();
        StandIn.host();
        MessageSender.init2();
        SocketConnector.getInstance().connect2("127.0.0.1", server.getSocketPort());
        String email = Session.number("c", 6) + "@campus.example";
        server.addEnterpriseMember("示例大学", "校园", "孙七", "女", "化学系", "学生", null, email, null, null, "campus7");
        server.setEnterpriseEntrance("示例大学", "qinghua", 40.0000, 116.3260, 1500, null);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RegisterAndLoginActivity login = Session.open(RegisterAndLoginActivity.class, new Intent());
        View campus = login.findViewById(R.id.btn_qinghua);
        assertTrue(campus.getVisibility() != View.VISIBLE);
        // a fix about 800 m from the campus centre
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.0072);
        fix.setLongitude(116.3260);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        for (int i = 0; i < 40 && campus.getVisibility() != View.VISIBLE; i++) {
            pump(50);
        }
        assertEquals(View.VISIBLE, campus.getVisibility());
        pump(100);
        StandIn.shot(login, "campus_login_w320dp-h470dp");
        assertTrue(drawsWord(login, campus));
        // the next start, on a larger phone, shows the kept entrance at once
        Session.closeAll();
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        login = Session.open(RegisterAndLoginActivity.class, new Intent());
        campus = login.findViewById(R.id.btn_qinghua);
        StandIn.shot(login, "campus_login_w360dp-h640dp");
        assertTrue(drawsWord(login, campus));

        StandIn.tap(campus);
        pump(1000);
        OauthActivity oauth = Session.next(login, OauthActivity.class);
        WebView web = (WebView) oauth.findViewById(R.id.webview);
        // the member signs in on the campus page, which sends the browser on to the success page
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        page.getOutputStream().write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=campus7").getBytes("UTF-8"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
        pump(2000);

        assertTrue(oauth.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SetUserInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(email, MyApplication.getThirdSocial().getOpenId());
        assertEquals(4, MyApplication.getUserProfile().platform);
        // the campus identity is the member's: the account logs in as authenticated in its enterprise
        assertEquals("欢迎加入示例大学", MyApplication.getLoginInfo().getEnterpriseBean().welcomeContent);
    }
}
