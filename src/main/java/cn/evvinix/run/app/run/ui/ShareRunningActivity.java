/*
 * Pre-run screen: it shows a live-tracking share panel, a living-map visibility switch, a GPS
 * accuracy indicator and a heart-rate readout, then starts the run. initData starts AMap location
 * updates and registers for EventBus heart-rate events. Each location fix stores its accuracy in
 * gpsAccuracy, and startRun reads it to decide whether to warn before asking the server to start.
 * Every start outcome leads to goToPrepareRun, which sets navigatedToPrepare; without that flag,
 * onDestroy sends a stop request and clears the stored activity and living ids, and location
 * updates are released in onDestroy either way.
 */
package cn.evvinix.run.app.run.ui;

import com.nostra13.universalimageloader.core.ImageLoader;

import android.support.v7.app.AlertDialog;
import de.greenrobot.event.EventBus;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.run.biz.GpsManager;
import cn.evvinix.run.app.run.config.RunConfig;
import cn.evvinix.run.customviews.CustomAlertDialog;
import cn.evvinix.run.customviews.LevelDotsView;
import cn.evvinix.run.heartrate.model.ConnectionEvent;
import cn.evvinix.run.heartrate.model.HeartRate;
import cn.evvinix.run.message.GpsAccuracyStatistic;
import cn.evvinix.run.message.StartActivityRequest;
import cn.evvinix.run.message.StartActivityResponse;
import cn.evvinix.run.message.StopActivityRequest;
import cn.evvinix.run.message.StopActivityResponse;
import cn.evvinix.run.message.UpdateActivityRequest;
import cn.evvinix.run.message.UpdateActivityResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.thirdsocial.QqHelper;
import cn.evvinix.run.thirdsocial.WeiboHelper;
import cn.evvinix.run.thirdsocial.WeixinHelper;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.FeatureFlags;
import cn.evvinix.run.utils.GPSUtil;
import cn.evvinix.run.utils.LoadingProxy;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.List;

/**
 * 跑前设置
 */
public class ShareRunningActivity extends BaseActivity {
    /**
     * Bound in initViews; its checked state mirrors KEY_LIVING_MAP_VISIBLE and is sent as the map
     * flag (1 or 0) in the update request.
     */
    private SwitchCompat livingMapSwitch;
    /**
     * Share texts taken from the launching intent with "%@" replaced by the nickname; the session
     * pair feeds only the share with code 2, the timeline pair feeds codes 1, 3 and 4, and all
     * four are forwarded to PrepareRunActivity.
     */
    private String sessionTitle, sessionDesc;
    private String timelineTitle, timelineDesc;
    /**
     * Set only by goToPrepareRun; onDestroy uses it to tell a hand-off to the run screen from
     * simply leaving, and sends the stop request only in the second case.
     */
    private boolean navigatedToPrepare = false;
    private TextView heartRateView;
    private LevelDotsView gpsStatusIndicator;
    /**
     * Obtained in initLocation and used only to ask whether the GPS provider is enabled; it stays
     * null if initLocation threw before assigning it.
     */
    private LocationManager locationManager;
    /**
     * 高德定位
     */
    public AMapLocationClient locationClient = null;
    /**
     * Created once in startLocating and dropped together with the client in stopLocating, so a
     * later start builds a new one.
     */
    private AMapLocationListener locationListener;
    /**
     * Latest accuracy reported by the location listener; it is 0.0f until the first fix arrives,
     * and startRun treats 0.0f as no GPS signal.
     */
    private float gpsAccuracy;

    /**
     * Shares the live-tracking page to the platform chosen by code, as mapped in onClick: 1
     * tv_weibo, 2 tv_weixin, 3 tv_weixin_timeline, 4 tv_qq; any other code does nothing. Each
     * branch also reports a share name and a (1, n) short-int analytics event.
     */
    private void shareToPlatform(int event) {
        // The thumbnail is the image cached on disk under "<userid>_2.jpg"; for user id 42 the key
        // is "42_2.jpg". QQ receives this file name instead of the decoded bitmap.
        final String fileName = String.format("%s_2.jpg", MyApplication.getUserProfile().userid);
        Bitmap bitmapS;
        try {
            // Any exception while looking up or decoding the cached file, and also a null decode
            // result, falls back to the bundled icon_share drawable, so bitmapS is always assigned
            // before the share.
            bitmapS = BitmapFactory.decodeFile(ImageLoader.getInstance().getDiskCache().get(fileName).getAbsolutePath());
            if (bitmapS == null) {
                bitmapS = BitmapFactory.decodeResource(getResources(),
                        R.drawable.icon_share);
            }
        } catch (Exception e) {
            bitmapS = BitmapFactory.decodeResource(getResources(),
                    R.drawable.icon_share);
        }
        if (event == 1) {
            WeiboHelper.shareWebpage(this, buildShareUrl(), timelineTitle, timelineDesc, bitmapS);
            AnalyticsReporter.reportShare(this, "Weibo");
            AnalyticsReporter.reportShortIntEvent((short) 1, 3);
        } else if (event == 2) {
            WeixinHelper.shareWebpageTimeline(buildShareUrl(), sessionTitle, sessionDesc, bitmapS);
            AnalyticsReporter.reportShare(this, "Wechat_session");
            AnalyticsReporter.reportShortIntEvent((short) 1, 1);
        } else if (event == 3) {
            WeixinHelper.shareWebpageSession(buildShareUrl(), timelineTitle, timelineDesc, bitmapS);
            AnalyticsReporter.reportShare(this, "Wechat_timeline");
            AnalyticsReporter.reportShortIntEvent((short) 1, 2);
        } else if (event == 4) {
            QqHelper.shareWebPageWithImageToQq(this, buildShareUrl(), timelineTitle, timelineDesc, fileName);
            AnalyticsReporter.reportShare(this, "QQ");
            AnalyticsReporter.reportShortIntEvent((short) 1, 4);
        }
    }

    private void openSettings() {
        startActivity(new Intent(this, PreRunSettingActivity.class));
    }

    /**
     * Prefers the stored living id and falls back to MyApplication.getLivingId when the stored one
     * is null or empty. FeatureFlags.enabled picks the dist=0 host, otherwise the dist=1 host is
     * used; for id "abc" with the flag off the link ends in "dist=1&liveID=abc".
     */
    private String buildShareUrl() {
        String livingId = MyApplication.getStoredLivingId();
        if (TextUtils.isEmpty(livingId)) {
            livingId = MyApplication.getLivingId();
        }
        if (FeatureFlags.enabled) {
            return String.format("http://www.livetrack.example/html/liveEntry.jsp?dist=0&liveID=%s", livingId);
        }
        return String.format("http://dist.livetrack.example/html/liveEntry.jsp?dist=1&liveID=%s", livingId);
    }

    /**
     * Runs on every change of the switch, including a change made by setChecked in onResume. The
     * tip is shown while KEY_SHOW_MAP_VISIBILITY_TIP reads true (its default) and the key is then
     * set to false, so it appears once; the switch state is saved on every call.
     */
    private void onLivingMapStateChanged() {
        if (PreferenceUtil.getBoolean(PreferenceUtil.KEY_SHOW_MAP_VISIBILITY_TIP, true)) {
            CustomAlertDialog.Builder customDialogBuilder = new CustomAlertDialog.Builder(this);
            customDialogBuilder.setIcon(R.drawable.img_tips_hide_running_map);
            customDialogBuilder.setMessage(getString(R.string.msg_set_map_visibility_before_running));
            customDialogBuilder.setPositiveButton(R.string.i_see, null).create().show();
            PreferenceUtil.putBoolean(PreferenceUtil.KEY_SHOW_MAP_VISIBILITY_TIP, false);
        }
        PreferenceUtil.putBoolean(PreferenceUtil.KEY_LIVING_MAP_VISIBLE, livingMapSwitch.isChecked());
    }

    /**
     * 发送数据
     */
    private void sendUpdateActivity() {
        LogUtil2.debug("ShareRunningActivity", "sendUpdateActivityReq()");
        // The map flag byte is 1 when the switch is on and 0 when off; the activity id comes from
        // MyApplication.
        UpdateActivityRequest updateActivityReq = new UpdateActivityRequest(MyApplication.getActivityId(), (byte) (livingMapSwitch.isChecked() ? 1 : 0));

        // Both callbacks have empty bodies, so neither a timeout nor any response changes this
        // screen.
        updateActivityReq.setListener(new cn.evvinix.run.net.TimeoutListener<UpdateActivityResponse>("ShareRunningActivity") {

            @Override
            public void onTimeout() {

            }


            @Override
            public void onResponse(UpdateActivityResponse response) {
                if (response.getErrCode() == 0) {

                }
            }
        });

        // The request is passed to the inherited unregisterEvent, the same call uploadRunRecord
        // uses for its stop request.
        unregisterEvent(updateActivityReq);
    }

    /**
     * Returns false when locationManager is null, for example after initLocation failed, so
     * startRun then shows the GPS dialog.
     */
    private boolean isGpsEnabled() {
        if (locationManager != null) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Three outcomes: GPS provider off shows GpsManager's dialog and starts nothing; GPS on but
     * gpsAccuracy still 0.0f shows a no-signal warning whose button still requests the start;
     * otherwise the start is requested at once.
     */
    private void startRun() {
        //start run
        if (isGpsEnabled()) {
            if (gpsAccuracy == 0.0f) {

                new AlertDialog.Builder(ShareRunningActivity.this).setTitle("检测到无GPS信号").setMessage("请确保GPS权限对跑跑开放，并移动到室外空旷处,以保证记录准确").setPositiveButton(R.string.i_see, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface localDialogInterface, int paramAnonymousInt) {
                        requestStartActivity();
                    }
                }).create().show();
            } else {
                requestStartActivity();
            }

        } else {
            GpsManager.showGpsDialog(ShareRunningActivity.this);
        }
    }

    /**
     * 请求开始这个事件
     */
    private void requestStartActivity() {
        // Arguments: the current living id, two empty strings, KEY_START_ACTIVITY_FLAG (default
        // true) and false.
        StartActivityRequest startActivityRequest = new StartActivityRequest(MyApplication.getLivingId(), "", "", PreferenceUtil.getBoolean(PreferenceUtil.KEY_START_ACTIVITY_FLAG, true), false);


        // Every path, whether timeout, errCode 0 or a non-zero errCode, ends in goToPrepareRun, so
        // a failed start never keeps the user here. Only errCode 0 also saves whether
        // accelerometer data must be kept (saveAccelerometerDatum == 1) and copies recordTimeMax
        // into RunConfig.timeoutMillis.
        LoadingProxy loadingProxy = LoadingProxy.create(startActivityRequest, new TimeoutListener<StartActivityResponse>("ShareRunningActivity") {
            @Override
            public void onTimeout() {
                goToPrepareRun();
            }


            @Override
            public void onResponse(StartActivityResponse response) {
                LogUtil2.debug("ShareRunningActivity", "[StartActivityResponse] = " + response.toJson());
                if (response.getErrCode() == 0) {
                    PreferenceUtil.putBoolean("KEY_IS_NEED_SAVE_ACCE_DATA", response.getSaveAccelerometerDatum() == 1 ? true : false);//保存传感器数据
                    RunConfig.timeoutMillis = response.getRecordTimeMax();
                    goToPrepareRun();
                } else {
                    goToPrepareRun();

                }
            }
        });
        // The proxy wraps the callback: it becomes the request's listener and is shown on this
        // screen, with a timeout of 3 in the units LoadingProxy uses.
        loadingProxy.setTimeout(3L);
        startActivityRequest.setListener(loadingProxy);
        loadingProxy.show(ShareRunningActivity.this);

        // Sent right after the start request is shown, without waiting for its response.
        sendUpdateActivity();
    }

    /**
     * Forwards the four share texts and the incoming run_type (0 when absent). navigatedToPrepare
     * must be set before finish so that onDestroy skips uploadRunRecord.
     */
    private void goToPrepareRun() {
        Intent prepareIntent = new Intent(this, PrepareRunActivity.class);
        prepareIntent.putExtra("create_activity_title_session", sessionTitle);
        prepareIntent.putExtra("create_activity_desc_session", sessionDesc);
        prepareIntent.putExtra("create_activity_title_timeline", timelineTitle);
        prepareIntent.putExtra("create_activity_desc_timeline", timelineDesc);
        prepareIntent.putExtra("run_type",getIntent().getIntExtra("run_type", 0));
        startActivity(prepareIntent);
        navigatedToPrepare = true;
        finish();
    }

    /**
     * Closes the live activity when the screen is left without starting: shows progress, sends a
     * stop request with the sorted GPS accuracy statistics, and at once resets the activity id to
     * 0 and both living ids to "", without waiting for the answer; FinishOnResultCallback
     * dismisses the progress on either outcome.
     */
    private void uploadRunRecord() {
        DialogUtil.showProgress(this);
        String livingId = MyApplication.getLivingId();
        List<GpsAccuracyStatistic> array = GPSUtil.sortedGpsAccuracyStatisticsArray();
        StopActivityRequest stopActivityRequest = new StopActivityRequest(livingId, null, null, true, array, "", null);
        stopActivityRequest.setListener(new ShareRunningActivity.FinishOnResultCallback("ShareRunningActivity"));
        unregisterEvent(stopActivityRequest);

        MyApplication.setActivityId(0L);
        MyApplication.setLivingId("");
        MyApplication.setStoredLivingId("");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share_running;
    }

    @Override
    protected void initViews(final Bundle savedInstanceState) {
        // Replaces every "%@" in the four share texts with the nickname, or with "" when there is
        // no profile; "%@ is running" with nickname "runner" becomes "runner is running". Null or
        // empty extras are left as they are.
        Intent intent = getIntent();
        if (intent != null) {
            String nickName = "";
            if (MyApplication.getUserProfile() != null)
                nickName = MyApplication.getUserProfile().nickname;
            sessionTitle = intent.getStringExtra("create_activity_title_session");
            if (!TextUtils.isEmpty(sessionTitle))
                sessionTitle = sessionTitle.replace("%@", nickName);
            sessionDesc = intent.getStringExtra("create_activity_desc_session");
            if (!TextUtils.isEmpty(sessionDesc))
                sessionDesc = sessionDesc.replace("%@", nickName);
            timelineTitle = intent.getStringExtra("create_activity_title_timeline");
            if (!TextUtils.isEmpty(timelineTitle))
                timelineTitle = timelineTitle.replace("%@", nickName);
            timelineDesc = intent.getStringExtra("create_activity_desc_timeline");
            if (!TextUtils.isEmpty(timelineDesc))
                timelineDesc = timelineDesc.replace("%@", nickName);
        }
        // These views route to onClick below; the switch reports through its own change listener
        // instead.
        findViewById(R.id.tv_weibo).setOnClickListener(ShareRunningActivity.this);
        findViewById(R.id.tv_weixin).setOnClickListener(ShareRunningActivity.this);
        findViewById(R.id.tv_weixin_timeline).setOnClickListener(ShareRunningActivity.this);
        findViewById(R.id.tv_qq).setOnClickListener(ShareRunningActivity.this);
        findViewById(R.id.btn_start_run).setOnClickListener(ShareRunningActivity.this);
        livingMapSwitch = (SwitchCompat) findViewById(R.id.ctv_living_map_state);
        livingMapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onLivingMapStateChanged();
            }
        });

        // Opens the warm-up pages sliding in from the bottom; WarmupActivity.finish plays the
        // matching slide-out.
        findViewById(R.id.btn_warmup_sports).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ShareRunningActivity.this, WarmupActivity.class));
                overridePendingTransition(R.anim.slide_in_from_bottom_with_interpolator, R.anim.activity_plain_exit);
            }
        });
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle(R.string.setting_before_run);
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The right panel holds the settings icon, heart-rate text and GPS indicator; it is added
        // at the toolbar's end, vertically centred, with 16dp right padding, and -2 is
        // WRAP_CONTENT for both sizes.
        View rightView = LayoutInflater.from(this).inflate(R.layout.layout_share_right_info_panel,
                titleBar.getRightCustomLayout(), false);
        rightView.findViewById(R.id.iv_running_setting).setOnClickListener(ShareRunningActivity.this);
        heartRateView = (TextView) rightView.findViewById(R.id.tv_heart_rate);
        gpsStatusIndicator = (LevelDotsView) rightView.findViewById(R.id.gps_status_indicator);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL);
        rightView.setPadding(
                0,
                0,
                DisplayUtils.dpToPx(this, 16),
                                  0
        );
        titleBar.addView(rightView, layoutParams);

    }

    /**
     * Starts location updates, registers for heart-rate events (unregistered in onDestroy), and
     * logs the permission state.
     */
    @Override
    protected void initData() {

        initLocation();
        EventBus.getDefault().register(this);
        checkLocationPermissions();

    }

    /**
     * Share views map to shareToPlatform codes 1 to 4; iv_running_setting is the icon in the
     * title-bar panel built in initTitleBar.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start_run:
                startRun();
                break;
            case R.id.iv_running_setting:
                openSettings();
                break;
            case R.id.tv_weixin:
                shareToPlatform(2);
                break;
            case R.id.tv_weixin_timeline:
                shareToPlatform(3);
                break;
            case R.id.tv_weibo:
                shareToPlatform(1);
                break;
            case R.id.tv_qq:

                shareToPlatform(4);
                break;
            case R.id.ctv_living_map_state:
                onLivingMapStateChanged();
                break;
            default:
                break;
        }
    }

    /**
     * uploadRunRecord runs only when the screen was not left through goToPrepareRun; location is
     * released in both cases.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(ShareRunningActivity.this);
        if (!navigatedToPrepare) {
            uploadRunRecord();
        }
        releaseLocation();
        DialogUtil.dismissProgress();
    }

    /**
     * Closes the screen once the stop request either times out or answers, ignoring the response
     * content; progress is dismissed first.
     */
    private final class FinishOnResultCallback extends cn.evvinix.run.net.TimeoutListener<StopActivityResponse> {
        private FinishOnResultCallback(Object tag) {
            super(tag);
        }

        @Override
        public void onTimeout() {
            DialogUtil.dismissProgress();
            finish();
        }


        @Override
        public void onResponse(StopActivityResponse response) {
            DialogUtil.dismissProgress();
            finish();
        }
    }

    /**
     * EventBus delivers these on the main thread; a disconnect hides the heart-rate text, and the
     * next HeartRate event shows it again.
     */
    public void onEventMainThread(ConnectionEvent event) {
        if (!event.connected) {
            heartRateView.setVisibility(View.GONE);
        }
    }
    public void onEventMainThread(HeartRate event) {
        event.getRate();
        if (heartRateView.getVisibility() != View.VISIBLE) {
            heartRateView.setVisibility(View.VISIBLE);
        }
        // The rate is shown as a plain decimal integer, so 152 becomes "152".
        heartRateView.setText(String.format("%d", event.getRate()));
    }
    @Override
    protected void onResume() {
        // Restores the switch from KEY_LIVING_MAP_VISIBLE (default off); if this changes its
        // state, the change listener runs onLivingMapStateChanged.
        super.onResume();
        livingMapSwitch.setChecked(PreferenceUtil.getBoolean(PreferenceUtil.KEY_LIVING_MAP_VISIBLE, false));
    }



    @Override
    protected void onStop() {
        super.onStop();
        gpsStatusIndicator.stopPulse();
    }

    //**************************************************高德定位有关*******************************************************************
    /**
     * 初始化定位
     */
    private void initLocation() {
        LogUtil2.debug("ShareRunningActivity", "init location");
        // Any exception while getting the location service or starting AMap shows a non-cancelable
        // permission dialog whose button only closes it; locationManager may then stay null.
        try {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            startLocating();
        } catch (Exception e) {
            new AlertDialog.Builder(ShareRunningActivity.this).setMessage("请在权限管理中允许跑跑使用GPS定位,跑跑才能正常记录").setPositiveButton(R.string.i_see, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface localDialogInterface, int paramAnonymousInt) {
                }
            }).setCancelable(false).create().show();
        }
    }

    /**
     * 开始定位
     */
    private void startLocating() {
        // The client and its options are built only once; later calls reuse the client and just
        // call startLocation again. Options: high-accuracy mode, continuous fixes every 3000 ms,
        // GPS first, active Wi-Fi scan, mock locations off, no address lookup.
        if (locationClient == null) {
            LogUtil2.debug("ShareRunningActivity", "开始定位");
            locationClient = new AMapLocationClient(MyApplication.getInstance());
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationOption.setNeedAddress(false);
            mLocationOption.setOnceLocation(false);
            mLocationOption.setWifiActiveScan(true);
            mLocationOption.setMockEnable(false);
            mLocationOption.setInterval(3000L);
            mLocationOption.setGpsFirst(true);
            locationClient.setLocationOption(mLocationOption);
            if (locationListener == null) {
                locationListener = new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation amapLocation) {
                        LogUtil2.debug("ShareRunningActivity", "onLocationChanged() called with:");
                        Double geoLat = amapLocation.getLatitude();
                        Double geoLng = amapLocation.getLongitude();
                        LogUtil2.debug("ShareRunningActivity", "[provider] = " + amapLocation.getProvider());
                        LogUtil2.debug("ShareRunningActivity", "[accuracy] = " + amapLocation.getAccuracy());
                        LogUtil2.debug("ShareRunningActivity", "[altitude] = " + amapLocation.getAltitude());
                        LogUtil2.debug("ShareRunningActivity", "[geoLat] = " + geoLat);
                        LogUtil2.debug("ShareRunningActivity", "[geoLng] = " + geoLng);
                        // Each fix overwrites gpsAccuracy and maps it to an indicator level
                        // through GpsManager.getAccuracyLevel.
                        gpsAccuracy = amapLocation.getAccuracy();

                        gpsStatusIndicator.setLevel(GpsManager.getAccuracyLevel(gpsAccuracy));
                    }

                };
            }
            locationClient.setLocationListener(locationListener);
        }
        locationClient.startLocation();


    }

    /**
     * 停止定位
     */
    private void stopLocating() {
        // Nulling both client and listener lets startLocating build fresh ones; a second call does
        // nothing because of the null check.
        if (locationClient != null) {
            LogUtil2.debug("ShareRunningActivity", "stopLocation");
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
            locationListener = null;
        }
    }

    /**
     * 释放定位
     */
    private void releaseLocation() {
        stopLocating();
    }

    /**
     * 检查权限
     */
    private void checkLocationPermissions() {
        // Checks both location permissions for package "cn.evvinix.run"; the results are only
        // logged.
        PackageManager packageManager = this.getPackageManager();
        boolean aflPermission = packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, "cn.evvinix.run") == PackageManager.PERMISSION_GRANTED;
        boolean aclPermission = packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, "cn.evvinix.run") == PackageManager.PERMISSION_GRANTED;
        LogUtil2.debug("ShareRunningActivity", "aflPermission==PackageManager.PERMISSION_GRANTED " + aflPermission);
        LogUtil2.debug("ShareRunningActivity", "aclPermission==PackageManager.PERMISSION_GRANTED " + aclPermission);
    }
    //**************************************************高德定位有关end*******************************************************************
}
