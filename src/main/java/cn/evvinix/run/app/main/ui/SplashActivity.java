/*
 * Launch screen that shows an optional splash ad, settles which server environment to use, then
 * sends the user to the guide, login, profile setup, recovery, a deep link or the main screen.
 * onResume starts and binds SocketStatusService. Once it connects, the activity either fetches
 * version info over the network or, when offline with a valid login, goes straight in. Navigation
 * waits for two flags to both be true: countEnded, set when the ad countdown ends or at once when
 * there is no ad, and serverSelected, false only while the server chooser is open. enterMainApp2
 * then posts the routing after splashDelay milliseconds.
 */
package cn.evvinix.run.app.main.ui;

import de.greenrobot.event.EventBus;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.AppConfig;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.common.ui.WebViewActivity;
import cn.evvinix.run.app.guide.ui.GuideActivity;
import cn.evvinix.run.app.livingroom.ui.LivingRoomActivity;
import cn.evvinix.run.app.login.ui.RegisterAndLoginActivity;
import cn.evvinix.run.app.login.ui.SetUserInfoActivity;
import cn.evvinix.run.app.main.CountDownView;
import cn.evvinix.run.app.main.data.ServerInfo;
import cn.evvinix.run.app.main.splash.SplashAdsBiz;
import cn.evvinix.run.app.run.biz.RecoverActivityStore;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.ui.TrainingScheduleActivity;
import cn.evvinix.run.net.ConnectionConfig;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.service.RunRecordService;
import cn.evvinix.run.service.SocketStatusService;
import cn.evvinix.run.utils.FeatureFlags;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LiveResourceManager;
import cn.evvinix.run.utils.LocalFileUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.NetworkUtils;
import cn.evvinix.run.utils.NotifyUtils;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.UpdateUtil;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 启动屏
 */
public class SplashActivity extends BaseActivity {
    //进入下一界面前的延迟毫秒数,广告倒计时结束后置为0
    private static long splashDelay = 1000;
    /**
     * Runs the delayed ad display and the delayed routing. onDestroy removes its pending callbacks
     * and sets it to null.
     */
    private Handler handler = new Handler();
    private ImageView adsImageView;
    /**
     * Set only when the ad image is clicked. While it is null, startMainWithJump opens plain
     * MainActivity.
     */
    private String adsJumpUrl;
    /**
     * Copied from ad.duration on click. 0 opens the link in WebViewActivity; any other value hands
     * it to an ACTION_VIEW intent.
     */
    private int adsJumpTarget;
    private CountDownView countDownView;
    private View progressView;
    /**
     * Becomes true when the ad countdown ends, or immediately in initData when there is no ad.
     */
    private boolean countEnded = false;
    /**
     * Starts true, so routing waits only if showServerChooser actually opens its dialog.
     */
    private boolean serverSelected = true;
    /**
     * Null until onServiceConnected runs, which is why every connectSocket call below checks it
     * for null.
     */
    private SocketStatusService socketService;
    private ServiceConnection socketConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogUtil2.debug("SplashActivity", "SocketStatusService Connected");
            serviceBound = true;
            SocketStatusService.LocalBinder binder = (SocketStatusService.LocalBinder) service;
            socketService = binder.getService();
            // With a network, server info is fetched first. Without one, a stored valid login goes
            // straight in; otherwise the only option is to close the app.
            if (NetworkUtils.isNetworkAvailable()) {
                fetchSocketInfo();
            } else if (PreferenceUtil.getBoolean(PreferenceUtil.isLoginStateValidKey, false)) {
                // This path skips the countEnded and serverSelected wait and navigates at once.
                noNetLogin2();
            } else {
                LogUtil2.debug("SplashActivity", "no network no valid user info");
                new android.support.v7.app.AlertDialog.Builder(SplashActivity.this)
                    .setMessage("没有可用的网络，请查看您的网络连接是否正常")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Finishing is the only action offered, because the dialog cannot be
                            // cancelled.
                            finish();
                        }
                    }).setCancelable(false).create().show();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private View rootView;
    /**
     * Set only after a connection is reported, so onDestroy unbinds only a connection that was
     * made.
     */
    private boolean serviceBound;
    /**
     * Static, so it is shared by every instance. getLayoutId sets it and onDestroy resets it; when
     * true, initViews, initData and onResume return early.
     */
    private static boolean testMode = false;

    /**
     * @return 布局资源id
     */
    @Override
    protected int getLayoutId() {
        // This hook runs before the other init hooks, so it decides testMode for them. A launch
        // that carries the test extra finishes at once.
        if (null != getIntent()
                && getIntent().hasExtra("test")) {
            LogUtil2.debug("SplashActivity", "test");
            testMode = true;
            finish();
        } else {
            testMode = false;
        }
        return R.layout.activity_splash;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        if (testMode) {
            return;
        }
        LogUtil2.error("SplashActivity", "CPU_ABI = " + Build.CPU_ABI);
        LogUtil2.error("SplashActivity", "CPU_ABI2 = " + Build.CPU_ABI2);
        Intent intent = getIntent();
        // A deep link whose from query parameter equals the literal compared below records 4 under
        // KEY_OTHER_PLATFORM before any routing happens.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            LogUtil2.error("SplashActivity", "action = " + intent.getAction());
            Uri uri = intent.getData();
            if (uri != null) {
                LogUtil2.error("SplashActivity", "[url] = " + uri.toString());
                if ("tsinghua".equals(uri.getQueryParameter("from"))) {
                    PreferenceUtil.putInt("KEY_OTHER_PLATFORM", 4);
                }
            }
        }

        rootView = findViewById(R.id.fl_root);
        adsImageView = (ImageView) findViewById(R.id.iv_splash_ads);
        countDownView = (CountDownView) findViewById(R.id.cdv_skip);
        progressView = findViewById(R.id.progress);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    protected void initData() {
        if (testMode) {
            return;
        }
        {
            TrainingBiz.initTrainingData2();
            // getCurrentAd receives the launch intent. A null result means no ad is shown.
            final SplashAdsBiz.SplashAd ad = SplashAdsBiz.getInstance().getCurrentAd(getIntent());
            if (ad != null) {
                // The ad appears only after a fixed 1000 ms, so countEnded cannot become true
                // sooner than that delay plus the countdown length.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rootView.setVisibility(View.VISIBLE);
                        if (LogUtil2.isDebugEnabled()) {
                            LogUtil2.debug("SplashActivity", "adsLocalPath = " + ad.imagePath);
                        }
                        adsImageView.setImageURI(Uri.fromFile(new File(ad.imagePath)));
                        // The click handler is attached only when the ad has a link. A click
                        // stores the link and target and stops the countdown; startMainWithJump
                        // later opens the stored link.
                        if (!TextUtils.isEmpty(ad.link)) {
                            adsImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    adsJumpUrl = ad.link;
                                    adsJumpTarget = ad.duration;
                                    countDownView.stop();
                                    AnalyticsReporter.reportStringOp610(String.valueOf(ad.adId));
                                    if (LogUtil2.isDebugEnabled()) {
                                        LogUtil2.debug("SplashActivity", "adsJumpUrl = " + adsJumpUrl);
                                        LogUtil2.debug("SplashActivity", "adsJumpTarget = " + adsJumpTarget);
                                    }
                                }
                            });
                        }
                        // The countdown length is taken from ad.type.
                        countDownView.setSeconds(ad.type);
                        countDownView.setOnCountEndListener(new CountDownView.CountDownListener() {
                            @Override
                            public void onCountEnd(CountDownView countDownView) {
                                countEnded = true;
                                // Zeroing the delay lets enterMainApp2 route without an extra
                                // pause, since the ad already held the screen. Because the field
                                // is static, the zero also carries over to later instances in the
                                // same process.
                                splashDelay = 0;
                                enterMainIfReady();
                            }
                        });
                        countDownView.start();

                        // Starts the ad layer transparent and fades it in over 200 ms.
                        rootView.setAlpha(0f);
                        rootView.animate().alpha(1f).setDuration(200).start();
                    }
                }, 1000L);
            } else {
                // With no ad, the ad layer is hidden and the countdown condition is met at once,
                // so routing waits only on the server result.
                rootView.setVisibility(View.GONE);
                countEnded = true;
            }
        }
    }

    /**
     * Starts a patch download only when the URL is non-empty and its file name is not already in
     * the temp directory. For example, a URL ending in /res_2.zip is skipped when temp/res_2.zip
     * exists. The download result is only logged.
     */
    private void checkResourceUpdate(String resUrl) {
        if (!TextUtils.isEmpty(resUrl)) {
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug("SplashActivity", "resPatchURL = " + resUrl);
            }
            String resFileName = LocalFileUtil.getFileNameFromPath(resUrl);
            File resFile = new File(LocalFileUtil.getTempDir(), resFileName);
            if (LocalFileUtil.getFileNameFromPath(resUrl) != null
                    && !resFile.exists()) {
                LogUtil2.debug("SplashActivity", "check resource update[resource need update]");
                LiveResourceManager.getInstance()
                        .downloadResPatch(this, resUrl,
                                new LiveResourceManager.ResultCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (LogUtil2.isDebugEnabled()) {
                                            LogUtil2.debug("SplashActivity",
                                                    "check resource update[resource updated " + (success ? "success]" : "failed]"));
                                        }
                                    }
                                });
            } else {
                LogUtil2.debug("SplashActivity", "check resource update[resource no need update]");
            }
        } else {
            LogUtil2.debug("SplashActivity", "check resource update[resource no need update]");
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the socket service started in bindSocketService before the default back handling
        // closes the screen.
        stopService(new Intent(SplashActivity.this, SocketStatusService.class));
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceBound) {
            unbindService(socketConnection);
        }
        EventBus.getDefault().unregister(this);
        // Dropping pending runnables keeps a queued ad display or routing step from running after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        // Cancels the version request, which fetchSocketInfo tags with this same string.
        MyApplication.getInstance().getAnalyticsClient().cancelAll("SplashActivity");
        // Resets the shared static flag so a later normal launch is not treated as a test launch.
        testMode = false;
    }

    /**
     * 延迟后根据登录状态进入相应界面
     */
    private void enterMainApp2() {
        LogUtil2.debug("SplashActivity", "enterMainApp() called");
        // The delay is splashDelay: 1000 ms by default, 0 once an ad countdown has ended.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                //应用第一次启动
                LogUtil2.debug("SplashActivity", "handler run");
                // On first launch this clears the first-open flag and the 3.0.6 flag. It then
                // starts login with the guide stacked above it, so the guide shows first and back
                // returns to login.
                if (PreferenceUtil.getBoolean(PreferenceUtil.isFirstOpenKey, true)) {
                    PreferenceUtil.putBoolean(PreferenceUtil.isFirstOpenKey, false);
                    PreferenceUtil.putBoolean("3.0.6", false);
                    Intent guideIntent = new Intent(SplashActivity.this, GuideActivity.class);
                    Intent sinaLoginIntent = new Intent(SplashActivity.this, RegisterAndLoginActivity.class);
                    startActivities(new Intent[]{sinaLoginIntent, guideIntent});
                    finish();
                }
                else if (PreferenceUtil.getBoolean(PreferenceUtil.waitingForSetNewUserInfoKey, false)) {
                    Intent err = new Intent(SplashActivity.this, SetUserInfoActivity.class);
                    startActivity(err);
                    finish();
                } else if (PreferenceUtil.hasKey("KEY_LOGIN_TYPE_IS_SNS") && PreferenceUtil.getBoolean(PreferenceUtil.isLoginStateValidKey, false)) {
                    LogUtil2.debug("SplashActivity", "auto login");
                    loginAndRoute();
                } else {
                    startLoginActivity();
                }
            }
        }, splashDelay);
    }

    /**
     * Starting the service before binding keeps it running beyond this activity's binding until
     * stopService is called. Both intents target the same service.
     */
    private void bindSocketService() {
        Intent serviceIntent = new Intent(this, SocketStatusService.class);
        startService(serviceIntent);
        serviceIntent = new Intent(this, SocketStatusService.class);
        bindService(serviceIntent, socketConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Called from the countdown end, the server chooser and both network callbacks, so whichever
     * condition is met last triggers routing. For example, a server result at 300 ms waits for a
     * countdown that ends at 4000 ms.
     */
    private void enterMainIfReady() {
        if (countEnded && serverSelected) {
            enterMainApp2();
        }
    }

    /**
     * Reports the login source, then either resumes an unfinished activity or routes by the launch
     * intent. Every branch except recovery finishes at the end.
     */
    private void loginAndRoute() {
        LogUtil2.debug("SplashActivity", "loginWithValidInfo");
        AnalyticsReporter.logEventId(this, String.valueOf(MyApplication.getUserProfile().from));
        AnalyticsReporter.reportShortOp104((short) MyApplication.getUserProfile().from);
        final Intent intent;
        if (RecoverActivityStore.isRunningOrNeedRecover2()) {
            LogUtil2.debug("SplashActivity", "恢复到上次未正常完成的活动");
            LogUtil2.debug("SplashActivity", "[liveID] = " + MyApplication.getLivingId());
            LogUtil2.debug("SplashActivity", "RunRecordService==null " + (RunRecordService.instance == null));
            // Stores true when no RunRecordService instance exists at this point.
            PreferenceUtil.putBoolean("KEY_IS_RECOVER_MANULLY", RunRecordService.instance == null);
            intent = new Intent(SplashActivity.this, MainActivity.class);
            intent.putExtra("INTENT_RECOVER", true);
            startActivity(intent);
            finish();
        } else {
            Intent jsonIntent = getIntent();
            if (jsonIntent != null) {
                String action = jsonIntent.getAction();
                // View intents route by query parameter. liveID opens the living room, from=member
                // opens a web page, and anything else opens the whole URI in the web view.
                if (Intent.ACTION_VIEW.equals(action)) {
                    LogUtil2.debug("SplashActivity", "[action] = " + action);
                    Uri uri = jsonIntent.getData();
                    if (uri != null) {
                        LogUtil2.debug("SplashActivity", "[uri] = " + uri.toString());
                        //直播room跳转
                        if (!TextUtils.isEmpty(uri.getQueryParameter("liveID"))) {
                            String liveID = uri.getQueryParameter("liveID");
                            Intent liveIntent = new Intent(SplashActivity.this, LivingRoomActivity.class);
                            liveIntent.putExtra("intent_living_id", liveID);
                            startActivity(liveIntent);
                        }
                        //H5界面跳转 & 会员主页
                        else if (!TextUtils.isEmpty(uri.getQueryParameter("from")) && "member".equals(uri.getQueryParameter("from"))) {
                            String url = uri.getQueryParameter("url");
                            LogUtil2.debug("SplashActivity", "member page url = " + url);
                            // The encrypted user id is appended only when the URL starts with the
                            // base URL of the current environment: serverUrl when
                            // FeatureFlags.enabled is true, downloadUrl otherwise. For example, a
                            // matching url ending ?p=1 becomes ...?p=1&userID=<id>. A null or
                            // non-matching url passes through unchanged.
                            String url2 = url != null && (FeatureFlags.enabled ? url.startsWith(AppConfig.serverUrl) : url.startsWith(AppConfig.downloadUrl)) ? url + "&userID=" + MyApplication.getEncryptedUserId2() : url;
                            LogUtil2.debug("SplashActivity", "url = " + url2);

                            Intent h5Intent = new Intent(SplashActivity.this, WebViewActivity.class);
                            h5Intent.putExtra("url", url2);
                            startActivity(h5Intent);
                        } else {
                            Intent h5Intent = new Intent(SplashActivity.this, WebViewActivity.class);
                            h5Intent.putExtra("url", uri.toString());
                            startActivity(h5Intent);
                        }
                    } else {
                        // A view intent without data falls back to MainActivity.
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    }
                }
                //Push界面跳转
                else {
                    NotifyUtils.clearNotifications(this);
                    // -1 when the extra is absent, as in an ordinary launch, which leads to
                    // startMainWithJump.
                    int pushType = jsonIntent.getIntExtra("INTENT_PUSH_TYPE", -1);
                    // Push types: 3 opens a living room. 1 and 5 open MainActivity with the type
                    // and raise the new-relation count by one. 7 opens a URL and 9 opens
                    // MainActivity with the type. 8 opens the training schedule only when a
                    // current program id is stored.
                    if (pushType == 3) {
                        String liveID = jsonIntent.getStringExtra("INTENT_PUSH_LIVING_ID");
                        jsonIntent.getStringExtra("INTENT_PUSH_NAME");
                        Intent liveIntent = new Intent(SplashActivity.this, LivingRoomActivity.class);
                        liveIntent.putExtra("intent_living_id", liveID);
                        startActivity(liveIntent);
                        AnalyticsReporter.reportPageView(pushType);
                    } else if (pushType == 1 || pushType == 5) {
                        Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                        mainIntent.putExtra("INTENT_PUSH_TYPE", jsonIntent.getIntExtra("INTENT_PUSH_TYPE", 0));
                        MyApplication.setNewRelationUserCount(MyApplication.getNewRelationUserCount() + 1);
                        startActivity(mainIntent);
                        AnalyticsReporter.reportPageView(pushType);
                    } else if (pushType == 7) {
                        String url = jsonIntent.getStringExtra("INTENT_PUSH_URL");
                        Intent h5Intent = new Intent(SplashActivity.this, WebViewActivity.class);
                        h5Intent.putExtra("url", url);
                        startActivity(h5Intent);
                        AnalyticsReporter.reportPageView(pushType);
                    } else if (pushType == 9) {
                        Intent mainIntent = new Intent(this, MainActivity.class);
                        mainIntent.putExtra("INTENT_PUSH_TYPE", jsonIntent.getIntExtra("INTENT_PUSH_TYPE", 0));
                        startActivity(mainIntent);
                        AnalyticsReporter.reportPageView(pushType);
                    } else if (pushType == 8
                            && !TextUtils.isEmpty(PreferenceUtil.getString(PreferenceUtil.currentTrainingProgramIdKey))) {
                        TrainingScheduleActivity.start(this);
                    } else {
                        startMainWithJump();
                    }
                }
            } else {
                startMainWithJump();
            }
            finish();
        }
    }

    /**
     * Does not finish; callers finish afterwards. Without an ad click it opens MainActivity,
     * stacking the guide on top once if the 3.0.6 flag is set. The flag is cleared when it is
     * used.
     */
    private void startMainWithJump() {
        if (adsJumpUrl == null) {
            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            if (PreferenceUtil.getBoolean("3.0.6", false)) {
                PreferenceUtil.putBoolean("3.0.6", false);
                Intent guideIntent = new Intent(SplashActivity.this, GuideActivity.class);
                startActivities(new Intent[]{mainIntent, guideIntent});
            } else {
                startActivity(mainIntent);
            }
        } else {
            // After an ad click, MainActivity sits under the ad target, so leaving the target
            // returns to the main screen.
            Intent[] intents = new Intent[2];
            intents[0] = new Intent(SplashActivity.this, MainActivity.class);
            // Adds a userID query parameter through FormatUtils.appendQuery before the link is
            // opened.
            adsJumpUrl = FormatUtils.appendQuery(adsJumpUrl, "userID=" + MyApplication.getSyncedAtUnused());
            if (adsJumpTarget == 0) {
                intents[1] = new Intent(SplashActivity.this, WebViewActivity.class);
                intents[1].putExtra("url", adsJumpUrl);
            } else {
                intents[1] = new Intent(Intent.ACTION_VIEW);
                intents[1].setData(Uri.parse(adsJumpUrl));
            }
            startActivities(intents);
        }
    }

    /**
     * Uses the same one-time guide stacking as startMainWithJump, but over the login screen. This
     * method also finishes the activity itself.
     */
    private void startLoginActivity() {
        Intent loginIntent = new Intent(SplashActivity.this, RegisterAndLoginActivity.class);
        if (PreferenceUtil.getBoolean("3.0.6", false)) {
            PreferenceUtil.putBoolean("3.0.6", false);
            Intent guideIntent = new Intent(SplashActivity.this, GuideActivity.class);
            startActivities(new Intent[]{loginIntent, guideIntent});
        } else {
            startActivity(loginIntent);
        }
        finish();
    }

    /**
     * Lists production servers, then test servers, each with a label prefix. Picking one records
     * the environment, applies the address and releases the serverSelected wait.
     */
    private void showServerChooser(final ServerInfo serverInfo) {
        if (isFinishing()) {
            return;
        }
        // Holds routing until a choice is made. The dialog cannot be cancelled, so choosing a
        // server is the only way forward.
        serverSelected = false;
        List<String> dist = serverInfo.getDistServers();
        List<String> test = serverInfo.getTestServers();
        final List<String> items = new ArrayList<>();
        if (dist.size() > 0) {
            for (String s : dist) {
                items.add("正式服：" + s);
            }
        }
        if (test.size() > 0) {
            for (String s : test) {
                items.add("测试服：" + s);
            }
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SplashActivity.this);
        builder.setTitle("选择服务器地址");
        builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String ips = items.get(which);
                // The two labels differ in their first character, which is enough to tell
                // production from test.
                if (ips.startsWith("正")) {
                    FeatureFlags.enabled = false;
                    // Switching away from the stored environment invalidates the saved login, so
                    // enterMainApp2 will skip auto login.
                    if (FeatureFlags.enabled != PreferenceUtil.getBoolean(PreferenceUtil.isTestKey, false)) {
                        PreferenceUtil.putBoolean(PreferenceUtil.isLoginStateValidKey, false);
                    }
                    PreferenceUtil.putBoolean(PreferenceUtil.isTestKey, false);
                } else {
                    FeatureFlags.enabled = true;
                    if (FeatureFlags.enabled != PreferenceUtil.getBoolean(PreferenceUtil.isTestKey, false)) {
                        PreferenceUtil.putBoolean(PreferenceUtil.isLoginStateValidKey, false);
                    }
                    PreferenceUtil.putBoolean(PreferenceUtil.isTestKey, true);
                }

                // Splits at the first full-width colon of the label. For example, 测试服：host:9000
                // gives host:9000, because the ASCII colon is a different character.
                int index = ips.indexOf("：");
                String selectedServer = ips.substring(index + 1);
                ConnectionConfig.setIps(selectedServer, FeatureFlags.enabled);
                ConnectionConfig.setLiveShareUrlInfo2(serverInfo);
                if (socketService != null) {
                    socketService.connectSocket();
                }
                serverSelected = true;
                enterMainIfReady();
            }
        });
        builder.setCancelable(false).create().show();
    }

    /**
     * Fetches version info from ConnectionConfig.versionUrl with caching off, a 5000 ms timeout
     * and no retries. The request is tagged so onDestroy can cancel it.
     */
    private void fetchSocketInfo() {
        String url = ConnectionConfig.versionUrl;
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("SplashActivity", "[get socket info url]=" + url);
        }
        SocketInfoCallback listener = new SocketInfoCallback(this);
        StringRequest request = new StringRequest(Request.Method.GET, url, listener, listener);
        request.setShouldCache(false);
        request.setTag("SplashActivity");
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
        MyApplication.getInstance().getAnalyticsClient().add(request);
    }

    /**
     * Holds the activity weakly so a pending request does not keep a destroyed screen in memory.
     * Once the activity is gone or finishing, each callback only logs.
     */
    private static class SocketInfoCallback implements Response.ErrorListener, Response.Listener<String> {
        private WeakReference<SplashActivity> activityRef;

        SocketInfoCallback(SplashActivity splashActivity) {
            activityRef = new WeakReference<>(splashActivity);
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            SplashActivity splashActivity = activityRef.get();
            if (splashActivity != null && !splashActivity.isFinishing()) {
                if (LogUtil2.isErrorEnabled()) {
                    LogUtil2.error("SplashActivity", "volley request error", volleyError);
                }
                // On failure, a stored production socket address is preferred, then a stored test
                // address. The matching environment flag is restored and routing continues; with
                // neither stored, the retry dialog is shown.
                if (PreferenceUtil.hasKey("KEY_SOCKET_IP_DIST")) {
                    FeatureFlags.enabled = false;
                    PreferenceUtil.putBoolean(PreferenceUtil.isTestKey, false);
                    if (splashActivity.socketService != null) {
                        splashActivity.socketService.connectSocket();
                    }
                    splashActivity.enterMainIfReady();
                } else if (PreferenceUtil.hasKey("KEY_SOCKET_IP_TEST")) {
                    FeatureFlags.enabled = true;
                    PreferenceUtil.putBoolean(PreferenceUtil.isTestKey, true);
                    if (splashActivity.socketService != null) {
                        splashActivity.socketService.connectSocket();
                    }
                    splashActivity.enterMainIfReady();
                } else {
                    splashActivity.showNetworkError();
                }
            } else {
                LogUtil2.debug("SplashActivity", "SplashActivity has been null");
            }
        }

        @Override
        public void onResponse(String response) {
            SplashActivity splashActivity = activityRef.get();
            if (splashActivity != null && !splashActivity.isFinishing()) {
                LogUtil2.debug("SplashActivity", "version jsp = " + response);
                ServerInfo serverInfo = ServerInfo.parse(response);
                // An empty version covers both unparseable text and a response without that key.
                // In either case the server lists, which may be null, are never read.
                if (TextUtils.isEmpty(serverInfo.getVersion())) {
                    splashActivity.showNetworkError();
                } else {
                    UpdateUtil.setUpdateInfo2(serverInfo.getVersion(),
                            serverInfo.getFeatures(),
                            serverInfo.getUpdateUrl());
                    // Only production servers: the first one is used without asking. Any test
                    // server: the chooser is shown, even when the production list is empty. Both
                    // lists empty: the error dialog is shown.
                    if (serverInfo.getTestServers().isEmpty()
                            && !serverInfo.getDistServers().isEmpty()) {
                        FeatureFlags.enabled = false;
                        PreferenceUtil.putBoolean(PreferenceUtil.isTestKey, false);
                        ConnectionConfig.setIps(serverInfo.getDistServers().get(0), false);
                        if (splashActivity.socketService != null) {
                            splashActivity.socketService.connectSocket();
                        }
                        splashActivity.checkResourceUpdate(serverInfo.getResPatchUrl());
                        splashActivity.enterMainIfReady();
                    } else if (!serverInfo.getTestServers().isEmpty()) {
                        // The resource check starts before the dialog, so the patch download does
                        // not wait for the user's choice.
                        splashActivity.checkResourceUpdate(serverInfo.getResPatchUrl());
                        splashActivity.showServerChooser(serverInfo);
                    } else {
                        splashActivity.showNetworkError();
                    }
                }
            } else {
                LogUtil2.debug("SplashActivity", "SplashActivity has been null");
            }
        }
    }

    /**
     * Offline entry restores the environment flag saved at the last server choice and marks the
     * socket service as not running. It then opens MainActivity, in recover mode when needed.
     */
    private void noNetLogin2() {
        LogUtil2.debug("SplashActivity", "noNetLogin() called with: ");
        FeatureFlags.enabled = PreferenceUtil.getBoolean(PreferenceUtil.isTestKey, false);
        SocketStatusService.isRunning = false;
        if (RecoverActivityStore.isRunningOrNeedRecover2()) {
            LogUtil2.debug("SplashActivity", "恢复到上次未正常完成的活动");
            LogUtil2.debug("SplashActivity", "[liveID] = " + MyApplication.getLivingId());
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            intent.putExtra("INTENT_RECOVER", true);
            startActivity(intent);
            finish();
        } else {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    }

    /**
     * Retry repeats the version request and cancel closes the screen. Nothing is shown if the
     * activity is already finishing.
     */
    private void showNetworkError() {
        if (isFinishing()) {
            return;
        }

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(R.string.msg_fail_to_get_data_from_net)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    fetchSocketInfo();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .setCancelable(false)
            .create()
            .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (testMode) {
            return;
        }
        // Each resume starts and binds the service. The connection callback then triggers the
        // version fetch or the offline entry.
        bindSocketService();
    }
}
