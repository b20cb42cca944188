package cn.evvinix.run.outside;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.evvinix.run.R;
import cn.evvinix.run.app.common.ui.ShareDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share sheet hands each page to the right app and the right WeChat scene, with the link,
 * title and text in their places.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTargetTest {

    private Intent share(int buttonId) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareDialog dialog = new ShareDialog(activity, false);
        dialog.setListener(new ShareDialog.ShareAction(activity, "http://share.example/page", "The title",
                "The text", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), null));
        dialog.show();
        Dialog shown = ShadowDialog.getLatestDialog();
        shown.findViewById(buttonId).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && next.getPackage() == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void wechatButtonsPickSessionAndTimeline() {
        Intent session = share(R.id.tv_weixin);
        assertEquals("com.tencent.mm", session.getPackage());
        assertEquals(0, session.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertEquals("http://share.example/page", session.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals("The title", session.getStringExtra("_wxobject_title"));
        assertEquals("The text", session.getStringExtra("_wxobject_description"));

        Intent timeline = share(R.id.tv_weixin_timeline);
        assertEquals(1, timeline.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
    }

    @Test
    public void weiboAndQqGetTheLink() {
        Intent weibo = share(R.id.tv_weibo);
        assertEquals("com.sina.weibo", weibo.getPackage());
        assertEquals("http://share.example/page", weibo.getStringExtra("_weibo_message_media_url"));
        assertEquals("The title", weibo.getStringExtra("_weibo_message_media_title"));

        Intent qq = share(R.id.tv_qq);
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertEquals("http://share.example/page", qq.getStringExtra("targetUrl"));
        assertEquals("The text", qq.getStringExtra("summary"));
    }
}
