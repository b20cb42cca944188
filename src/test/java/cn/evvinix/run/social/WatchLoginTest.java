package cn.evvinix.run.social;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.contact.ui.ScanCodeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The watch shows the login token it got from the server as a QR code; a signed-in user scanning it
 * confirms the watch's login, and the same code can't confirm it a second time.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchLoginTest {

    @Test
    public void scanningTheWatchCodeConfirmsItOnce() throws Exception {
        Users.create("ivan");
        Result code = new Result(StandIn.start().watchLoginCode(), null, null, BarcodeFormat.QR_CODE);

        assertEquals("登录成功", scan(code));
        assertEquals("二维码已失效", scan(code));
    }

    /** Scans the code on a fresh scanner; returns the toast it shows on closing with the server's answer. */
    private static String scan(Result code) throws InterruptedException {
        ShadowToast.reset();
        ScanCodeActivity scanner = Robolectric.buildActivity(ScanCodeActivity.class).create().get();
        scanner.handleDecode(code, null);
        for (int i = 0; i < 100 && !scanner.isFinishing(); i++) {
            StandIn.pump(50);
        }
        assertTrue(scanner.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }
}
