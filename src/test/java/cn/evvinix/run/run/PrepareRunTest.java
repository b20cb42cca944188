package cn.evvinix.run.run;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import android.animation.ValueAnimator;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.StandIn;
import cn.evvinix.run.app.run.event.RunStopEvent;
import cn.evvinix.run.app.run.ui.PreRunSettingActivity;
import cn.evvinix.run.app.run.ui.PrepareRunActivity;
import cn.evvinix.run.app.run.ui.ShareRunningActivity;
import cn.evvinix.run.service.RunRecordService;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The countdown before a run: the live link is shared to the chosen WeChat scene, a tap adds
 * 10 s, and at zero the run starts. The pre-run sheet leads to the run settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PrepareRunTest {

    @Test
    public void liveLinkGoesToWechatChat() throws Exception {
        ValueAnimator.setDurationScale(0f);
        Runner.create();
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RunRecordService.class),
                Robolectric.buildService(RunRecordService.class).create().get().onBind(null));
        Intent intent = new Intent(app, PrepareRunActivity.class);
        intent.putExtra("create_activity_title_session", "%@的直播");
        PrepareRunActivity prepare = Robolectric.buildActivity(PrepareRunActivity.class, intent).setup().get();
        try {
            String nickname = MyApplication.getUserProfile().nickname;
            // The WeChat button shares the live link to a chat with the chat's title.
            prepare.findViewById(R.id.tv_weixin).performClick();
            Intent wechat = shadowOf(app).getNextStartedActivity();
            while (wechat != null && !"com.tencent.mm".equals(wechat.getPackage())) {
                wechat = shadowOf(app).getNextStartedActivity();
            }
            assertEquals(0, wechat.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
            assertEquals(nickname + "的直播", wechat.getStringExtra("_wxobject_title"));
        } finally {
            prepare.finish();
        }
    }

    @Test
    public void preRunSheetLeadsToTheRunSettings() {
        ShareRunningActivity sheet = Robolectric.buildActivity(ShareRunningActivity.class).setup().get();
        StandIn.tap(sheet.findViewById(R.id.iv_running_setting));
        assertEquals(PreRunSettingActivity.class.getName(), shadowOf(sheet).getNextStartedActivity().getComponent().getClassName());
        sheet.finish();
    }

    @Test
    public void countdownStartsTheRun() {
        // The countdown's pulse animation ends at once, so the clock moves only as the test idles.
        ValueAnimator.setDurationScale(0f);
        RunRecordTest.StopEvents events = new RunRecordTest.StopEvents();
        EventBus.getDefault().register(events);
        try {
            // The host hands the recorder's real binder to whoever binds it (the main screen's running page).
            Application app = RuntimeEnvironment.getApplication();
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RunRecordService.class),
                    Robolectric.buildService(RunRecordService.class).create().get().onBind(null));
            Intent intent = new Intent(app, PrepareRunActivity.class);
            intent.putExtra("run_type", 1);
            ActivityController<PrepareRunActivity> controller = Robolectric.buildActivity(PrepareRunActivity.class, intent).setup();
            PrepareRunActivity prepare = controller.get();
            Recording.idle(1);
            TextView seconds = (TextView) prepare.findViewById(R.id.tv_time);
            int shown = Integer.parseInt(seconds.getText().toString());
            prepare.findViewById(R.id.ripple_layout).performClick();
            assertEquals(shown + 10, Integer.parseInt(seconds.getText().toString()));

            Recording.idle(12);
            assertNull("the run started before the countdown ended", events.last);
            Recording.idle(10);
            assertTrue(events.last != null && events.last.finished);
            assertEquals(1, events.last.imageCount);
            assertTrue(prepare.isFinishing());
        } finally {
            EventBus.getDefault().unregister(events);
            // Ends the started run, so a main screen left open by an earlier test drops its running page now.
            EventBus.getDefault().post(new RunStopEvent(false));
            Recording.idle(1);
        }
    }
}
