/*
 * Runs the in-run screen. It shows two pager pages and sends one request for live comments and one
 * for emotions sent to the runner. It registers a listener with MessageCenter under code 54,
 * starts and binds a socket service, and holds a partial wake lock. When launched with the
 * INTENT_RECOVER extra, it reads the start time, rank and emotion cutoff saved in preferences, so
 * the requests carry those values. Incoming messages are dispatched by type into shown text or a
 * downloaded voice clip, and emotion batches are scheduled on handler delays. onDestroy releases
 * the lock, unbinds, unregisters both listeners, and clears and nulls the handlers, which the
 * guarded calls check.
 */
package cn.evvinix.run.app.run.ui;

import de.greenrobot.event.EventBus;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.common.event.NetworkEvent;
import cn.evvinix.run.app.run.adapter.RunPagerAdapter;
import cn.evvinix.run.net.MessageCenter;
import cn.evvinix.run.message.LiveEmotionsForRunnerRequest;
import cn.evvinix.run.message.LiveForRunnerRequest;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.service.SocketStatusService;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.FileNameUtils;
import cn.evvinix.run.utils.PreferenceUtils;
import cn.evvinix.run.utils.task.AudioDownloadTask;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class RunningActivity extends BaseActivity {

    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private RunPagerAdapter pagerAdapter;
    private LiveMessageListener commentsListener;
    private EmotionsListener emotionsListener;

    private LiveMessageListener messageListener;

    private List<LiveMessageBean> pendingComments = new ArrayList<LiveMessageBean>();
    List<LiveMessageBean> comments = new ArrayList<LiveMessageBean>();

    private List<LiveMessageBean> pendingEmotions = new ArrayList<LiveMessageBean>();
    private MediaPlayer player;
    private Handler playbackHandler;

    private PowerManager.WakeLock wakeLock;
    private boolean recovering;

    /**
     * Set together with recovering from the INTENT_RECOVER extra and passed on in the comments
     * request.
     */
    boolean recoverMode;
    /**
     * Stays zero unless restored from preferences during recovery; these three values are sent in
     * the comments and emotions requests.
     */
    long startTimestamp;
    int userRank;
    long emotionsSince;

    EmotionDisplayHandler messageHandler;
    private CountdownHandler emotionTimer;

    SocketStatusService socketService;
    boolean serviceBound;

    private ServiceConnection serviceConnection = new SocketServiceConnection(this);

    private void showChatMessage(LiveMessageBean message) {
        showMessage(message.content);
    }

    /**
     * Type 0 is shown as a text message and type 2 is downloaded for playback; any other type is
     * ignored. A failure in one voice message is logged without stopping the rest.
     */
    private void dispatchMessages(List<LiveMessageBean> messages) {
        if (messages == null) {
            return;
        }

        for (LiveMessageBean message : messages) {
            byte type = message.contentType;
            // chat message
            if (type == 0) {
                showChatMessage(message);
            } else if (type == 2) {
                try {
                    playVoiceMessage(message);
                } catch (Exception e) {
                    LogUtil2.info("RunningActivity", "播放语音异常");
                }
            }
        }
    }

    private void playVoiceMessage(LiveMessageBean message) {
        String content = message.content;
        String dirPath = MyApplication.getUid();

        // The cache file sits in a directory named by the user id and is named from the content's
        // base name and extension.
        String audioFile = FileNameUtils.buildPath(dirPath, String.format("%s%s", FileNameUtils.getBaseName(content), FileNameUtils.getExtension(content)));
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("RunningActivity", "[chat voice cache path] = " + audioFile);
        }
        try {
            // The download runs as a task, and its callback receives the same cache path.
            new AudioDownloadTask(this, content, audioFile, new AudioDownloadCallback(this, audioFile)).execute();
        } catch (Exception e) {
            if (LogUtil2.isInfoEnabled()) {
                LogUtil2.info("RunningActivity", "download file error");
            }
        }
    }

    /**
     * Each emotion is posted to emotionTimer, delayed by the previous emotion's duration. One
     * empty message goes to messageHandler after the sum of all durations. With durations 2000,
     * 3000 and 1000, the emotions are posted at 0, 2000 and 3000 ms and the empty message at 6000
     * ms.
     */
    private void scheduleEmotions(List<LiveMessageBean> emotions) {
        LogUtil2.debug("RunningActivity", "handle emotion");
        long start = 0;
        long actualTime = 0;
        for (LiveMessageBean emotion : emotions) {
            Message message = Message.obtain();
            message.obj = emotion;

            // Null after onDestroy, so a late answer posts nothing.
            if (emotionTimer != null) {
                emotionTimer.sendMessageDelayed(message, start);
            }

            start = emotion.duration;
            actualTime += start;
        }

        if (messageHandler != null) {
            messageHandler.sendEmptyMessageDelayed(0, actualTime);
        }
    }

    /**
     * load comments
     */
    private void loadComments() {
        LogUtil2.debug("RunningActivity", "getComments");
        // Sends nothing without a user id. The listener is built in initViews, so that method must
        // have run first.
        if (!TextUtils.isEmpty(MyApplication.getUid())) {
            LiveForRunnerRequest request = new LiveForRunnerRequest(MyApplication.getUid(),
                    userRank, startTimestamp, recoverMode);
            request.setListener(commentsListener);
            sendRequest(request);
        }
    }

    /**
     * load emotions
     */
    final void loadEmotions() {
        LogUtil2.debug("RunningActivity", "getEmotions");
        // Same user-id guard as loadComments, using emotionsListener from initViews.
        if (!TextUtils.isEmpty(MyApplication.getUid())) {
            LiveEmotionsForRunnerRequest request = new LiveEmotionsForRunnerRequest(MyApplication.getUid(),
                    emotionsSince);
            request.setListener(emotionsListener);
            sendRequest(request);
        }
    }

    /**
     * Starting the service before binding keeps it running after this activity unbinds;
     * serviceBound decides in onDestroy whether to unbind.
     */
    private void startSocketService() {
        Intent intent = new Intent(this, SocketStatusService.class);
        startService(intent);

        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial lock keeps the CPU running with the screen off; it is released only in
        // onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my lock");

        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        // Guards against onDestroy running before initData acquired the lock.
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        LogUtil2.info("RunningActivity", "RunningActivity created!!!!!!");
        viewPager = (ViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        // Both handlers exist before initData can trigger any scheduling on them.
        messageHandler = new EmotionDisplayHandler(this);
        emotionTimer = new CountdownHandler(this);

        emotionsListener = new EmotionsListener(this, "RunningActivity");
        commentsListener = new LiveMessageListener(this, "RunningActivity");

        // Pairs with the unregister in onDestroy; EventBus delivers NetworkEvent to onEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_running;
    }

    @Override
    protected void initTitleBar() {
    }

    @Override
    protected void initData() {
        List<Fragment> fragments = new ArrayList<Fragment>();

        fragments.add(ChatFragment.newInstance());
        fragments.add(EmotionFragment.newInstance());
        pagerAdapter = new RunPagerAdapter(f(), fragments);
        this.viewPager.setAdapter(pagerAdapter);
        this.pageIndicator.setViewPager(this.viewPager);

        // A limit of 2 keeps both pages alive while swiping.
        this.viewPager.setOffscreenPageLimit(2);

        // Opens on the second page, the emotion fragment.
        viewPager.setCurrentItem(1);

        // The extra's presence, not its value, turns on recovery.
        if (getIntent() != null && getIntent().hasExtra("INTENT_RECOVER")) {
            LogUtil2.debug("RunningActivity", "应用崩端，恢复跑步");
            recoverMode = true;
            recovering = true;
        }

        if (recovering) {
            startTimestamp = PreferenceUtils.getLong(PreferenceUtils.KEY_START_TIMESTAMP);
            userRank = PreferenceUtils.getInt(PreferenceUtils.KEY_USER_RANK);
            emotionsSince = PreferenceUtils.getLong(PreferenceUtils.KEY_EMOTIONS_SINCE);
        }

        // Both requests go out after the recovery values are read, so they carry the saved ones.
        loadComments();
        loadEmotions();

        messageListener = new LiveMessageListener(this, "RunningActivity");

        // Unregistered in onDestroy with the same code and listener instance.
        MessageCenter.getInstance().register(54, messageListener);

        startSocketService();
        acquireWakeLock();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
        LogUtil2.debug("RunningActivity", "on backkey pressed!!!!!!!!!!");
        // super is not called, so the back key never leaves the run; only a message is shown.
        showMessage(getString(R.string.suretoget_off_backkey));
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseWakeLock();
        if (serviceBound) {
            unbindService(serviceConnection);
        }

        EventBus.getDefault().unregister(this);

        MessageCenter.getInstance().unregister(54, messageListener);

        // Pending messages are dropped and both handlers nulled, so the null checks in
        // scheduleEmotions and onEvent skip them afterwards.
        messageHandler.removeCallbacksAndMessages(null);
        emotionTimer.removeCallbacksAndMessages(null);

        messageHandler = null;
        emotionTimer = null;

        if (playbackHandler != null) {
            playbackHandler.removeCallbacksAndMessages(null);
            playbackHandler = null;
        }

        // A playing player is stopped before release; the reference is then nulled.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }

        LogUtil2.debug("RunningActivity", "onDestroy");
    }

    /**
     * On reconnect, the pending message is replaced by one posted 10 s later. On disconnect, it is
     * removed and nothing new is posted.
     */
    public void onEvent(NetworkEvent event) {
        LogUtil2.debug("RunningActivity", "network connected " + event.connected);
        if (event.connected) {
            if (messageHandler != null) {
                messageHandler.removeCallbacksAndMessages(null);
                messageHandler.sendEmptyMessageDelayed(0, 10 * 1000);
            }
        } else {
            if (messageHandler != null) {
                messageHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    protected void onPause() {
        LogUtil2.info("RunningActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil2.info("RunningActivity", "onResume");

        // socketService is set once bound; while this screen is visible, the service leaves the
        // foreground and its notification is removed.
        if (socketService != null) {
            socketService.stopForeground(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        LogUtil2.info("RunningActivity", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();

        LogUtil2.info("RunningActivity", "onStop");
    }
}
