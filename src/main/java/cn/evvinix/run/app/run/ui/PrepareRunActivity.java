/*
 * Countdown screen shown before a run starts. A Handler message with what 1 drives a one-second
 * tick that shows the next number, plays a scale pulse and schedules the following tick. When the
 * counter reaches -1, startRun posts a RunStopEvent carrying the share strings and run type, opens
 * MainActivity if needed and finishes. Sharing pauses the tick chain through shareInProgress, and
 * onResume or the QQ callback restarts it. While open it holds a partial wake lock and starts and
 * binds RunRecordService. If it is destroyed without starting a run, it sends a
 * StopActivityRequest and clears the stored living and activity ids.
 */
package cn.evvinix.run.app.run.ui;

import com.nostra13.universalimageloader.core.ImageLoader;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;

import de.greenrobot.event.EventBus;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.run.event.RunStopEvent;
import cn.evvinix.run.app.run.presenter.RunSummaryPresenterImpl;
import cn.evvinix.run.app.run.view.CountdownView;
import cn.evvinix.run.message.StopActivityRequest;
import cn.evvinix.run.message.StopActivityResponse;
import cn.evvinix.run.net.ConnectionConfig;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.service.RunRecordService;
import cn.evvinix.run.thirdsocial.QqHelper;
import cn.evvinix.run.thirdsocial.WeiboHelper;
import cn.evvinix.run.thirdsocial.WeixinHelper;
import android.animation.AnimatorListenerAdapter;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.GPSUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;


/**
 * 准备跑步倒计时页面
 */
public class PrepareRunActivity extends BaseActivity implements CountdownView {
    /**
     * One second, the same as the tick interval, so each pulse fills one tick.
     */
    private static long animDuration = 1000;

    private ViewGroup rippleLayout;
    private TextView countdownText;
    private ImageButton startButton;
    /**
     * The next value to display; it defaults to 10 unless setCountdown replaces it. Once it
     * reaches -1, the next tick starts the run.
     */
    private int countdownSeconds = 10;
    /**
     * Counts the ticks shown. It is reported and reset when the countdown ends.
     */
    private int elapsedSeconds = 0;
    private Handler handler = new CountdownHandler(this);
    private boolean paused;
    private ObjectAnimator countdownAnimator;
    /**
     * While true, tickCountdown returns without scheduling another tick, so the chain stops until
     * startCountdown clears it.
     */
    private boolean shareInProgress = false;

    /**
     * Set by startRun so that onDestroy skips saving an unfinished run.
     */
    private boolean runStarted;

    private RunSummaryPresenterImpl presenter;
    private long pageStartTime;
    private PowerManager.WakeLock wakeLock;

    /**
     * Read from intent extras in initViews with "%@" replaced by the user's nickname. These fields
     * stay null when the extra is absent.
     */
    private String shareTitleSession,
            shareDescSession,
            shareTitleTimeline,
            shareDescTimeline;
    private int runType;

    private View sharePanel;

    /**
     * Tracks whether onServiceConnected has fired, so unbindRecordService only unbinds a live
     * binding.
     */
    private boolean serviceBound;

    /**
     * Codes match the onClick entries: 1 is Weibo, 2 is tv_weixin, 3 is tv_weixin_timeline and 4
     * is QQ; any other code does nothing. For Weibo and WeChat, the helper's return value becomes
     * shareInProgress, so if it returns false the countdown keeps running.
     */
    private void shareTo(int shareTarget) {

        // Name of the user's image in ImageLoader's disk cache. QQ receives this name, while the
        // other targets receive the decoded bitmap.
        String imgPath = String.format("%s_2.jpg", MyApplication.getUserProfile().userid);
        Bitmap bitmap;
        // If there is no cached file, a decode failure or any exception (such as a null cache
        // lookup), the app's icon_share drawable is used instead.
        try {
            bitmap = BitmapFactory.decodeFile(ImageLoader.getInstance().getDiskCache().get(imgPath).getAbsolutePath());
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share);
            }
        } catch (Exception e) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_share);
        }

        if (shareTarget == 1) {
            shareInProgress = WeiboHelper.shareWebpage(PrepareRunActivity.this, buildShareUrl(),
                    shareTitleTimeline, shareDescTimeline, bitmap);
            AnalyticsReporter.reportShare(this, "Weibo");
            AnalyticsReporter.reportShortIntEvent((short) 1, 3);
        } else {
            if (shareTarget == 2) {
                shareInProgress = WeixinHelper.shareWebpageTimeline(
                        buildShareUrl(),
                        shareTitleSession, shareDescSession, bitmap);
                AnalyticsReporter.reportShare(this, "Wechat_session");
                AnalyticsReporter.reportShortIntEvent((short) 1, 1);
            } else if (shareTarget == 3) {
                shareInProgress = WeixinHelper.shareWebpageSession(buildShareUrl(),
                        shareTitleTimeline, shareDescTimeline, bitmap);
                AnalyticsReporter.reportShare(this, "Wechat_timeline");
                AnalyticsReporter.reportShortIntEvent((short) 1, 2);
            } else if (shareTarget == 4) {
                // Set unconditionally for QQ. All three callbacks below call startCountdown, which
                // clears it and resumes ticking whatever the outcome.
                shareInProgress = true;
                QqHelper.shareWebPageWithImageToQqCallback(this,
                        buildShareUrl(),
                        shareTitleTimeline, shareDescTimeline, imgPath, new IUiListener() {
                    @Override
                    public void onComplete(Object o) {
                        startCountdown();
                    }

                    @Override
                    public void onError(UiError uiError) {
                        startCountdown();
                    }

                    @Override
                    public void onCancel() {
                        startCountdown();
                    }
                });
                AnalyticsReporter.reportShare(this, "QQ");
                AnalyticsReporter.reportShortIntEvent((short) 1, 4);
            }
        }
    }

    /**
     * Reached either when the countdown passes 0 or from the start button.
     */
    private void startRun() {
        LogUtil2.debug("PrepareRunActivity", "startRun");
        cancelPulse();
        // Copies the four share strings and runType into the event's fields as named; receivers
        // read them from there.
        RunStopEvent runStopEvent = new RunStopEvent(true);
        runStopEvent.title = shareDescSession;
        runStopEvent.publicMapPath = shareTitleSession;
        runStopEvent.privateMapPath = shareTitleTimeline;
        runStopEvent.imagePath = shareDescTimeline;
        runStopEvent.imageCount = runType;
        // MainActivity is launched with a fade only when no instance is recorded; otherwise the
        // posted event goes to the existing one.
        if (MainActivity.instance == null) {
            Intent intent = new Intent(this, MainActivity.class);
            ActivityOptionsCompat transitionAnimation = ActivityOptionsCompat
                    .makeCustomAnimation(this, R.anim.activity_fade_enter, R.anim.activity_fade_exit);
            ActivityCompat.startActivity(this, intent, transitionAnimation.toBundle());
        }
        EventBus.getDefault().post(runStopEvent);
        // Must be set before finish, because onDestroy reads it to decide whether to save an
        // unfinished run.
        runStarted = true;
        reportPrepareTime();
        AnalyticsReporter.reportShortOp201((short) 1);
        AnalyticsReporter.logEventId(this, "run");
        finish();
    }

    /**
     * Static, with a weak reference, so delayed tick messages do not keep a finished activity
     * alive. A message that arrives after the activity has been collected is dropped.
     */
    private static class CountdownHandler extends Handler {
        private WeakReference<PrepareRunActivity> activityRef = null;

        CountdownHandler(PrepareRunActivity activity) {
            activityRef = new WeakReference<PrepareRunActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() != null) {
                int what = msg.what;
                if (what == 1) {
                    activityRef.get().tickCountdown();
                }
            }
        }

    }


    /**
     * If a tick is already queued, for example from initData's first tick when onResume follows,
     * it returns, so only one chain of messages runs. If no tick is queued, it ticks at once.
     */
    private void startCountdown() {
        shareInProgress = false;
        if (handler.hasMessages(1)) {
            return;
        }
        tickCountdown();
    }

    private ServiceConnection recordServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    /**
     * Prefers the stored living id and falls back to the current one when it is null or empty,
     * then appends it to the base share URL.
     */
    private String buildShareUrl() {

        String livingId = MyApplication.getStoredLivingId();
        if (TextUtils.isEmpty(livingId)) {
            livingId = MyApplication.getLivingId();
        }
        String shareUrl = ConnectionConfig.getLiveShareUrl2() + livingId;
        LogUtil2.debug("PrepareRunActivity", "getShareUrl() returned: " + shareUrl);
        return shareUrl;
    }

    /**
     * pageStartTime is reset on every onResume, so the span covers only the time since the last
     * resume. Integer division turns, for example, 12,500 ms into "12".
     */
    private void reportPrepareTime() {
        long endTime = System.currentTimeMillis();
        Map<String, String> event = new HashMap<String, String>();
        event.put("prepare", String.valueOf((endTime - pageStartTime) / 1000));
        AnalyticsReporter.logEventId(this, "runPrepare");
    }

    // 点击波纹区域时倒计时延长 10 秒，不超过两位数
    private void bumpCountdown() {
        // A value below 0 means the run is about to start. A value of 90 or more is ignored, for
        // example 90 + 10 = 100.
        if (countdownSeconds < 0 || countdownSeconds + 10 >= 100) {
            return;
        }
        // Example: after 7 is shown the field holds 6; adding 11 gives 17, which is displayed, and
        // the decrement leaves 16 for the next tick. The shown number thus rises by exactly 10.
        countdownSeconds += 11;
        countdownText.setText(String.valueOf(countdownSeconds));
        countdownSeconds--;
    }

    /**
     * Scales the countdown text from 0.6 to 1.0 over one tick, with an overshoot tension of 3. The
     * listener only logs.
     */
    private void initCountdownAnimator() {
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0.6f, 1.0f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0.6f, 1.0f);
        countdownAnimator = ObjectAnimator.ofPropertyValuesHolder(countdownText, pvhX, pvhY);
        countdownAnimator.setDuration(animDuration);
        countdownAnimator.setInterpolator(new OvershootInterpolator(3));
        countdownAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                LogUtil2.debug("PrepareRunActivity", "onAnimationCancel");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LogUtil2.debug("PrepareRunActivity", "onAnimationEnd");
            }

            @Override
            public void onAnimationStart(Animator animation) {
                LogUtil2.debug("PrepareRunActivity", "onAnimationStart" + ".timeSecond = " + countdownSeconds);
            }
        });
    }

    private void startPulse() {
        if (countdownAnimator != null) {
            // A pulse still running is cancelled first, so every tick restarts the scale from 0.6.
            if (countdownAnimator.isRunning()) {
                countdownAnimator.cancel();
            }
            countdownAnimator.start();
        }
    }

    private void cancelPulse() {
        if (countdownAnimator != null && countdownAnimator.isRunning()) {
            countdownAnimator.cancel();
        }
    }

    /**
     * Example with a start of 10: it shows 10 down to 0 over 11 ticks, the field becomes -1, and
     * the twelfth tick starts the run.
     */
    private void tickCountdown() {
        if (countdownSeconds == -1) {
            AnalyticsReporter.reportIntOp203(elapsedSeconds);
            elapsedSeconds = 0;
            startRun();
        } else {
            // Returning here schedules nothing, so the chain ends. startCountdown, from onResume
            // or the QQ callback, restarts it.
            if (shareInProgress) {
                return;
            }
            countdownText.setText(String.valueOf(countdownSeconds));
            startPulse();
            countdownSeconds--;
            elapsedSeconds++;
            // The one-second delay per tick; onDestroy removes any pending message with this what.
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    /**
     * The request is built with the current living id before the ids are cleared below; reversing
     * this order would send an empty id. The callback dismisses the progress dialog and finishes
     * on either response or timeout.
     */
    private void saveUnfinishedRun() {
        DialogUtil.showProgress(this);
        final StopActivityRequest request = new StopActivityRequest(
                MyApplication.getLivingId(), null, null, true,
                GPSUtil.sortedGpsAccuracyStatisticsArray(), "", null);
        request.setListener(new SaveRecordCallback(this));
        sendRequest(request);
        MyApplication.setActivityId(0L);
        MyApplication.setLivingId("");
        MyApplication.setStoredLivingId("");
    }

    /**
     * A partial wake lock keeps the CPU running for the tick messages while the screen may be off.
     * Without a timeout it is held until releaseWakeLock runs in onDestroy.
     */
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my lock");
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    public void showHint(String hint) {

    }

    @Override
    public void setCountdown(int second) {
        // Replaces the default of 10. It affects the display only when set before the first tick,
        // which is why initData calls loadCountdown before tickCountdown.
        this.countdownSeconds = second;
    }

    private void bindRecordService() {
        bindService(new Intent(this, RunRecordService.class), recordServiceConn, BIND_AUTO_CREATE);
    }

    private void unbindRecordService() {
        // Only a binding confirmed by onServiceConnected is unbound, and the flag is reset so that
        // a second call does nothing.
        if (serviceBound) {
            Intent intent = new Intent(this, RunRecordService.class);
            unbindService(recordServiceConn);
            serviceBound = false;
        }
    }

    @Override
    public void onRetry() {

    }

    @Override
    public void refreshData() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stops the RunRecordService that initData started. Closing this way leaves runStarted
        // false, so onDestroy also saves the unfinished run.
        stopService(new Intent(this, RunRecordService.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                onBackPressed();
                break;
            case R.id.ripple_layout:
                bumpCountdown();
                break;
            // Skips the rest of the countdown and starts the run immediately.
            case R.id.btn_start:
                AnalyticsReporter.reportLoginOpen();
                startRun();
                break;
            // Each share entry first checks that its app is installed; if not, a toast is shown
            // and the countdown is left running.
            case R.id.tv_weixin:
                if (WeixinHelper.isInstalled()) {
                    shareTo(2);
                } else {
                    showToastMessage("未安装微信");
                }
                break;
            case R.id.tv_weixin_timeline:
                if (WeixinHelper.isInstalled()) {
                    shareTo(3);
                } else {
                    showToastMessage("未安装微信");
                }
                break;
            case R.id.tv_weibo:
                if (WeiboHelper.isInstalled()) {
                    shareTo(1);
                } else {
                    showToastMessage("未安装微博");
                }
                break;
            case R.id.tv_qq:
                if (QqHelper.isQqInstalled(this)) {
                    shareTo(4);
                } else {
                    showToastMessage("未安装QQ");
                }
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applying the transition right after super.finish gives a fade exit on every path that
        // finishes this screen.
        overridePendingTransition(R.anim.activity_fade_enter, R.anim.activity_fade_scale_exit);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_prepare_run;
    }

    @Override
    protected void initViews(Bundle bundle) {
        String sessionTitle, sessionContent, timelineTitle, timelineContent;
        sharePanel = findViewById(R.id.ll_share_panel);
        Intent intent = getIntent();
        if (intent != null) {
            sessionTitle = intent.getStringExtra("create_activity_title_session");
            // Each share string is either null, when the extra is missing, or the extra with every
            // "%@" replaced by the nickname.
            shareTitleSession = sessionTitle == null ? null : sessionTitle.replace("%@", MyApplication.getUserProfile().nickname);
            sessionContent = intent.getStringExtra("create_activity_desc_session");
            shareDescSession = sessionContent == null ? null : sessionContent.replace("%@", MyApplication.getUserProfile().nickname);
            timelineTitle = intent.getStringExtra("create_activity_title_timeline");
            shareTitleTimeline = timelineTitle == null ? null : timelineTitle.replace("%@", MyApplication.getUserProfile().nickname);
            timelineContent = intent.getStringExtra("create_activity_desc_timeline");
            shareDescTimeline = timelineContent == null ? null : timelineContent.replace("%@", MyApplication.getUserProfile().nickname);
            // Without a session title, or with no intent at all, the share panel is hidden, so no
            // share target can be tapped.
            if (TextUtils.isEmpty(shareTitleSession)) {
                sharePanel.setVisibility(View.GONE);
            }
            runType = intent.getIntExtra("run_type", 0);
        } else {
            sharePanel.setVisibility(View.GONE);
        }
        rippleLayout = (ViewGroup) findViewById(R.id.ripple_layout);
        countdownText = (TextView) findViewById(R.id.tv_time);
        startButton = (ImageButton) findViewById(R.id.btn_start);
        sharePanel.findViewById(R.id.tv_weixin).setOnClickListener(this);
        sharePanel.findViewById(R.id.tv_weixin_timeline).setOnClickListener(this);
        sharePanel.findViewById(R.id.tv_weibo).setOnClickListener(this);
        sharePanel.findViewById(R.id.tv_qq).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
        startButton.setOnClickListener(this);
        rippleLayout.setOnClickListener(this);

        // The guide appears only once: the flag is cleared at once, so later visits skip it. The
        // guide itself is shown after 500 ms.
        if (PreferenceUtil.getBoolean("is_show_share_guide", true)) {
            countdownText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ShareGuideFragment.show(getSupportFragmentManager(), countdownText, sharePanel);
                }
            }, 500);
            PreferenceUtil.putBoolean("is_show_share_guide", false);
        }

        // Created after runType is read from the intent, because the constructor takes it.
        presenter = new RunSummaryPresenterImpl(this, runType, "PrepareRunActivity");
    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    protected void initData() {
        // Runs before the first tick so a countdown value set through setCountdown here is the
        // first number shown.
        presenter.loadCountdown();
        presenter.loadHint();
        acquireWakeLock();
        // Must come before tickCountdown; startPulse skips a null animator, so otherwise the first
        // pulse would be missing.
        initCountdownAnimator();
        tickCountdown();
        // Starting the service, and not just binding it, keeps it running after unbinding. The
        // extra marks it as started from the preparation screen.
        Intent intent = new Intent(this, RunRecordService.class);
        intent.putExtra("INTENT_PREPARE_RUN", true);
        startService(intent);
        bindRecordService();
    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelPulse();
        // Covers every exit that did not start a run, including back, close and the system
        // destroying the activity.
        if (!runStarted) {
            saveUnfinishedRun();
        }
        // Removes the pending tick so it cannot fire after destruction, then drops the handler.
        handler.removeMessages(1);
        handler = null;
        releaseWakeLock();
        unbindRecordService();
    }


    @Override
    protected void onPause() {
        super.onPause();
        cancelPulse();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageStartTime = System.currentTimeMillis();
        paused = false;
        // Restarts a tick chain stopped by sharing, and clears shareInProgress when returning from
        // Weibo or WeChat.
        startCountdown();
    }

    private final class SaveRecordCallback extends TimeoutListener<StopActivityResponse> {
        private SaveRecordCallback(Object object) {
            super(object);
        }

        @Override
        public void onTimeout() {
            DialogUtil.dismissProgress();
            finish();
        }

        @Override
        public void onResponse(StopActivityResponse message) {
            DialogUtil.dismissProgress();
            finish();
        }
    }
}
