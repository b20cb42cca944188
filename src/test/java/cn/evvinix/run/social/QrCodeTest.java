package cn.evvinix.run.social;

import cn.evvinix.run.StandIn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.Collections;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.evvinix.run.R;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.app.contact.ui.MyCodeActivity;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.contact.ui.ScanCodeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The code on "my QR code" is one the scanner takes for a user: it opens that user's profile.
 * Other web addresses open as pages; anything else is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {

    @Test
    public void myCodeScansToMyProfile() throws Exception {
        Users a = Users.create("grace");
        MyCodeActivity mine = Robolectric.buildActivity(MyCodeActivity.class).setup().get();
        Bitmap code = ((BitmapDrawable) ((ImageView) mine.findViewById(R.id.iv_code)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        Result read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))),
                // the code is read as drawn, without a camera: about one id in 60 fails the finder search otherwise
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));

        Users b = Users.create("heidi");
        ScanCodeActivity scanner = Robolectric.buildActivity(ScanCodeActivity.class).create().get();
        scanner.handleDecode(read, null);
        StandIn.pump(500);

        Intent opened = shadowOf(scanner).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(a.id, opened.getLongExtra("intent_uid", 0));
    }

    @Test
    public void otherCodesOpenAsWebPagesOrAreRefused() throws Exception {
        ScanCodeActivity scanner = Robolectric.buildActivity(ScanCodeActivity.class).create().get();
        scanner.handleDecode(new Result("https://example.org/run", null, null, BarcodeFormat.QR_CODE), null);
        Intent web = shadowOf(scanner).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/run", web.getStringExtra("url"));

        ScanCodeActivity again = Robolectric.buildActivity(ScanCodeActivity.class).create().get();
        again.handleDecode(new Result("just some words", null, null, BarcodeFormat.QR_CODE), null);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("未识别的用户二维码", ShadowToast.getTextOfLatestToast());
    }
}
