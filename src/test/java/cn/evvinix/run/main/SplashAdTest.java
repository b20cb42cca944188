package cn.evvinix.run.main;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.nio.file.Files;
import java.nio.file.Paths;

import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.main.CountDownView;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.main.ui.SplashActivity;
import cn.evvinix.run.utils.PreferenceUtil;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A splash ad booked on the server is fetched by the main screen, then shown on the next start until skipped. */
@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {

    @Test
    public void bookedAdShowsOnTheNextStartUntilItsRingIsTapped() throws Exception {
        StandInServer server = StandIn.start();
        long now = System.currentTimeMillis();
        server.bookSplashAd("spring_run.png", Files.readAllBytes(Paths.get("src/main/res/drawable/img_add_img.png")),
                "http://ads.example/spring", 0, 5, 1, now - 3600000L, now + 86400000L);
        Screens.signIn(server);
        Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.pump(3000);

        // the ring's animation frames follow the looper's clock
        ShadowChoreographer.setPaused(true);
        PreferenceUtil.putBoolean(PreferenceUtil.isFirstOpenKey, false);
        PreferenceUtil.putBoolean("KEY_LOGIN_TYPE_IS_SNS", false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        StandIn.settle(2000);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.fl_root).getVisibility());
        assertNotNull(((ImageView) splash.findViewById(R.id.iv_splash_ads)).getDrawable());
        CountDownView skip = (CountDownView) splash.findViewById(R.id.cdv_skip);
        assertTrue(skip.isRunning());
        assertNull(Screens.next(splash));

        skip.performClick();
        StandIn.settle(200);
        assertEquals(MainActivity.class.getName(), Screens.target(Screens.next(splash)));
    }
}
