package cn.evvinix.run.main;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.app.help.ui.HelpDetailActivity;
import cn.evvinix.run.app.main.data.IntBox;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.run.ui.PreRunSettingActivity;
import cn.evvinix.run.app.setting.ui.AboutActivity;
import cn.evvinix.run.app.setting.ui.FeedbackActivity;
import cn.evvinix.run.app.setting.ui.FirstUsingPopTipsActivity;
import cn.evvinix.run.app.setting.ui.FunctionSettingsActivity;
import cn.evvinix.run.app.setting.ui.HeartRateConnectActivity;
import cn.evvinix.run.app.setting.ui.HelpAndFeedbackActivity;
import cn.evvinix.run.app.setting.ui.VoiceTypeSettingActivity;
import de.greenrobot.event.EventBus;
import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings screens of a signed-in user: feedback with a picture, function and voice settings, help, about, cache. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    private StandInServer server;
    private String phone;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        phone = Screens.signIn(server);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        StandIn.pump(300);
        return activity;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent intent = Screens.next(from);
        assertEquals(type.getName(), Screens.target(intent));
        return open(type, intent);
    }

    @Test
    public void feedbackWithAPictureReachesTheServer() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.png");
        Files.copy(Paths.get("src/main/res/drawable/img_add_img.png"), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "gallery.example";
        gallery.activityInfo.name = "Gallery";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, gallery);

        FeedbackActivity feedback = open(FeedbackActivity.class, new Intent());
        ((ViewGroup) ((ViewGroup) feedback.findViewById(R.id.ll_feedback_pics)).getChildAt(0)).getChildAt(0).performClick();
        Intent asked = shadowOf(feedback).getNextStartedActivityForResult().intent;
        shadowOf(feedback).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("配速播报慢了一公里");
        ((EditText) feedback.findViewById(R.id.et_phone_num)).setText(phone);
        feedback.findViewById(R.id.btn_submit).performClick();
        for (int i = 0; i < 60 && server.lastFeedback() == null; i++) {
            StandIn.pump(50);
        }
        StandIn.pump(300);

        String[] received = server.lastFeedback();
        assertEquals("配速播报慢了一公里", received[1]);
        assertEquals(phone, received[2]);
        assertTrue(received[3], received[3].matches("http://127\\.0\\.0\\.1:\\d+/files/\\d+_[^,]+"));
        assertEquals("谢谢您的反馈", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void functionAndVoiceSettingsShowBeforeARunAndReachTheServer() throws Exception {
        FunctionSettingsActivity functions = open(FunctionSettingsActivity.class, new Intent());
        View screen = functions.getWindow().getDecorView();
        StandIn.tap(StandIn.withText(screen, "跑步时接收消息"));
        StandIn.tap(StandIn.withText(screen, "跑步时显示地图"));
        shadowOf(functions.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        android.bluetooth.BluetoothAdapter.getDefaultAdapter().enable();
        StandIn.tap(StandIn.withText(screen, "心率设备"));
        assertEquals(HeartRateConnectActivity.class.getName(), Screens.target(Screens.next(functions)));
        StandIn.tap(StandIn.withText(screen, "播报语音"));
        VoiceTypeSettingActivity voice = next(functions, VoiceTypeSettingActivity.class);
        voice.findViewById(R.id.ctv_male).performClick();
        StandIn.pump(500);
        assertTrue(voice.isFinishing());

        PreRunSettingActivity preRun = open(PreRunSettingActivity.class, new Intent());
        assertEquals("男声", ((TextView) preRun.findViewById(R.id.tv_current_voice_type)).getText().toString());
        assertTrue(!((SwitchCompat) preRun.findViewById(R.id.ctv_receive_msg_when_running)).isChecked());
        assertTrue(((SwitchCompat) preRun.findViewById(R.id.ctv_map_visibility)).isChecked());
        Screens.logIn(server, phone);
        assertEquals(1, MyApplication.getLoginInfo().getPreferences().reportVoice);
    }

    @Test
    public void helpLinksOpenTheAnswerWhichLeadsToFeedback() throws Exception {
        HelpAndFeedbackActivity help = open(HelpAndFeedbackActivity.class, new Intent());
        WebView faq = (WebView) help.findViewById(R.id.webview);
        assertEquals("http://www.helpsite.example/h5/site/faq.html", shadowOf(faq).getLastLoadedUrl());
        assertTrue(shadowOf(faq).getWebViewClient().shouldOverrideUrlLoading(faq, "http://www.helpsite.example/h5/site/qa/3.html"));

        HelpDetailActivity answer = next(help, HelpDetailActivity.class);
        assertEquals("http://www.helpsite.example/h5/site/qa/3.html",
                shadowOf((WebView) answer.findViewById(R.id.webview)).getLastLoadedUrl());
        answer.findViewById(R.id.btn_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), Screens.target(Screens.next(answer)));
    }

    @Test
    public void settingsRowsOpenAboutAndCleanTheCache() throws Exception {
        for (String size : StandIn.SIZES) {
            RuntimeEnvironment.setQualifiers(size);
            MainActivity main = open(MainActivity.class, new Intent());
            EventBus.getDefault().post(new IntBox(MainActivity.INDEX_SETTING));
            StandIn.pump(300);
            View page = main.getCurrentFragment().getView();
            StandIn.shot(main, "settings-menu-" + size);
            Screens.tapScrolled(page.findViewById(R.id.tv_clean_cache));
            assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
            Screens.tapScrolled(page.findViewById(R.id.tv_help_and_feedback));
            assertEquals(HelpAndFeedbackActivity.class.getName(), Screens.target(Screens.next(main)));
            Screens.tapScrolled(page.findViewById(R.id.btn_logout));
            assertTrue(Screens.dialogWith("确认退出") != null);
            Screens.tapScrolled(page.findViewById(R.id.tv_about_runagain));

            AboutActivity about = next(main, AboutActivity.class);
            StandIn.shot(about, "about-back-" + size);
            StandIn.tap(about.findViewById(R.id.tv_about_runagain));
            assertEquals(WebViewActivity.class.getName(), Screens.target(Screens.next(about)));
            StandIn.tap(about.findViewById(R.id.tv_newcome_welcome));
            assertEquals(FirstUsingPopTipsActivity.class.getName(), Screens.target(Screens.next(about)));
        }
        AboutActivity about = open(AboutActivity.class, new Intent());
        about.findViewById(R.id.btn_official_weibo).performClick();
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(about.getString(R.string.runagain_weibo), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
