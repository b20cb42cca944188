/*
 * Shows one finished run. It resolves the run record from the launching intent, a cache or a
 * network request, draws its route and markers on an AMap view, fills a statistics panel, builds a
 * down-sampled chart of speed, altitude and heart rate, and lists per-kilometre splits. A chart
 * selection comes back through onValueSelected, which moves a position marker over the map and
 * shows the values at that point. Screenshots are taken with the live overlays hidden; the route
 * and markers are then redrawn onto the bitmap through the map projection, and drawWatermark adds
 * the logo, the date and the statistics panel. The result is kept in captureBitmap for sharing or
 * saving until marker visibility changes. checkActivity must run before anything writes to the
 * statistics views, because it inflates them.
 */
package cn.evvinix.run.app.record.ui;

import de.greenrobot.event.EventBus;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.analytics.Analytics;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.record.cache.ActivityCache;
import cn.evvinix.run.app.record.chart.ChartData;
import cn.evvinix.run.app.record.chart.ChartDataItem;
import cn.evvinix.run.app.record.chart.ChartValueSelector;
import cn.evvinix.run.app.record.chart.ChartView;
import cn.evvinix.run.app.record.helper.SnapshotHelper;
import cn.evvinix.run.app.record.marker.RecordMarkerLoader;
import cn.evvinix.run.app.record.model.MarkerItemData;
import cn.evvinix.run.app.record.model.SnapshotItem;
import cn.evvinix.run.app.run.event.RunStateEvent;
import cn.evvinix.run.customviews.AlertDialogBuilder;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ActivityDetailRequest;
import cn.evvinix.run.message.ActivityMetricsBean;
import cn.evvinix.run.message.ActivitySnapshotsBean;
import cn.evvinix.run.message.EmotionStatisticBean;
import cn.evvinix.run.message.GeoWayPointBean;
import cn.evvinix.run.message.HeartratePointBean;
import cn.evvinix.run.message.QueryUserRequest;
import cn.evvinix.run.message.SnapshotInfoBean;
import cn.evvinix.run.message.TeletoriumStatisticRequest;
import cn.evvinix.run.message.UpdateActivityRequest;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.service.StopRunningService;
import cn.evvinix.run.share.QqShare;
import cn.evvinix.run.share.WeChatShare;
import cn.evvinix.run.share.WeiboShare;
import cn.evvinix.run.util.BitmapUtil;
import cn.evvinix.run.util.DensityUtil;
import cn.evvinix.run.util.DistanceUtil;
import cn.evvinix.run.util.FileUtil;
import cn.evvinix.run.util.ImageLoadUtil;
import cn.evvinix.run.util.LoadingDialogUtil;
import cn.evvinix.run.util.Log;
import cn.evvinix.run.util.PrefUtil;
import cn.evvinix.run.util.TimeUtil;
import cn.evvinix.run.util.UserNameUtil;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.OnMapScreenShotListener;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class RecordDetail3Activity extends BaseActivity implements ChartValueSelector {

    private static final String TAG = "RecordDetail3Activity";

    /**
     * Upper bound on chart items: a run with more way points is averaged down to this many items
     * in buildChartData.
     */
    private static final int KM_COUNT_LIMIT = 50;
    /**
     * Padding in pixels passed to the camera update in zoomToBounds.
     */
    private static final int DEFAULT_PADDING = 40;
    /**
     * Route extent read by zoomToBounds as two corners: indices 0 and 1 are the latitude and
     * longitude of one corner, and 2 and 3 those of the other.
     */
    double[] bounds;
    List<GeoWayPointBean> wayPoints;
    /**
     * Route segments. addPolylinesToMap adds them to the map, and drawMarkersAndPolylines projects
     * them again onto screenshots, which reads point 0 of each, so each entry needs at least one
     * point.
     */
    List<PolylineOptions> polylineOptions;
    /**
     * Map markers in loader order; drawMarkersAndPolylines treats the first as the start and the
     * last as the end.
     */
    private List<MarkerItem> markerItems;
    /**
     * Keeps the RunStateEvent for a new record to one post per activity instance, although
     * onResume runs many times.
     */
    private boolean hasPostedEvent;
    int heartRate;
    // 地图元素
    private List<Polyline> polylines;
    /**
     * Raw map screenshot for the public view, with privateMapBitmap its private counterpart.
     * getCaptureBitmap picks one by isPrivate, and captureMap reuses a non-null one instead of
     * taking a new shot.
     */
    Bitmap mapBitmap;
    Bitmap privateMapBitmap;
    String publicShotPath;
    String privateShotPath;
    String reservedPath;
    String reservedText;
    float totalAltitude;
    UserBaseInfoBean userInfo;
    String livingId;
    View livingView;
    int endHeight;
    /**
     * Set in checkActivity: NOT_START_CAPTURE_MAP for the owner's freshly finished run or another
     * user's private run, and NO_NEED_CAPTURE_MAP otherwise.
     */
    CaptureMode captureMode;
    Dialog dialog;
    /**
     * Watermarked image last used for sharing or saving. toggleKmMarkers clears it so that the
     * next share or save renders the new marker state.
     */
    Bitmap captureBitmap;
    private int transparentColor = Color.argb(0, 0, 0, 0);
    /**
     * Half-transparent black (alpha 128 of 255) that setMaskVisible lays over the map;
     * transparentColor removes it.
     */
    private int maskColor = Color.argb(128, 0, 0, 0);
    /**
     * Dashed stroke for dotted route segments: 12 px drawn, 4 px gap, phase 1.
     */
    private PathEffect dashEffect = new DashPathEffect(new float[]{12, 4}, 1);
    /**
     * Rounds the joins of solid route segments with a 20 px radius.
     */
    private PathEffect cornerEffect = new CornerPathEffect(20);
    /**
     * Stays null until buildChartData samples a run of at least 500 m; updateChart hides the chart
     * while it is null.
     */
    private ChartData chartData;
    private long uid;
    private long activityId;
    List<EmotionStatisticBean> emotionStatistics = new ArrayList<>();
    /**
     * Whether km markers show, both on the map and on captured images; toggleKmMarkers flips it.
     */
    boolean showKmMarkers = true;
    ActivityDetailBean activity;
    boolean isMine;
    private ScrollView scrollView;
    LinearLayout bottomLayout;
    FrameLayout contentLayer;
    private FrameLayout maskLayout;
    ImageView shareMapButton;
    ImageView markerToggle;
    private FrameLayout infoContainer;
    private LinearLayout kmListLayout;
    View dividerView;
    private LinearLayout statsLayout;
    ImageView avatarView;
    TextView nicknameView;
    MapView mapView;
    AMap aMap;
    ImageView privacyToggle;
    boolean isNewActivity;
    boolean isPrivate;
    ImageView kmMarkerToggle;
    ImageView mapToggle;
    private ChartView chartView;
    private ImageView currentMarkerView;
    private View noDataView;
    private View chartContainer;
    private View heartRateTitle;
    private View heartRateValue;
    private TextView distanceView;
    private TextView durationView;
    private TextView speedView;
    ImageView trackButton;
    private TextView heartRateView;
    private TextView altitudeView;
    private TextView speedLabel;
    private TextView unitLabel;
    private TextView heartRateLabel;
    private TextView distanceLabel;
    private View menuView;
    /**
     * Scroll view height read in initListeners and used as the start value of the expand
     * animation.
     */
    private int startHeight;
    private ValueAnimator expandAnimator;

    @Override
    protected void initView(Bundle savedInstanceState) {
        // The record may arrive ready-made in the record extra. If not, loadActivity falls back to
        // the cache and then to the network using uid and activity_id, both of which default to 0
        // when absent.
        final Intent intent = getIntent();
        if (intent != null) {
            uid = intent.getLongExtra("uid", 0);
            activityId = intent.getLongExtra("activity_id", 0);
            activity = (ActivityDetailBean) intent.getSerializableExtra("record");
            isNewActivity = intent.getBooleanExtra("is_new_activity", false);
            isPrivate = intent.getBooleanExtra("is_private", false);
            livingId = intent.getStringExtra("living_id");

            Log.d(TAG, String.format(Locale.CHINA, "UID = %d, ActivityID = %d, IsNewActivity = %s, LivingID = %s, IsPrivate = %s",
                    uid, activityId, isNewActivity, livingId, isPrivate));
        }

        noDataView = findViewById(R.id.no_data);
        mapView = (MapView) findViewById(R.id.map_view);
        mapToggle = (ImageView) findViewById(R.id.toggle_map_size);
        markerToggle = (ImageView) findViewById(R.id.btn_toggle_marker);
        shareMapButton = (ImageView) findViewById(R.id.btn_share_map);
        kmMarkerToggle = (ImageView) findViewById(R.id.btn_toggle_km_marker);
        privacyToggle = (ImageView) findViewById(R.id.btn_toggle_private);
        trackButton = (ImageView) findViewById(R.id.btn_track);
        chartContainer = findViewById(R.id.chart_container);

        heartRateTitle = findViewById(R.id.txt_heartrate_title);
        heartRateValue = findViewById(R.id.txt_heartrate_value);
        infoContainer = (FrameLayout) findViewById(R.id.fl_info_container);
        kmListLayout = (LinearLayout) findViewById(R.id.ll_km_list_item);

        chartView = (ChartView) findViewById(R.id.line_chart);

        statsLayout = (LinearLayout) findViewById(R.id.statistics_layout);
        contentLayer = (FrameLayout) findViewById(R.id.content_layer);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        dividerView = findViewById(R.id.statistics_divider);

        maskLayout = (FrameLayout) findViewById(R.id.map_mask);
        currentMarkerView = (ImageView) findViewById(R.id.marker);
        // MapView needs its lifecycle calls forwarded; this call pairs with the onResume, onPause,
        // onSaveInstanceState and onDestroy forwards further down.
        mapView.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_record_detail_3;
    }

    @Override
    protected void setupToolbar() {
        // The first menu item stays hidden until initListeners calls setMenuItemVisible(true), and
        // that call shows it only when isMine.
        toolbar.setMenu(R.menu.save_menu, new ToolbarMenuListener(this));
        toolbar.setLeftViewAsBack(new BackClickListener(this));
        // 默认不可见，在checkActivity才令可见
        toolbar.getMenu().getItem(0).setVisible(false);
    }

    /**
     * 初始化地图
     */
    @Override
    protected void initMapView() {
        initMap();
    }

    /**
     * When no MainActivity instance exists, the main screen is started first, so finishing this
     * page still leaves the main screen open.
     */
    public void closePage() {
        if (MainActivity.instance == null) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        closePage();
    }

    @Override
    public void onClick(View v) {
        // Dialog buttons: btn_save saves the capture, and every other id is treated as a share
        // target and handed to shareTo.
        if (v.getId() == R.id.btn_save) {
            // 点击直接保存
            if (dialog != null) {
                dialog.dismiss();
            }
            saveImage();
        } else {
            // Without a cached capture, a screenshot is taken first; ShareCaptureCallback receives
            // the result together with the clicked view.
            if (captureBitmap == null) {
                LoadingDialogUtil.show(this);
                captureMap(new ShareCaptureCallback(this, v));
            } else {
                shareTo(captureBitmap, v);
            }
        }
    }

    /**
     * Requires activity to be set. Ownership comes from comparing the record's owner id with the
     * logged-in user id. The statistics views are then inflated before setupData writes to them.
     */
    final void checkActivity() {
        Log.d(TAG, "checkActivity");
        Log.d(TAG, "OwnerID = " + activity.ownerID);
        isMine = (activity.ownerID == MyApplication.getUid());
        Log.d(TAG, "Is Mine = " + isMine);

        toolbar.setTitle(TimeUtil.formatDate(activity.startTime));
        final boolean mineAfterRun = isMine && isNewActivity;
        final boolean othersPrivate = !isMine && isPrivate;
        // Example: the owner opening a record right after running (isNewActivity) gets
        // NOT_START_CAPTURE_MAP, and so does a visitor opening a private record; the owner
        // reviewing an old run gets NO_NEED_CAPTURE_MAP.
        captureMode = mineAfterRun || othersPrivate ?
                CaptureMode.NOT_START_CAPTURE_MAP : CaptureMode.NO_NEED_CAPTURE_MAP;
        Log.d(TAG, "MineAfterRun = " + mineAfterRun + ", OthersPrivate = " + othersPrivate);

        initStatisticsView();

        setupData();
    }

    private void initStatisticsView() {
        // Records with heart-rate points use statistics_2, all others statistics_1. Because
        // inflate attaches to infoContainer it returns the container, so the lookups below search
        // everything inflated into it.
        int layoutId = hasHeartRateData() ? R.layout.statistics_2 : R.layout.statistics_1;
        View statisticsView = LayoutInflater.from(this).inflate(layoutId, infoContainer);

        distanceView = (TextView) statisticsView.findViewById(R.id.current_distance);
        durationView = (TextView) statisticsView.findViewById(R.id.current_duration);
        distanceLabel = (TextView) statisticsView.findViewById(R.id.txt_distance_label);
        speedView = (TextView) statisticsView.findViewById(R.id.current_speed);
        speedLabel = (TextView) statisticsView.findViewById(R.id.txt_speed_label);
        altitudeView = (TextView) statisticsView.findViewById(R.id.current_altitude);
        unitLabel = (TextView) statisticsView.findViewById(R.id.txt_unit);
        heartRateView = (TextView) statisticsView.findViewById(R.id.current_heartrate);
        heartRateLabel = (TextView) statisticsView.findViewById(R.id.txt_heartrate_label);
        avatarView = (ImageView) statisticsView.findViewById(R.id.avatar);
        nicknameView = (TextView) statisticsView.findViewById(R.id.nickname);
    }

    /**
     * User info, listeners and the whole-run totals are set up directly; statistics loading runs
     * last, as a background task.
     */
    private void setupData() {
        loadUserInfo();
        initListeners();
        resetInfo();
        loadStatistics();
    }

    private void loadUserInfo() {
        // Another user's profile is fetched by uid and handled by UserQueryCallback; the owner's
        // own profile comes from the application's cached user.
        if (!isMine) {
            QueryUserRequest request = new QueryUserRequest(uid);
            request.setListener(new UserQueryCallback(this, TAG));
            sendRequest(request);
        } else {
            MyApplication.displayImage(MyApplication.getUser().iconUrl, avatarView);
            nicknameView.setText(MyApplication.getUser().nickname);
        }
    }

    /**
     * Hides the live markers and polylines so the screenshot holds only the base map. The mask
     * ends up shown, because showMask runs after setMaskVisible(false). CaptureMapRunnable runs
     * 200 ms after these changes.
     */
    final void captureMapThen() {
        setMarkersVisible(false);
        setPolylinesVisible(false);
        setMaskVisible(false);
        showMask();
        CaptureShotCallback callback = new CaptureShotCallback(this);
        mapView.postDelayed(new CaptureMapRunnable(this, callback), 200);
    }

    final void uploadMapSnapshot() {
        Log.d(TAG, "upload2Mapshot");
        // The upload goes straight to StopRunningService only when both screenshot paths are set
        // and both files exist. Otherwise ImageUploadTask first writes the public and private
        // bitmaps as two PNG files.
        if (publicShotPath != null && privateShotPath != null && FileUtil.exists(publicShotPath) && FileUtil.exists(privateShotPath)) {
            StopRunningService.uploadSnapshot(MyApplication.getInstance(), publicShotPath, privateShotPath, livingId);
        } else {
            // 将地图截屏保存到本地
            Log.d(TAG, "upload2Mapshot: 将截图存盘[" + publicShotPath + "][" + privateShotPath + "]");
            new ImageUploadTask().execute(
                    new Bitmap[]{mapBitmap, privateMapBitmap},
                    new String[]{"capture_public.png", "capture_private.png"},
                    new ImageUploadCallback(this));
        }
    }

    private void loadStatistics() {
        Log.d(TAG, "showStatistics");
        // The record, this activity and a callback holder go to a background task, and results
        // come back through StatisticCallbackHolder.
        new StatisticsLoadTask().execute(activity, this, new StatisticCallbackHolder(this));
    }

    /**
     * Polylines go on first, then markers, then the camera fits the route; polylineOptions and
     * bounds must already be filled.
     */
    final void showRoute() {
        addPolylinesToMap(polylineOptions);
        addMarkers();
        zoomToBounds();
    }

    private void addMarkers() {
        List<MarkerItemData> markerDataList = RecordMarkerLoader.loadMarkers(this, activity);
        // The list is reused: each call clears it and refills it from the loader's current marker
        // data.
        if (markerItems == null) {
            markerItems = new ArrayList<>();
        }
        markerItems.clear();
        for (int i = 0; i < markerDataList.size(); i++) {
            MarkerItemData markerData = markerDataList.get(i);
            Marker marker = aMap.addMarker(markerData.options);
            // MarkerItem keeps the map marker together with its type and label, so BitmapUtil can
            // render the same icon when it is drawn onto screenshots.
            markerItems.add(new MarkerItem(marker, markerData.type, markerData.label, markerData.index));
        }
    }

    private void initMap() {
        // Compass, zoom controls, scale controls and all gestures are turned off, so the map stays
        // static until the user interacts through the toolbar buttons. Map-loaded and
        // camera-change events go to listener objects that hold this activity.
        LoadingDialogUtil.show(this, true);
        Log.d(TAG, "初始化地图");
        mapView.setClickable(true);
        aMap = mapView.getMap();
        // Gestures
        aMap.getUiSettings().setCompassEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setScaleControlsEnabled(false);
        aMap.getUiSettings().setAllGesturesEnabled(false);
        // Style
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        aMap.setOnMapLoadedListener(new MapLoadedListener(this));
        CameraChangeListener cameraChangeListener = new CameraChangeListener(this);
        aMap.setOnCameraChangeListener(cameraChangeListener);
    }

    private void initListeners() {
        // The privacy, km-marker and marker toggles are shown only to the owner. The privacy
        // background uses drawable level 1 for private and 0 for public; the km toggle uses level
        // 0 while markers are shown.
        privacyToggle.setVisibility(isMine ? View.VISIBLE : View.GONE);
        kmMarkerToggle.setVisibility(isMine ? View.VISIBLE : View.GONE);
        privacyToggle.getBackground().setLevel(isPrivate ? 1 : 0);
        // The mask covers the map only when the owner views their own private run.
        setMaskVisible(isMine && isPrivate);
        privacyToggle.setOnClickListener(new PrivacyClickListener(this));

        ToolbarClickListener toolbarClickListener = new ToolbarClickListener(this);
        mapToggle.setOnClickListener(toolbarClickListener);
        shareMapButton.setOnClickListener(toolbarClickListener);
        trackButton.setOnClickListener(toolbarClickListener);
        markerToggle.setOnClickListener(toolbarClickListener);
        kmMarkerToggle.setOnClickListener(toolbarClickListener);

        markerToggle.setVisibility(isMine ? View.VISIBLE : View.GONE);
        setMenuItemVisible(true);
        // endHeight comes from a dimension resource and startHeight from the scroll view's current
        // height; both feed the expand animation built on the first expand.
        endHeight = getResources().getDimensionPixelSize(R.dimen.map_expand_height);
        startHeight = scrollView.getHeight();
        aMap.getUiSettings().setAllGesturesEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);
    }

    /**
     * Flips km-marker visibility on the map and in the toggle's drawable level. Dropping
     * captureBitmap forces the next share or save to render with the new setting.
     */
    final void toggleKmMarkers() {
        showKmMarkers = !showKmMarkers;
        kmMarkerToggle.getBackground().setLevel(showKmMarkers ? 0 : 1);
        setMarkersVisible(showKmMarkers);
        captureBitmap = null;
    }

    /**
     * Hides the share and track buttons, keeps scroll and zoom gestures off, and shows the
     * statistics layout before animating. The animator is built once, so later expansions reuse
     * the heights captured the first time; it runs for 300 ms with deceleration, and
     * ExpandValueListener receives each height value.
     */
    final void expandMapView() {
        shareMapButton.setVisibility(View.GONE);
        trackButton.setVisibility(View.GONE);
        aMap.getUiSettings().setScrollGesturesEnabled(false);
        aMap.getUiSettings().setZoomGesturesEnabled(false);
        statsLayout.setVisibility(View.VISIBLE);
        mapView.setClickable(false); // 不让再次点击地图
        if (expandAnimator == null) {
            expandAnimator = ValueAnimator.ofFloat(startHeight, endHeight);
            expandAnimator.setInterpolator(new DecelerateInterpolator());
            expandAnimator.addUpdateListener(new ExpandValueListener(this));
            expandAnimator.addListener(new ExpandAnimatorListener(this));
            expandAnimator.setDuration(300);
        }
        expandAnimator.start();
    }

    /**
     * The matching screenshot must be non-null. Each call redraws the watermark on a fresh copy
     * rather than reusing an earlier result.
     */
    final Bitmap getCaptureBitmap() {
        return drawWatermark(isPrivate ? privateMapBitmap : mapBitmap);
    }

    /**
     * The save/share layout is inflated once and reused; showDialogWith moves it into the shared
     * dialog.
     */
    final void showMenuView() {
        if (menuView == null) {
            menuView = LayoutInflater.from(this).inflate(R.layout.save_capture_dialog_layout, null);
        }
        showDialogWith(menuView);
    }

    final void showLivingView() {
        if (livingView == null) {
            livingView = LayoutInflater.from(this).inflate(R.layout.living_dialog_layout, null);
        }

        // With no livingId, the map is captured first and LivingMapCallback takes over; with a
        // livingId, the dialog opens at once.
        if (TextUtils.isEmpty(livingId)) {
            captureMap(new LivingMapCallback(this));
        } else {
            showDialogWith(livingView);
        }
    }

    /**
     * Needs livingView inflated by showLivingView. The no-emotion text is hidden only when
     * statistics exist; with none, the emotion row and nickname triangle are hidden instead.
     */
    final void bindEmotionView() {
        TextView textView = (TextView) livingView.findViewById(R.id.txt_no_emotion);
        LinearLayout emotionsLayout = (LinearLayout) livingView.findViewById(R.id.emotions);
        RoundedImageView avatar = (RoundedImageView) livingView.findViewById(R.id.user_avatar);
        ImageView nicknameTriangle = (ImageView) livingView.findViewById(R.id.nickname_triangle);
        TextView nickname = (TextView) livingView.findViewById(R.id.txt_living_nickname);

        if (emotionStatistics.isEmpty()) {
            emotionsLayout.setVisibility(View.GONE);
            nicknameTriangle.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.GONE);
            emotionsLayout.removeAllViews();
            for (EmotionStatisticBean emotionStatisticBean : emotionStatistics) {
                // An emotion value that is not a number falls back to 0, so the item is still
                // shown rather than skipped.
                int emotion = 0;
                try {
                    emotion = Integer.valueOf(emotionStatisticBean.emotion);
                } catch (Exception ignored) {
                }
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Weight 1 on every item splits the row width evenly across the emotions.
                layoutParams.weight = 1;
                emotionsLayout.addView(createEmotionItem(emotion, emotionStatisticBean.count, emotionsLayout), layoutParams);
            }
            // Without userInfo, the avatar and nickname are left as they are and get no click
            // handler.
            if (userInfo != null) {
                MyApplication.loadImage(userInfo.iconUrl, avatar);
                nickname.setText(UserNameUtil.getName(userInfo));
                avatar.setOnClickListener(new UserAvatarClickListener(this));
            }
        }
    }

    private void saveImage() {
        if (captureBitmap != null) {
            // The file-name prefix is the start time as month-day-hour-minute, then a privacy
            // suffix and a marker suffix; for example, a private run with markers shown ends in
            // -隐私-有标签.
            String prefix = TimeUtil.format(activity.startTime, "MM-dd-HH-mm") +
                    (isPrivate ? "-隐私" : "-非隐私") + (showKmMarkers ? "-有标签" : "-无标签");
            BitmapUtil.saveImage(this, captureBitmap, prefix);
        } else {
            // The loading dialog stays up while SaveImageCallback receives the new capture.
            LoadingDialogUtil.show(this);
            // capture and save
            captureMap(new SaveImageCallback(this));
        }
    }

    /**
     * Only the owner qualifies, with more than 2140 m and a run inside the date window. Buttons
     * are disabled by distance: above 13140 m all stay enabled, above 5200 m reward 3 is disabled,
     * and otherwise rewards 2 and 3 are. For example, 6000 m disables only reward 3.
     */
    final void showRewardDialog() {
        if (isMine) {
            if (activity.metrics.totalDistance > 2140 && isSpecialDate()) {
                View dialogView = LayoutInflater.from(this).inflate(R.layout.reward_dialog_layout, null);
                Button reward1 = (Button) dialogView.findViewById(R.id.reward_1);
                Button reward2 = (Button) dialogView.findViewById(R.id.reward_2);
                Button reward3 = (Button) dialogView.findViewById(R.id.reward_3);
                Button reward4 = (Button) dialogView.findViewById(R.id.reward_4);
                Button reward5 = (Button) dialogView.findViewById(R.id.reward_5);

                if (activity.metrics.totalDistance > 13140f) {
                    // 全部满足
                } else if (activity.metrics.totalDistance > 5200f) {
                    reward3.setEnabled(false);
                } else if (activity.metrics.totalDistance > 2140f) {
                    reward2.setEnabled(false);
                    reward3.setEnabled(false);
                }

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setView(dialogView)
                        .create();
                // One listener serves all five buttons and is given the dialog as well.
                RewardDialogListener listener = new RewardDialogListener(this, dialog);
                reward1.setOnClickListener(listener);
                reward2.setOnClickListener(listener);
                reward3.setOnClickListener(listener);
                reward4.setOnClickListener(listener);
                reward5.setOnClickListener(listener);
                dialog.show();
            }
        }
    }

    /**
     * Calendar.MONTH is zero-based, so month 1 is February, and days 11 to 14 pass. Both the run's
     * start time and the current date must fall in that window; for example, a run on the 12th
     * viewed on the 16th returns false.
     */
    private boolean isSpecialDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(activity.startTime);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DATE);
        Log.d(TAG, "month = " + month);
        Log.d(TAG, "day = " + date);
        if (month == 1 && date > 10 && date < 15) {
            // 再检查当前日期
            calendar = Calendar.getInstance();
            month = calendar.get(Calendar.MONTH);
            date = calendar.get(Calendar.DATE);
            Log.d(TAG, "month = " + month);
            Log.d(TAG, "day = " + date);
            if (month == 1 && date > 10 && date < 15) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new bitmap as tall as the screenshot plus the statistics layout. It contains the
     * screenshot with the route and markers redrawn, the logo at top right, the start date in a
     * filled rounded box below the logo, and the rendered statistics layout underneath. The input
     * is copied first because drawing needs a mutable bitmap.
     */
    private Bitmap drawWatermark(Bitmap map) {
        map = map.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap result;
        result = Bitmap.createBitmap(map.getWidth(), map.getHeight() + statsLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.primary));
        paint.setStrokeWidth(DensityUtil.dp2px(this, 1.5f));
        paint.setTextSize(DensityUtil.dp2px(this, 14));
        paint.setDither(true);
        paint.setFilterBitmap(true);
        // The later setters take effect: a 1 dp stroke and 10 dp text are what the date measuring
        // and drawing below use.
        paint.setStrokeWidth(DensityUtil.dp2px(this, 1));
        paint.setTextSize(DensityUtil.dp2px(this, 10));
        Log.d(TAG, "draw drawMarkersAndPolylineOnBitmaps isShowKmMarkers = " + showKmMarkers);
        // Markers are drawn only while showKmMarkers is set, matching the on-map toggle.
        drawMarkersAndPolylines(showKmMarkers, map);
        canvas.drawBitmap(map, 0, 0, paint);

        int horizontalMargin = DensityUtil.dp2px(this, 6);
        Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_text);
        int logoWidth = logoBitmap.getWidth();
        int width = map.getWidth();
        // The logo is right-aligned with a 6 dp margin and sits 12 dp below the top edge.
        canvas.drawBitmap(logoBitmap, width - logoWidth - horizontalMargin, DensityUtil.dp2px(this, 12), paint);
        String timeString = TimeUtil.formatDate(activity.startTime);
        // get date width
        float xPos = width - paint.measureText(timeString) - horizontalMargin;
        // The date is right-aligned like the logo. Its baseline sits at the logo height plus a 14
        // dp gap plus one text size from the top, and the box extends 6 px left of the text and 4
        // px below the baseline.
        int logoToDateGap = DensityUtil.dp2px(this, 14);
        float yPos = logoBitmap.getHeight() + logoToDateGap + paint.getTextSize();
        RectF rectF = new RectF();
        rectF.left = xPos - 6;
        rectF.top = yPos - paint.getTextSize();
        rectF.right = width - horizontalMargin;
        rectF.bottom = yPos + 4;
        canvas.drawRoundRect(rectF, 4, 4, paint);
        // The box is filled in the primary colour first; the paint then switches to white stroke
        // for the text.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawText(timeString, xPos - 3, yPos - 2, paint);

        // statsLayout must already be measured: its measured height sizes both this strip and the
        // result, and the strip is drawn at the screenshot's bottom edge.
        Bitmap statsBitmap = Bitmap.createBitmap(width, statsLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas statsCanvas = new Canvas(statsBitmap);
        statsLayout.draw(statsCanvas);
        canvas.drawBitmap(statsBitmap, 0, map.getHeight(), paint);

        return result;
    }

    /**
     * Inflates without attaching, so the caller can add the view with its own weighted layout
     * params.
     */
    private View createEmotionItem(int emotion, int count, ViewGroup parent) {
        View itemView = LayoutInflater.from(this).inflate(R.layout.emotion_item_layout, parent, false);
        ((TextView) itemView.findViewById(R.id.txt_count)).setText(count + "");
        ImageLoadUtil.setEmotion(((ImageView) itemView.findViewById(R.id.iv_emotion)), emotion);
        return itemView;
    }

    /**
     * kmCount is the 1-based split number, shown as, for example, 3km.
     */
    private View createKmItemView(SnapshotItem snapshotItem, int kmCount) {
        View view = LayoutInflater.from(this).inflate(R.layout.simple_km_list_item_layout, null);
        ((TextView) view.findViewById(R.id.txt_km)).setText(kmCount + "km");
        ((TextView) view.findViewById(R.id.txt_distance)).setText(snapshotItem.getDistanceText());
        ((TextView) view.findViewById(R.id.txt_duration)).setText(snapshotItem.getDurationText());
        ((TextView) view.findViewById(R.id.txt_speed)).setText(snapshotItem.getSpeedText());
        return view;
    }

    /**
     * Opens RecordSnapActivity with the record, the privacy flag, the meter position and a uid of
     * 0 passed as a Long extra.
     */
    private void generateRecordSnap(float meter) {
        Log.d(TAG, "generateRecordSnap() called with: v = [" + meter + "]");
        Intent intent = new Intent(this, RecordSnapActivity.class);
        intent.putExtra("record", activity);
        intent.putExtra("is_private", isPrivate);
        intent.putExtra("uid", Long.valueOf(0L));
        intent.putExtra("meter", meter);
        startActivity(intent);
    }

    /**
     * True only for a non-null, non-empty heart-rate list; geoInfo itself must be non-null.
     */
    private boolean hasHeartRateData() {
        return activity.geoInfo.heartratePoints != null && activity.geoInfo.heartratePoints.size() > 0;
    }

    /**
     * This method only ever makes the heart-rate title and value visible, never hides them. When
     * chart data exists, the chart reports selections back through onValueSelected.
     */
    final void updateChart() {
        buildChartData();
        if (chartData == null) {
            chartContainer.setVisibility(View.GONE);
            chartView.setVisibility(View.GONE);
        } else {
            chartContainer.setVisibility(View.VISIBLE);
            if (hasHeartRateData()) {
                heartRateTitle.setVisibility(View.VISIBLE);
                heartRateValue.setVisibility(View.VISIBLE);
            }
            chartView.setVisibility(View.VISIBLE);
            chartView.setStickResId(R.drawable.marker_mock);
            // 初始化数据并刷新界面
            chartView.setData(chartData);
            chartView.setValueSelector(this);
        }
    }

    /**
     * Only snapshot groups of type 0 are used; their entries are concatenated in group order
     * before SnapshotHelper pairs them with the wayPoints field.
     */
    final void showSnapshots() {
        int listItemIndex = 0;
        List<SnapshotInfoBean> kmSnapshots = new ArrayList<>();
        List<ActivitySnapshotsBean> snapshotList = activity.snapshots;
        if (snapshotList != null) {
            for (int i = 0; i < snapshotList.size(); i++) {
                ActivitySnapshotsBean snapshots = snapshotList.get(i);
                if (snapshots.type == 0) {
                    kmSnapshots.addAll(snapshots.snapshots);
                }
            }
        }
        if (kmSnapshots.size() > 0) {
            kmListLayout.removeAllViews();
            List<SnapshotItem> items = SnapshotHelper.buildSnapshotItems(kmSnapshots, wayPoints);
            // Rows are numbered from 1, so the first row shows 1km.
            for (; listItemIndex < items.size(); listItemIndex++) {
                SnapshotItem item = items.get(listItemIndex);
                View itemView = createKmItemView(item, listItemIndex + 1);
                kmListLayout.addView(itemView, listItemIndex);
            }
        } else {
            // When there is no split data, the no-data view is shown and existing rows are left in
            // place.
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Averages way points into at most KM_COUNT_LIMIT chart items, with step the number of points
     * per item and at least 1. With 120 points, sampleCount is 50 and step is 2.4, so items close
     * at indices 1, 3, 6, 8 and so on, from (int)((k+1)*2.4-1). With 30 points, step is 1 and each
     * point is its own item.
     */
    private void buildChartData() {
        // 小于500米不需要显示图表
        if (activity.metrics.totalDistance < 500f) return;
        // This local list shadows the wayPoints field, so the samples come from the record's own
        // geoInfo.
        List<GeoWayPointBean> wayPoints = activity.geoInfo.wayPoints;
        int pointCount = wayPoints.size();
        // 数据堆积
        int sampleCount = Math.min(pointCount, KM_COUNT_LIMIT);
        float step = Math.max(1f, pointCount / 1f / sampleCount);
        chartData = new ChartData(sampleCount, hasHeartRateData());

        if (Log.isEnabled()) {
            Log.d(TAG, "pointSize = " + pointCount + ", step = " + step);
        }

        List<HeartratePointBean> hrPoints = activity.geoInfo.heartratePoints;
        float currSpeed = 0;
        float averageSpeed;
        int currDuration = 0;
        int averageHeartRate;
        int currHrPointIndex = 0;
        HeartratePointBean prevHrPoint = null;
        GeoWayPointBean prevGeoPoint = null;
        int sampleIndex = 0;
        int currSum = 0;

        float sumAltitudes = 0;
        float averageAltitude;
        for (int originIndex = 0; originIndex < pointCount; originIndex++) {
            GeoWayPointBean geoPoint = wayPoints.get(originIndex);
            // Altitude is summed over every point; duration and speed count only points whose
            // state is 0 or 1.
            sumAltitudes += geoPoint.elevation;
            if (geoPoint.state == 0 || geoPoint.state == 1) {
                // prevGeoPoint moves only at item boundaries, so each point's interval is measured
                // from the last point of the previous item. Before the first boundary, each
                // counted point adds a fixed 10.
                int interval = prevGeoPoint == null ? 10 : geoPoint.duration - prevGeoPoint.duration;
                currDuration += interval;
                // currSpeed accumulates interval times speed, so dividing by currDuration gives a
                // duration-weighted mean speed.
                currSpeed += interval * geoPoint.speed;
            }
            currSum++;
            // An item closes at a step boundary or at the last point, so a trailing remainder
            // still becomes an item.
            if (originIndex == (int) ((sampleIndex + 1) * step - 1) || originIndex == pointCount - 1) {
                ChartDataItem dataItem = new ChartDataItem();
                chartData.items[sampleIndex] = dataItem;
                averageAltitude = sumAltitudes / currSum;
                dataItem.altitude = averageAltitude;
                // An item with no counted points gets speed 0 instead of a division by zero.
                if (currDuration > 0) {
                    averageSpeed = currSpeed / currDuration;
                    dataItem.speed = averageSpeed;
                } else {
                    dataItem.speed = 0;
                }

                if (chartData.hasHeartRate) {
                    // Heart rate is matched at the duration of the item's middle point; for
                    // example, with currSum 3 closing at index 8, that is index 7.
                    int currStepHrDuration = wayPoints.get(originIndex - currSum / 2).duration;
                    // The scan starts at currHrPointIndex, so points already matched by earlier
                    // items are skipped.
                    for (int i = currHrPointIndex; i < hrPoints.size(); i++) {
                        HeartratePointBean currHrPoint = hrPoints.get(i);

                        // A point within 11 of the middle time counts as a hit, and bpm is then
                        // averaged over the neighbours at i-5 to i+4 whose time is within 30.
                        // Point i itself always passes that test, so currHrCount is at least 1.
                        if (Math.abs(currStepHrDuration - currHrPoint.duration) <= 11) {
                            int startIndex = Math.max(0, i - 5);
                            float sumCurrHrBpm = 0;
                            int currHrCount = 0;
                            for (int j = startIndex; j < Math.min(i + 5, hrPoints.size()); j++) {
                                if (Math.abs(hrPoints.get(j).duration - currStepHrDuration) <= 30) {
                                    sumCurrHrBpm += hrPoints.get(j).bpm;
                                    currHrCount++;
                                }
                            }

                            averageHeartRate = (int) (sumCurrHrBpm / currHrCount);
                            dataItem.heartRate = averageHeartRate;
                            if (Log.isEnabled()) {
                                Log.d(TAG, "存在心率点 sampleIndex = " + sampleIndex + ", originIndex = " + originIndex + ", currHrPointIndex = " + currHrPointIndex + ", currStepHrDuration = " + currStepHrDuration + ", currHrPoint.duration = " + currHrPoint.duration + ", , heartrate = " + dataItem.heartRate);
                            }
                            currHrPointIndex = i + 1; // 可以跳过遍历已经用过的心率点
                            prevHrPoint = null;
                            break;
                        } else if (prevHrPoint != null && prevHrPoint.duration < currStepHrDuration && currHrPoint.duration > currStepHrDuration) {
                            averageHeartRate = 0;
                            dataItem.heartRate = averageHeartRate;
                            if (Log.isEnabled()) {
                                Log.d(TAG, "不存在心率点 sampleIndex = " + sampleIndex + ", originIndex = " + originIndex + ", currHrPointIndex = " + currHrPointIndex + ", currStepHrDuration = " + currStepHrDuration + ", currHrPoint.duration = " + currHrPoint.duration + ", heartrate = " + dataItem.heartRate);
                            }
                            currHrPointIndex = i - 1;
                            prevHrPoint = null;
                            break;
                        } else {
                            // The point is remembered so the next iteration can detect a gap
                            // around the middle time. If the list runs out with neither a hit nor
                            // a gap, heartRate keeps the ChartDataItem default.
                            prevHrPoint = hrPoints.get(i);
                        }
                    }
                }

                if (Log.isEnabled()) {
                    Log.d(TAG, "ChartDataItem itemIndex = " + sampleIndex + ", pointIndex = " + originIndex + ", altitude = " + dataItem.altitude + ", speed = " + dataItem.speed + ", heartrate = " + dataItem.heartRate);
                }

                sampleIndex++;
                sumAltitudes = 0;
                currSpeed = 0;

                // With more points than the limit, the method returns once every item is filled,
                // so a later boundary cannot write past the items array.
                if (pointCount > KM_COUNT_LIMIT) {
                    if (sampleIndex >= sampleCount) {
                        return;
                    }
                }

                prevGeoPoint = geoPoint;
                currSum = 0;
                currDuration = 0;
            }
        }
    }

    /**
     * A cached screenshot for the current privacy mode is reused through getCaptureBitmap, and the
     * callback runs at once. Otherwise the overlays are hidden, the mask is shown, and
     * MapShotDelayRunnable runs 200 ms later.
     */
    private void captureMap(OnMapScreenShotListener callback) {
        if (isPrivate && privateMapBitmap != null) {
            callback.onMapScreenShot(getCaptureBitmap());
        } else if (!isPrivate && mapBitmap != null) {
            callback.onMapScreenShot(getCaptureBitmap());
        } else {
            setMarkersVisible(false);
            setPolylinesVisible(false);
            showMask();
            mapView.postDelayed(new MapShotDelayRunnable(this, callback), 200);
        }
    }

    /**
     * Queries statistics for activityId; StatisticCallback is given the runnable along with the
     * response handling.
     */
    private void requestStatistic(Runnable runnable) {
        TeletoriumStatisticRequest request = new TeletoriumStatisticRequest(activityId);
        request.setListener(new StatisticCallback(this, TAG, runnable));
        sendRequest(request);
    }

    private void addPolylinesToMap(List<PolylineOptions> polylineOptionsList) {
        if (polylines == null) {
            polylines = new ArrayList<>();
        }
        Log.d(TAG, "addPolylineToMap");
        for (PolylineOptions options : polylineOptionsList) {
            Polyline polyline = aMap.addPolyline(options);
            // A z-index of 1 places the route above map overlays that have a lower index.
            polyline.setZIndex(1);
            polylines.add(polyline);
        }
    }

    /**
     * Projects the route and markers through the map's current projection and draws them onto
     * every given bitmap, so each bitmap must be mutable and match the map's on-screen size and
     * camera. Needs polylineOptions set, each entry with at least one point, and markerItems set
     * when needMarker is true.
     */
    private void drawMarkersAndPolylines(boolean needMarker, Bitmap... bitmaps) {
        Log.d(TAG, "drawMarkersAndPolylineOnBitmaps");

        if (bitmaps == null) {
            // A null varargs array fails at once. Each bitmap gets its own Canvas, so one path can
            // be drawn to all of them.
            throw new NullPointerException("bitmaps 空");
        }
        Projection projection = aMap.getProjection();
        Canvas[] canvases = new Canvas[bitmaps.length];

        final int pathSize = getResources().getInteger(R.integer.path_size);
        for (int i = 0; i < bitmaps.length; i++) {
            canvases[i] = new Canvas(bitmaps[i]);
        }
        final int color = getResources().getColor(R.color.primary);

        // 使用Path绘制轨迹
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(pathSize);
        Path path = new Path();
        for (PolylineOptions polylineOptions : this.polylineOptions) {
            path.reset();
            Point startPoint = projection.toScreenLocation(polylineOptions.getPoints().get(0));
            path.moveTo(startPoint.x, startPoint.y);
            for (int i = 1; i < polylineOptions.getPoints().size(); i++) {
                Point midPoint = projection.toScreenLocation(polylineOptions.getPoints().get(i));
                path.lineTo(midPoint.x, midPoint.y);
            }
            // Dotted segments use the dash effect and all others the rounded-corner effect.
            paint.setPathEffect(polylineOptions.isDottedLine() ? dashEffect : cornerEffect);

            for (Canvas canvas : canvases) {
                canvas.drawPath(path, paint);
            }
        }
        // 绘制标记点
        if (needMarker) {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            // With fewer than two markers nothing is drawn. Otherwise the inner markers get their
            // typed icons, the first marker gets the start icon and the last the end icon, each
            // anchored bottom-centre on its point.
            if (markerItems.size() >= 2) {
                for (int i = 1; i < markerItems.size() - 1; i++) {
                    MarkerItem markerItem = markerItems.get(i);
                    Bitmap stickBitmap = BitmapUtil.getMarkerBitmap(this, markerItem.type, markerItem.label);
                    Point midPoint = projection.toScreenLocation(markerItems.get(i).marker.getPosition());
                    for (Canvas canvas : canvases) {
                        canvas.drawBitmap(stickBitmap, midPoint.x - stickBitmap.getWidth() /
                                2, midPoint.y - stickBitmap.getHeight(), paint);
                    }
                }

                // 绘制起点图标
                Bitmap startBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.arcmarker_overlay);
                Point startPoint = projection.toScreenLocation(markerItems.get(0)
                        .marker.getPosition());
                for (Canvas canvas : canvases) {
                    canvas.drawBitmap(startBitmap,
                            startPoint.x - startBitmap.getWidth() / 2,
                            startPoint.y - startBitmap.getHeight(), paint);
                }

                // 绘制终点图标
                Bitmap endBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.arcmarker_end);
                Point endPoint = projection.toScreenLocation(markerItems
                        .get(markerItems.size() - 1).marker.getPosition());
                for (Canvas canvas : canvases) {
                    canvas.drawBitmap(endBitmap,
                            endPoint.x - endBitmap.getWidth() / 2,
                            endPoint.y - endBitmap.getHeight(), paint);
                }
                endBitmap.recycle();
            }
        }
    }

    /**
     * The menu item shows only for the owner, whatever value is passed.
     */
    private void setMenuItemVisible(boolean visible) {
        toolbar.getMenu().getItem(0).setVisible(
                isMine && visible);
    }

    /**
     * Places the marker image so its bottom centre sits on the way point's screen position; for
     * example, a 40 px wide view at x 300 gets a left margin of 280. The image is mirrored when
     * the runner heads west.
     */
    private void updateCurrentMarker(int sectionIndex) {
        GeoWayPointBean geoWayPoint = activity.geoInfo.wayPoints.get(sectionIndex);
        LatLng latLng = new LatLng(geoWayPoint.latitude, geoWayPoint.longitude);
        Point point = aMap.getProjection().toScreenLocation(latLng);
        currentMarkerView.setVisibility(View.VISIBLE);
        ((ViewGroup.MarginLayoutParams) currentMarkerView.getLayoutParams()).leftMargin =
                point.x - currentMarkerView.getMeasuredWidth() / 2;
        ((ViewGroup.MarginLayoutParams) currentMarkerView.getLayoutParams()).topMargin =
                point.y - currentMarkerView.getMeasuredHeight();
        currentMarkerView.setScaleX(isMovingEast(sectionIndex) ? 1 : -1);
        currentMarkerView.requestLayout();
    }

    /**
     * Does nothing while markerItems is still null.
     */
    private void setMarkersVisible(boolean visible) {
        if (markerItems != null) {
            for (MarkerItem markerItem : markerItems) {
                markerItem.marker.setVisible(visible);
            }
        }
    }

    /**
     * Requires polylines to have been added by addPolylinesToMap first, because that method
     * creates the list.
     */
    private void setPolylinesVisible(boolean visible) {
        for (Polyline polyline : polylines) {
            polyline.setVisible(visible);
        }
    }

    /**
     * Compares longitude with the previous point; index 0 compares points 0 and 1. A single-point
     * route gives a difference of 0, which counts as east.
     */
    private boolean isMovingEast(int sectionIndex) {
        List<GeoWayPointBean> wayPoints = activity.geoInfo.wayPoints;
        GeoWayPointBean currPoint;
        GeoWayPointBean prevPoint;
        if (sectionIndex == 0) {
            currPoint = wayPoints.get(0);
            prevPoint = currPoint;
            if (wayPoints.size() > 1) {
                currPoint = wayPoints.get(1);
            }
        } else {
            currPoint = wayPoints.get(sectionIndex);
            prevPoint = wayPoints.get(sectionIndex - 1);
        }

        float moveOn = currPoint.longitude - prevPoint.longitude;
        return moveOn >= 0;
    }

    /**
     * Visibility 1 marks the record private. On the first such change a guide dialog appears, with
     * the preference flag cleared before it shows, so it appears once. The new visibility is then
     * sent as a byte while the loading dialog shows.
     */
    private void updatePrivateStatus(int visibility) {
        if (visibility == 1) {
            if (PrefUtil.getBoolean(PrefUtil.SHOW_GUIDE_DIALOG, true)) {
                PrefUtil.putBoolean(PrefUtil.SHOW_GUIDE_DIALOG, false).commit();
                new AlertDialogBuilder(this)
                        .setIcon(2130837927)
                        .setMessage(getString(R.string.guide_private))
                        .setPositiveButton(R.string.tips_know, null)
                        .build().show();
            }
        }
        UpdateActivityRequest request = new UpdateActivityRequest(activityId, (byte) visibility);
        request.setListener(new UpdateActivityCallback(this, TAG));
        Log.d(TAG, "[updateActivityPrivateStatus: visibility = " + visibility);
        LoadingDialogUtil.show(this, false);
        sendRequest(request);
    }

    /**
     * Swaps the map container's foreground between the half-black mask and a transparent one.
     */
    private void setMaskVisible(boolean visible) {
        Log.d(TAG, visible ? "开启遮罩层" : "关闭遮罩层");
        maskLayout.setForeground(new ColorDrawable(visible ? maskColor : transparentColor));
    }

    /**
     * The record comes from, in order: the intent extra, ActivityCache by activityId, then a
     * network request whose callback takes over.
     */
    final void loadActivity() {
        if (activity != null) {
            checkActivity();
        } else {
            activity = ActivityCache.get(activityId);
            if (activity != null) {
                checkActivity();
            } else {
                loadActivityDetail(uid, activityId);
            }
        }
    }

    /**
     * Shares to the target named by the view id and records the share with channel 1 to 4 in the
     * order listed; other ids share nothing. The dialog closes either way.
     */
    private void shareTo(Bitmap bitmap, View v) {
        switch (v.getId()) {
            case R.id.btn_share_wachat_session:
                WeChatShare.shareImage(this, bitmap, 1,
                        String.format("%s-跑步打卡", MyApplication.getUser().nickname));
                Analytics.recordShare((short) 3, 1);
                Analytics.onEvent(this, "Wechat_session");
                break;
            case R.id.btn_share_wachat_timeline:
                WeChatShare.shareImage(this, bitmap, 0,
                        String.format("%s-跑步打卡", MyApplication.getUser().nickname));
                Analytics.recordShare((short) 3, 2);
                Analytics.onEvent(this, "Wechat_timeline");
                break;
            case R.id.btn_share_weibo:
                WeiboShare.shareImage(this, bitmap, String.format("%s-跑步打卡", MyApplication.getUser().nickname));
                Analytics.recordShare((short) 3, 3);
                Analytics.onEvent(this, "Weibo");
                break;
            case R.id.btn_share_qq:
                QqShare.shareImage(this, bitmap, TimeUtil.format(activity.startTime, "MM-dd-HH-mm"));
                Analytics.recordShare((short) 3, 4);
                Analytics.onEvent(this, "QQ");
                break;
        }

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * A view can have only one parent, so it is detached from any earlier parent first. The single
     * Dialog is created once without a title, and its content is set after show().
     */
    private void showDialogWith(View v) {
        if (v.getParent() != null) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        if (dialog == null) {
            dialog = new Dialog(this);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
        }
        dialog.show();
        dialog.setContentView(v);
    }

    private void cacheActivity(ActivityDetailBean activity) {
        ActivityCache.put(activity);
    }

    private void loadActivityDetail(long userId, long activityId) {
        // The request takes the activity id first and the user id second, the reverse of this
        // method's parameters.
        ActivityDetailRequest request = new ActivityDetailRequest(activityId, userId);
        request.setListener(new ActivityDetailCallback(this, TAG));
        sendRequest(request);
    }

    private void showMask() {
        setMaskVisible(true);
    }

    /**
     * 重新定位地图
     */
    final void zoomToBounds() {
        // Builds the bounds from the two corners in bounds and fits them into the map's size minus
        // 80 px with DEFAULT_PADDING, animating for 300 ms. The map view must already be laid out
        // so its size is known.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                new LatLngBounds.Builder().include(new LatLng(bounds[0], bounds[1])).include(
                        new LatLng(bounds[2], bounds[3])).build(), mapView.getWidth() - 80,
                mapView.getHeight() - 80, DEFAULT_PADDING);
        Log.d(TAG, "zooming bound-width = " + mapView.getWidth() + ", bound-height = " +
                mapView.getHeight());
        aMap.animateCamera(cameraUpdate, 300, null);
    }

    @Override
    public void resetInfo() {
        if (activity != null) {
            distanceLabel.setText(R.string.distance);
            speedLabel.setText(R.string.speed);
            unitLabel.setText(R.string.unit);
            if (hasHeartRateData()) {
                heartRateLabel.setText(R.string.avg_heart_rate);
            }
            ActivityMetricsBean metrics = activity.metrics;
            if (metrics != null) {
                updateStatistics(metrics.totalDistance,
                        metrics.totalDuration,
                        metrics.totalDistance / (float) metrics.totalDuration,
                        totalAltitude, heartRate);
                if (currentMarkerView.getVisibility() == View.VISIBLE) {
                    currentMarkerView.setVisibility(View.GONE);
                }
            }
        } else {
            if (currentMarkerView.getVisibility() == View.VISIBLE) {
                currentMarkerView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onValueSelected(float percent, ChartDataItem point) {
        if (activity != null && mapToggle.getVisibility() == View.VISIBLE) {
            distanceLabel.setText(R.string.distance);
            speedLabel.setText(R.string.current_speed);
            unitLabel.setText(R.string.current_speed_unit);
            if (hasHeartRateData()) {
                heartRateLabel.setText(R.string.current_heartrate);
            }
            List<GeoWayPointBean> wayPoints = activity.geoInfo.wayPoints;
            int indexOfWayPoint = (int) (wayPoints.size() * percent);
            if (indexOfWayPoint >= wayPoints.size()) {
                indexOfWayPoint = wayPoints.size() - 1;
            }
            if (indexOfWayPoint < 0) {
                indexOfWayPoint = 0;
            }
            GeoWayPointBean wayPoint = wayPoints.get(indexOfWayPoint);

            float currentDistance = activity.metrics.totalDistance * percent;
            updateStatistics(currentDistance, wayPoint.duration, point.speed, point.altitude, point.heartRate);

            // 更新图片Marker
            updateCurrentMarker(indexOfWayPoint);

            if (Log.isEnabled()) {
                Log.d(TAG, String.format("run data[IndexOfCurrentGeoWayPoint = %d, CurrentDistance = %.2fm, CurrentDuration = %s, CurrentSpeed = %s, CurrentAltitude = %.2fm]", indexOfWayPoint, currentDistance, TimeUtil.formatDuration(wayPoint.duration), DistanceUtil.formatSpeed(point.speed), point.altitude));
            }
        }
    }

    /**
     * Altitude is truncated to whole metres. Heart rate is written only for records with
     * heart-rate data, and a value of 0 or less shows the no-heart-rate text.
     */
    private void updateStatistics(float currentDistance, int duration, float currentSpeed,
                                  float currentAltitude, int currentHeartRate) {
        altitudeView.setText(String.format("%dm", (int) currentAltitude));
        distanceView.setText(DistanceUtil.formatKm(currentDistance));
        durationView.setText(TimeUtil.formatDuration(duration));
        speedView.setText(DistanceUtil.formatSpeed(currentSpeed));
        if (hasHeartRateData()) {
            if (currentHeartRate <= 0) {
                heartRateView.setText(R.string.no_heart_rate);
            } else {
                heartRateView.setText(String.format("%dbpm", currentHeartRate));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // 新记录只通知一次
        if (isNewActivity && !hasPostedEvent) {
            // Posted for a new record; hasPostedEvent keeps this to a single post per activity
            // instance.
            EventBus.getDefault().post(new RunStateEvent(false));
            hasPostedEvent = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

}
