/*
 * Shows one recorded run: the route and its markers on an AMap view, a statistics panel, a chart
 * of altitude, speed and heart rate sampled from the way points, a per-kilometre snapshot list and
 * an emotion summary dialog, and it saves or shares a composite picture of the run. initViews
 * reads the intent extras and binds views, initData starts the map, and the listener, task and
 * callback objects built with this activity hand their results back through its package-visible
 * methods. The map, the marker and polyline lists, the cached map screenshots and the composite
 * capture are shared state across these paths. To capture, the native overlays are hidden and the
 * mask shown, the map is screenshotted, then drawWatermark redraws route and markers by hand and
 * adds a logo, the date and the statistics strip. initStatisticsView must run before setupData,
 * because the statistics views it binds are written by onNothingSelected and loadUserInfo.
 */
package cn.evvinix.run.app.record.ui;

import de.greenrobot.event.EventBus;
import android.animation.ValueAnimator;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.analytics.Analytics;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.record.chart.ChartData;
import cn.evvinix.run.app.record.chart.ChartDataItem;
import cn.evvinix.run.app.record.chart.ChartValueSelector;
import cn.evvinix.run.app.record.chart.ChartView;
import cn.evvinix.run.app.record.helper.SnapshotHelper;
import cn.evvinix.run.app.record.model.SnapshotItem;
import cn.evvinix.run.app.run.event.RunStateEvent;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ActivityMetricsBean;
import cn.evvinix.run.message.ActivitySnapshotsBean;
import cn.evvinix.run.message.EmotionStatisticBean;
import cn.evvinix.run.message.GeoWayPointBean;
import cn.evvinix.run.message.HeartratePointBean;
import cn.evvinix.run.message.QueryUserRequest;
import cn.evvinix.run.message.SnapshotInfoBean;
import cn.evvinix.run.message.TeletoriumStatisticRequest;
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
import cn.evvinix.run.util.StepUtil;
import cn.evvinix.run.util.TimeUtil;
import cn.evvinix.run.util.UserNameUtil;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity for a single run record; it also acts as the chart's value selector, so touching the
 * chart moves a marker on the map and swaps the statistics panel from totals to values at that
 * point.
 */
public class RecordSnapActivity extends BaseActivity implements ChartValueSelector {

    private static final String TAG = "RecordSnapActivity";

    /* Views */

    FrameLayout chartLayer;
    LinearLayout bottomLayout;
    private ScrollView scrollView;
    View bottomView;
    private FrameLayout maskLayout;

    /* MapView */

    MapView mapView;
    ImageView locationView;
    ImageView zoomInButton;
    ImageView zoomOutButton;
    ImageView locateButton;
    private ImageView hideButton;
    ImageView kmToggleButton;

    /* Profile Views */
    TextView nicknameView;
    ImageView avatarView;

    /* Chart Views */
    private FrameLayout menuContainer;
    private View chartContainer;
    private View heartRateLegend;
    private View stepLegend;

    /* Exercise Statistics Views */
    private TextView durationText;
    private TextView distanceText;
    private TextView paceText;
    private TextView heartRateText;
    private TextView altitudeText;
    private TextView distanceLabel;
    private TextView paceLabel;
    private TextView altitudeLabel;
    private TextView heartRateLabel;
    private LinearLayout statisticsLayout;

    private LinearLayout snapshotList;
    private View noSnapshotView;

    private ChartView chartView;

    /* Boolean Fields */
    boolean isMine = false;
    /**
     * Whether km markers are on the map and in captures; toggleKmMarkers flips it, and saved file
     * names record its state.
     */
    boolean showKmMarkers = true;
    boolean isNewActivity;
    /**
     * Whether the record is private; it chooses privateMapBitmap over mapBitmap for captures and,
     * for records of other users, forces a map capture.
     */
    boolean isPrivate;

    /* Parameter Fields */
    ActivityDetailBean activity;
    List<GeoWayPointBean> wayPoints;
    /**
     * Emotion counts drawn by bindEmotionView; when empty the dialog hides the emotion row and
     * arrow.
     */
    List<EmotionStatisticBean> emotionStatistics = new ArrayList<EmotionStatisticBean>();
    List<PolylineOptions> polylineOptions;
    private List<Polyline> polylines;
    /**
     * Markers added by addMarkersToMap in route order: departure first, km markers next,
     * destination last; drawMarkersAndPolylines depends on this order.
     */
    private List<MarkerItem> markerItems;
    // -------- Param Values --------
    private long userId;
    private long activityId;
    float meter;
    String livingId;
    String snapshotTag;
    String snapshotKey;
    // -------- Calculated Values --------
    int totalSteps;
    float totalAltitude;
    /**
     * Two route corners read by zoomToBounds as (bounds[0], bounds[1]) and (bounds[2], bounds[3])
     * latitude/longitude pairs.
     */
    double[] bounds;
    /**
     * Scroll height the expand animation ends at, read from a dimension resource in initListeners.
     */
    int targetHeight;
    private int scrollHeight;

    /* Dialogs */
    View livingView;
    private View menuView;
    Dialog dialog;

    /**
     * Built once on first expand and reused, so its start and end heights are those read at first
     * use.
     */
    private ValueAnimator expandAnimator;
    /* Local Utility Fields */
    AMap aMap;
    /**
     * Screenshots of the bare map, one for public and one for private display; captureMap reuses
     * whichever one the isPrivate flag selects when it is already set.
     */
    Bitmap mapBitmap;
    Bitmap privateMapBitmap;
    String publicShotPath;
    String privateShotPath;
    /**
     * Cached composite used for sharing and saving; null means it has to be rebuilt, which is why
     * toggleKmMarkers clears it.
     */
    Bitmap captureBitmap;
    private ImageView currentMarkerView;
    /**
     * Makes onResume post the run-state event once, however many times the activity resumes.
     */
    private boolean hasSentRunEvent;
    /**
     * Set by checkActivity from ownership, the new-activity flag and privacy.
     */
    CaptureMode captureMode;
    UserBaseInfoBean userInfo;
    /* Chart Fields */
    private ChartData chartData;
    /**
     * Fully transparent foreground used when the mask is off.
     */
    private int transparentColor = Color.argb(0, 0, 0, 0);
    /**
     * Alpha 128 of 255, so the mask darkens the map to about half brightness.
     */
    private int maskColor = Color.argb(128, 0, 0, 0);
    /**
     * Dotted polylines are drawn as 12 px dashes with 4 px gaps, phase 1.
     */
    private PathEffect dashEffect = new DashPathEffect(new float[]{12, 4}, 1);
    /**
     * Solid polylines get rounded corners of radius 20 so the redrawn route has no sharp joints.
     */
    private PathEffect cornerEffect = new CornerPathEffect(20);

    /**
     * Groups way points into at most 50 chart items, each holding the mean altitude, a
     * time-weighted speed and, when heart rate data exist, the mean bpm around the item's middle
     * time. With 120 points, step is 2.4 and items close at indexes 1, 3, 6 and so on up to 119;
     * with 50 or fewer points step is 1 and each point is its own item. Runs under 500 leave
     * chartData null, and initChart then hides the chart.
     */
    private void buildChartData() {

        // Short runs get no chart; chartData stays null so initChart can test it.
        if (activity.metrics.totalDistance < 500) {

            return;
        }

        List<GeoWayPointBean> wayPoints = activity.geoInfo.wayPoints;

        int pointSize = wayPoints.size();
        // Caps items at 50, or fewer when there are fewer points.
        int chartSize = Math.min(pointSize, 50);
        // Points per item as a float, never below 1, so bucket edges spread evenly even when the
        // count does not divide.
        float step = Math.max(1, (pointSize / 1f) / chartSize);

        // The item array is sized to chartSize before sampling, so itemIndex must stay below it.
        chartData = new ChartData(chartSize, hasHeartRateData());

        if (Log.isEnabled()) {

            Log.d(TAG, "pointSize = " + pointSize + ", step = " + step);
        }

        // Search position in heartratePoints; it only moves forward across items, so each item
        // scans from where the previous match ended.
        int currHeartratePointIndex = 0;
        HeartratePointBean currHeartratePoint = null;

        List<HeartratePointBean> heartratePoints = activity.geoInfo.heartratePoints;

        float altitudeSum = 0;
        int durationSum = 0;
        int itemIndex = 0;
        int sampleItemSize = 0;
        // Last point of the previous bucket; durations in the current bucket are measured from it.
        GeoWayPointBean preWayPoint = null;
        float distanceSum = 0;

        // One pass over all way points, adding each to the open bucket and closing the bucket at
        // its computed edge or at the last point.
        for (int originIndex = 0; originIndex < pointSize; originIndex++) {

            /* 累计 */

            GeoWayPointBean currWayPoint = wayPoints.get(originIndex);

            // Altitude counts for every point, whatever its state.
            altitudeSum += currWayPoint.elevation;
            // Only points with state 0 or 1 add time and distance, so other states drop out of the
            // speed average.
            if (currWayPoint.state == 0 || currWayPoint.state == 1) {

                // Before the first bucket closes there is no previous point and each point counts
                // as 10; later each point weighs its elapsed time since the last bucket edge, e.g.
                // durations 10 and 20 after an edge at 0 give weights 10 and 20.
                int duration = (preWayPoint == null ? 10 : currWayPoint.duration - preWayPoint.duration);
                durationSum += duration;
                distanceSum += duration * currWayPoint.speed;
            }
            // Point count in the open bucket, used for the altitude mean and to find the bucket's
            // middle point.
            sampleItemSize++;

            /* 下次采样 */
            if (originIndex == (int) ((itemIndex + 1) * step - 1) || originIndex == pointSize - 1) {

                // The bucket closes when originIndex reaches (int)((itemIndex + 1) * step - 1), or
                // at the last point so the tail is never lost.
                ChartDataItem currItem = new ChartDataItem();
                chartData.items[itemIndex] = currItem;

                // sampleItemSize is at least 1 here because the current point was just counted.
                currItem.altitude = altitudeSum / sampleItemSize;
                // Speed is distance over time for the bucket; a bucket with no counted time gets
                // speed 0 instead of dividing by zero.
                if (durationSum > 0) {

                    currItem.speed = distanceSum / durationSum;
                } else {

                    currItem.speed = 0;
                }
                // Heart rate is matched by time: the middle point of the bucket gives the target
                // duration.
                if (chartData.hasHeartRate) {

                    // For a bucket of 3 ending at index 6 this reads index 5; for a bucket of 1 it
                    // reads the current point.
                    int currStepDuration = wayPoints
                            .get(originIndex - sampleItemSize / 2)
                            .duration;

                    float heartrateSum = 0;
                    int sampleHrSize = 0;
                    // Scans forward from the saved position until a heart rate point lands near
                    // the target time or the target falls between two points.
                    for (int currHrPointIndex = currHeartratePointIndex;
                         currHrPointIndex < heartratePoints.size();
                         currHrPointIndex++) {

                        HeartratePointBean hrPoint = heartratePoints.get(currHrPointIndex);

                        // A point within 11 time units counts as a match.
                        if (Math.abs(currStepDuration - hrPoint.duration) <= 11) {

                            // Averages the points in a window of up to 5 before and 4 after the
                            // match that lie within 30 of the target; the match itself passes both
                            // tests, so the divisor is at least 1.
                            int start = Math.max(0, currHrPointIndex - 5);
                            while (start <
                                    Math.min(currHrPointIndex + 5, heartratePoints.size())) {

                                if (Math.abs(heartratePoints.get(start).duration - currStepDuration) <= 30) {

                                    heartrateSum += heartratePoints.get(start).bpm;
                                    sampleHrSize++;
                                }
                                start++;
                            }
                            // Mean bpm truncated to int; e.g. 150, 152 and 155 give 152.
                            currItem.heartrate = (int) (heartrateSum / (sampleHrSize / 1f));
                            if (Log.isEnabled()) {

                                Log.d(TAG, "存在心率点 sampleIndex = " + itemIndex +
                                        ", originIndex = " + originIndex +
                                        ", currHrPointIndex = " + currHeartratePointIndex +
                                        ", currStepHrDuration = " + currStepDuration +
                                        ", currHrPoint.duration = " + hrPoint.duration +
                                        ", , heartrate = " + currItem.heartrate);
                            }
                            // Next item resumes just after the match, so later buckets never reuse
                            // earlier points.
                            currHeartratePointIndex = (currHrPointIndex + 1);
                            currHeartratePoint = null;
                            break;
                        } else {

                            // 当前时间点已经位于心率点之间

                            if (currHeartratePoint == null ||
                                    !(currHeartratePoint.duration < currStepDuration &&
                                            hrPoint.duration > currStepDuration)) {

                                // Without a remembered earlier point, or unless the remembered
                                // point lies before the target and this one after it, the scan
                                // remembers this point and moves on.
                                currHeartratePoint = hrPoint;
                                continue;
                            }
                            // The target falls in a gap between two heart rate points, neither
                            // close enough, so this item has no heart rate.
                            currItem.heartrate = 0;

                            if (Log.isEnabled()) {

                                Log.d(TAG, "不存在心率点 sampleIndex = " + itemIndex +
                                        ", originIndex = " + originIndex +
                                        ", currHrPointIndex = " + currHeartratePointIndex +
                                        ", currStepHrDuration = " + currStepDuration +
                                        ", currHrPoint.duration = " + hrPoint.duration +
                                        ", heartrate = " + currItem.heartrate);
                            }
                            // Steps back one so the next item's scan starts at the point before
                            // the gap and can still bracket or match.
                            currHeartratePointIndex = (currHrPointIndex - 1);
                            currHeartratePoint = null;
                            break;
                        }
                    }
                }
                if (Log.isEnabled()) {

                    Log.d(TAG, "ChartDataItem itemIndex = " + itemIndex +
                            ", pointIndex = " + originIndex +
                            ", altitude = " + currItem.altitude +
                            ", speed = " + currItem.speed +
                            ", heartrate = " + currItem.heartrate);
                }
                // Opens the next bucket; altitude, distance and count restart while durationSum
                // waits until after the limit check.
                itemIndex++;
                altitudeSum = 0;
                distanceSum = 0;
                sampleItemSize = 0;

                // With more than 50 points, the loop ends once all 50 items are filled so no write
                // goes past the array.
                if (pointSize > 50) {

                    if (itemIndex >= chartSize) {
                        return;
                    }
                }

                // Later durations in the new bucket are measured from this bucket's last point.
                preWayPoint = currWayPoint;
                durationSum = 0;
            }
        }
    }

    /**
     * True only for a non-null, non-empty heart rate list; this decides the statistics layout,
     * legends and heart rate text.
     */
    private boolean hasHeartRateData() {

        return activity.geoInfo.heartratePoints != null &&
                activity.geoInfo.heartratePoints.size() > 0;
    }

    /**
     * Collects snapshots only from groups of type 0, turns them into per-km rows using the
     * wayPoints field, and numbers the rows from 1; with none it shows the empty view.
     */
    final void showSnapshots() {

        List<SnapshotInfoBean> snapshots = new ArrayList<SnapshotInfoBean>();

        List<ActivitySnapshotsBean> snapshotsBeans = activity.snapshots;
        if (snapshotsBeans != null) {

            for (int i = 0; i < snapshotsBeans.size(); i++) {

                ActivitySnapshotsBean snapshotsBean = snapshotsBeans.get(i);
                if (snapshotsBean.type == 0) {

                    snapshots.addAll(snapshotsBean.snapshots);
                }
            }
        }

        if (snapshots.size() > 0) {

            // Clears earlier rows so calling this again does not duplicate the list.
            snapshotList.removeAllViews();
            List<SnapshotItem> snapshotItems = SnapshotHelper.buildKmItems(snapshots, wayPoints);
            for (int i = 0; i < snapshotItems.size(); i++) {

                snapshotList.addView(createKmItemView(snapshotItems.get(i), i + 1), i);
            }
        } else {

            noSnapshotView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the route, markers, logo, date and statistics to whichever map shot matches the privacy
     * flag; that shot must already be set.
     */
    final Bitmap getCaptureBitmap() {

        return drawWatermark(isPrivate ? privateMapBitmap : mapBitmap);
    }

    /**
     * The save menu view is inflated once and reused by the shared dialog.
     */
    final void showMenuView() {

        if (menuView == null) {

            menuView = LayoutInflater.from(this).inflate(R.layout.view_save_dialog, null);
        }
        showDialogWith(menuView);
    }

    /**
     * The share dialog needs a living id; without one, statistics are requested first and
     * RefreshRunnable is handed the follow-up.
     */
    final void showLivingView() {

        if (livingView == null) {

            livingView = LayoutInflater.from(this).inflate(R.layout.view_actrecord_living_share_dialog, null);
        }

        if (TextUtils.isEmpty(livingId)) {

            requestStatistic(new RefreshRunnable(this));
        } else {

            showDialogWith(livingView);
        }
    }

    /**
     * Fills the share dialog with one weighted item per emotion statistic and the user's avatar
     * and name; livingView must have been inflated by showLivingView first.
     */
    final void bindEmotionView() {

        TextView tvStatic = (TextView) livingView.findViewById(R.id.tv_emo);
        LinearLayout llEmotion = (LinearLayout) livingView.findViewById(R.id.ll_emo);
        RoundedImageView ivAvatar = (RoundedImageView) livingView.findViewById(R.id.iv_user_logo);
        ImageView ivStatistic = (ImageView) livingView.findViewById(R.id.iv_emotion_arrow);
        TextView tvNickname = (TextView) livingView.findViewById(R.id.tv_nickname);

        // With no statistics the emotion row and arrow are hidden and the plain text stays.
        if (emotionStatistics.isEmpty()) {

            llEmotion.setVisibility(View.GONE);
            ivStatistic.setVisibility(View.GONE);

        } else {

            tvStatic.setVisibility(View.GONE);

            llEmotion.removeAllViews();
            for (EmotionStatisticBean statistic : emotionStatistics) {

                int emotionResId = 0;

                // Non-numeric emotion values leave the icon id at 0 instead of failing the whole
                // list.
                try {

                    emotionResId = Integer.valueOf(statistic.emotion);
                } catch (Exception e) {
                    // not a number: keep 0
                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Equal weights share the row width evenly among the emotion items.
                layoutParams.weight = 1;
                llEmotion.addView(createEmotionItem(emotionResId, statistic.count, llEmotion), layoutParams);
            }

            // Avatar and name are only set once the user info has arrived.
            if (userInfo != null) {

                MyApplication.displayAvatar(userInfo.iconUrl, ivAvatar);
                tvNickname.setText(UserNameUtil.getDisplayName(userInfo));
                ivAvatar.setOnClickListener(new AvatarClickListener(this));
            }
        }
    }

    /**
     * Saves the cached composite to the gallery; when none exists yet, it shows loading and
     * requests statistics, handing the save to SaveRunnable.
     */
    private void saveImage() {

        if (captureBitmap != null) {

            // Name built from the start time plus suffixes for privacy and marker state, so each
            // variant of one run saves under its own name.
            BitmapUtil.saveToGallery(this,
                    captureBitmap,
                    new StringBuilder()
                            .append(TimeUtil.format(activity.startTime, "MM-dd-HH-mm"))
                            .append(isPrivate ? "-隐私" : "-非隐私")
                            .append(showKmMarkers ? "-有标签" : "-无标签")
                            .toString());
        } else {

            LoadingDialogUtil.show(this);
            requestStatistic(new SaveRunnable(this));
        }
    }

    /**
     * Builds the shareable picture: the map shot on top, route and markers painted on it, logo and
     * date at the top right, and the statistics strip below. The result is as wide as the shot and
     * taller by the strip's measured height, so the strip must already be laid out.
     */
    private Bitmap drawWatermark(Bitmap shot) {

        // Works on a mutable ARGB_8888 copy so the cached map shot stays untouched and can be
        // drawn into.
        shot = shot.copy(Bitmap.Config.ARGB_8888, true);
        int width = shot.getWidth();
        // Extra height below the map holds the statistics strip.
        Bitmap newMap = Bitmap.createBitmap(width,
                shot.getHeight() + statisticsLayout.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newMap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.primary));
        paint.setStrokeWidth(DensityUtil.dp2px(this, 1.5f));
        paint.setTextSize(DensityUtil.dip2px(this, 14));
        paint.setDither(true);
        paint.setFilterBitmap(true);

        // draw markers and polylines
        paint.setStrokeWidth(DensityUtil.dip2px(this, 1));
        paint.setTextSize(DensityUtil.dip2px(this, 10));

        Log.d(TAG, "draw drawMarkersAndPolylineOnBitmaps isShowKmMarkers = " + showKmMarkers);
        // Projects route and markers with the map's current camera, so the camera must match the
        // one used when the shot was taken.
        drawMarkersAndPolylines(showKmMarkers, shot);
        canvas.drawBitmap(shot, 0, 0, paint);

        // draw logo
        int padding = DensityUtil.dip2px(this, 6);
        // Logo sits at the right edge, padding px in from it and 12 dp from the top.
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_run_logo);
        canvas.drawBitmap(logo, width - logo.getWidth() - padding,
                DensityUtil.dip2px(this, 12),
                paint);

        // draw date
        String label = TimeUtil.formatDate(activity.startTime);
        // Right-aligns the date text at the same right padding as the logo.
        float left = width - paint.measureText(label) - padding;
        int mTop = DensityUtil.dip2px(this, 14);
        // Date baseline sits one text height below the logo, which starts 14 dp from the top.
        float bottom = mTop + logo.getHeight() + paint.getTextSize();
        // Box runs from one text height above the baseline to 4 px below it and from 6 px left of
        // the text to the right padding.
        RectF rectF = new RectF();
        rectF.left = left - 6;
        rectF.top = bottom - paint.getTextSize();
        rectF.right = width - padding;
        rectF.bottom = bottom + 4;
        // Filled with the primary color, then the paint turns white for the text drawn on top.
        canvas.drawRoundRect(rectF, 4, 4, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawText(label, left - 3, bottom - 2, paint);

        // Renders the statistics layout into its own bitmap and places it right under the map at y
        // equal to the shot height.
        Bitmap statisticsBitmap = Bitmap.createBitmap(
                width, statisticsLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas statisticsCanvas = new Canvas(statisticsBitmap);
        statisticsLayout.draw(statisticsCanvas);
        canvas.drawBitmap(statisticsBitmap, 0, shot.getHeight(), paint);

        return newMap;
    }

    /**
     * Inflates one emotion cell with its count and icon; passing root with attach false lets the
     * layout params from the XML resolve.
     */
    private View createEmotionItem(int resId, int count, ViewGroup root) {

        View view = LayoutInflater.from(this)
                .inflate(R.layout.view_emotion_item, root, false);
        ((TextView) view.findViewById(R.id.tv_emotion_count)).setText("" + count);
        ImageLoadUtil.loadEmotionIcon((ImageView) view.findViewById(R.id.iv_emotion_icon), resId);

        return view;
    }

    /**
     * One row of the km list showing km number, time, pace and heart rate text from the snapshot
     * item.
     */
    private View createKmItemView(SnapshotItem item, int km) {

        View view = LayoutInflater.from(this).inflate(R.layout.view_km_item, null);
        ((TextView) view.findViewById(R.id.km)).setText(km + "km");
        ((TextView) view.findViewById(R.id.time)).setText(item.getTime());
        ((TextView) view.findViewById(R.id.pace)).setText(item.getPace());
        ((TextView) view.findViewById(R.id.hr)).setText(item.getHeartrate());

        return view;
    }

    /**
     * Writes one set of values to the panel; altitude is truncated to whole metres, and heart rate
     * is written only when heart rate data exist, with a dash for values of 0 or below.
     */
    private void updateStatistics(float distance, int duration, float speed, float altitude, int heartrate) {

        altitudeText.setText(String.format("%dm", (int) (altitude)));
        distanceText.setText(DistanceUtil.formatDistance(distance));
        durationText.setText(TimeUtil.formatDuration(duration));
        paceText.setText(DistanceUtil.formatPace(speed));
        if (hasHeartRateData()) {

            if (heartrate <= 0) {

                heartRateText.setText(R.string.dash);
            } else {

                heartRateText.setText(String.format("%dbpm", heartrate));
            }
        }
    }

    /**
     * Sends the picture to the platform matching the clicked view and logs an analytics event with
     * codes 1 to 4; the dialog is dismissed afterwards, even for ids that match no case.
     */
    private void shareTo(Bitmap shot, View view) {

        switch (view.getId()) {

            case R.id.share_wechat:

                // The two WeChat buttons differ only in the integer scene argument, 1 here and 0
                // for share_friend, and in their analytics codes.
                WeChatShare.shareImage(this,
                        shot,
                        1,
                        String.format("%s-跑步打卡", MyApplication.getUser().nickname));
                Analytics.logEvent((short) 3, 1);
                Analytics.onEvent(this, "Wechat_session");
                break;
            case R.id.share_friend:

                WeChatShare.shareImage(this,
                        shot,
                        0,
                        String.format("%s-跑步打卡", MyApplication.getUser().nickname));
                Analytics.logEvent((short) 3, 2);
                Analytics.onEvent(this, "Wechat_timeline");
                break;
            case R.id.share_weibo:

                WeiboShare.shareImage(this,
                        shot,
                        String.format("%s-跑步打卡", MyApplication.getUser().nickname));
                Analytics.logEvent((short) 3, 3);
                Analytics.onEvent(this, "Weibo");
                break;
            case R.id.share_qq:

                QqShare.shareImage(this,
                        shot,
                        TimeUtil.format(activity.startTime, "MM-dd-HH-mm"));
                Analytics.logEvent((short) 3, 4);
                Analytics.onEvent(this, "QQ");
                break;
        }
        if (dialog != null) {

            dialog.dismiss();
        }
    }

    /**
     * Shows any view in one reused untitled dialog that can be cancelled by touching outside it.
     */
    private void showDialogWith(View view) {

        // A view may have only one parent, so it is detached from the previous dialog content
        // before being set again.
        if (view.getParent() != null) {

            ((ViewGroup) view.getParent()).removeView(view);
        }

        // The window feature must be requested before the dialog first shows content, so it is
        // done once at creation.
        if (dialog == null) {

            dialog = new Dialog(this);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
        }
        dialog.show();
        dialog.setContentView(view);
    }

    /**
     * Hands back a capture right away when the matching map shot exists; otherwise it hides
     * overlays, masks the map and takes the screenshot after 200 ms.
     */
    private void captureMap(AMap.OnMapScreenShotListener screenShotListener) {

        if (isPrivate && privateMapBitmap != null) {

            screenShotListener.onMapScreenShot(getCaptureBitmap());
        } else {

            if (!isPrivate && mapBitmap != null) {

                screenShotListener.onMapScreenShot(getCaptureBitmap());
            } else {

                // Native markers and polylines are hidden so the screenshot holds the bare map;
                // drawWatermark paints them back by hand.
                setMarkersVisible(false);
                setPolylinesVisible(false);
                showMask();

                // The delay lets the map redraw without overlays before the screenshot.
                mapView.postDelayed(new CaptureCallback(this, screenShotListener), 200);
            }
        }
    }

    /**
     * Requests statistics for this activity id; StatisticCallback is given the runnable to run as
     * the next step.
     */
    private void requestStatistic(Runnable runnable) {

        TeletoriumStatisticRequest request = new TeletoriumStatisticRequest(activityId);
        request.setListener(new StatisticCallback(this, TAG, runnable));
        sendRequest(request);
    }

    /**
     * Needs at least two points. It adds the departure marker at index 0, numbered km markers
     * every stepWidth points up to the second-to-last point, and the destination at the last
     * point. E.g. 25 points with interval 10 give markers at 0, 10 and 20, then the destination at
     * 24.
     */
    private void addMarkersToMap(List<GeoWayPointBean> points) {

        Log.d(TAG, "addMarkersToMap");

        if (points != null && points.size() >= 2) {

            if (markerItems == null) {

                markerItems = new ArrayList<MarkerItem>();
            }
            // Clearing first means adding markers again rebuilds the list instead of appending
            // duplicates.
            markerItems.clear();

            // Marker spacing in points, chosen from the total distance.
            int stepWidth = StepUtil.getMarkerInterval(activity.metrics.totalDistance);
            int limit = points.size();
            String text = "";
            for (int currentIndex = 0; currentIndex < limit - 1; currentIndex += stepWidth) {

                GeoWayPointBean point = points.get(currentIndex);
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(point.latitude, point.longitude));

                Bitmap bitmap;
                int resId;
                int showKmMarker;
                // The first point always gets the departure icon and empty text; the others get a
                // km icon labelled with their index.
                if (currentIndex == 0) {

                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_departure);
                    resId = R.drawable.ic_departure;
                    showKmMarker = 0;
                    text = "";
                } else {

                    bitmap = BitmapUtil.createMarkerBitmap(this, R.drawable.ic_km_marker, "" + currentIndex);
                    resId = R.drawable.ic_km_marker;
                    showKmMarker = 1;
                    text = "" + currentIndex;
                }
                options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

                /* Draw Marker */

                Marker marker = aMap.addMarker(options);
                // Z-index 2 for km markers, 3 for departure and 4 for destination, all above the
                // polylines at 1.
                marker.setZIndex(currentIndex == 0 ? 3 : 2);
                markerItems.add(new MarkerItem(marker, resId, showKmMarker, text));
            }

            /* Draw Destination */
            GeoWayPointBean point = points.get(limit - 1);
            // The destination is added after the loop because the loop stops one short of the last
            // point.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination);
            MarkerOptions options = new MarkerOptions();
            options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            options.position(new LatLng(point.latitude, point.longitude));
            Marker marker = aMap.addMarker(options);
            // Kind 2 marks the destination entry; the loop used 0 for departure and 1 for km
            // markers.
            marker.setZIndex(4);
            markerItems.add(new MarkerItem(marker, R.drawable.ic_destination, 2, ""));
        }
    }

    /**
     * Paints the route and, when asked, the markers straight onto each bitmap, converting map
     * positions to screen pixels with the current projection. It throws on a null array, and
     * markerItems must be filled before markers are requested.
     */
    private void drawMarkersAndPolylines(boolean showKmMarkers, Bitmap... bitmaps) {

        Log.d(TAG, "drawMarkersAndPolylineOnBitmaps");

        if (bitmaps == null) {

            throw new NullPointerException("bitmaps 空");
        }
        // Screen positions depend on the camera at call time; the bitmaps must be the same size
        // and view as the map.
        Projection projection = aMap.getProjection();

        // prepare canvases
        Canvas[] canvases = new Canvas[bitmaps.length];
        int lineWidth = getResources().getInteger(R.integer.line_width);
        // One canvas per bitmap, so each shape is computed once and drawn onto every bitmap.
        for (int bitmapIndex = 0; bitmapIndex < bitmaps.length; bitmapIndex++) {

            Bitmap bitmap = bitmaps[bitmapIndex];
            canvases[bitmapIndex] = new Canvas(bitmap);
        }
        int color = getResources().getColor(R.color.primary);

        // prepare paints
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(lineWidth);
        Path path = new Path();

        /* Start drawing polylines */
        for (PolylineOptions options : polylineOptions) {

            path.reset();

            Point point = projection.toScreenLocation(options.getPoints().get(0));
            path.moveTo(point.x, point.y);

            for (int i = 1; i < options.getPoints().size(); i++) {

                point = projection.toScreenLocation(options.getPoints().get(i));
                path.lineTo(point.x, point.y);
            }
            // Dotted polylines use the dash effect and the others the rounded-corner effect.
            paint.setPathEffect(options.isDottedLine() ? dashEffect : cornerEffect);
            for (Canvas canvas : canvases) {

                canvas.drawPath(path, paint);
            }
        }

        /* Start drawing markers */
        if (showKmMarkers) {

            // Marker images need no stroke settings, only smoothing and bitmap filtering.
            paint.reset();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);

            // Markers are drawn only when both the departure and destination entries exist.
            if (markerItems.size() >= 2) {

                // Middle entries are the km markers; first and last are drawn after them so they
                // end up on top.
                for (int i = 1; i < markerItems.size() - 1; i++) {

                    MarkerItem markerItem = markerItems.get(i);
                    // Rebuilds each km icon with its stored text, since the native marker images
                    // are not reused here.
                    Bitmap bitmap = BitmapUtil.createMarkerBitmap(this, markerItem.resId, markerItem.text);

                    Point point = projection.toScreenLocation(markerItems.get(i).marker.getPosition());
                    for (Canvas canvas : canvases) {

                        // Anchors each icon's bottom centre at the point, e.g. a 40x60 icon at
                        // (200, 300) is drawn from (180, 240).
                        canvas.drawBitmap(bitmap,
                                point.x - bitmap.getWidth() / 2,
                                point.y - bitmap.getHeight(), paint);
                    }
                }

                Bitmap departureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_departure);
                Point point = projection.toScreenLocation(markerItems.get(0).marker.getPosition());
                for (Canvas canvas : canvases) {

                    canvas.drawBitmap(departureBitmap,
                            point.x - departureBitmap.getWidth() / 2,
                            point.y - departureBitmap.getHeight(), paint);
                }

                Bitmap destinationBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination);
                point = projection.toScreenLocation(markerItems.get(markerItems.size() - 1).marker.getPosition());
                for (Canvas canvas : canvases) {

                    canvas.drawBitmap(destinationBitmap,
                            point.x - destinationBitmap.getWidth() / 2,
                            point.y - destinationBitmap.getHeight(), paint);
                }
                // The destination icon is recycled once drawn.
                destinationBitmap.recycle();
            }
        }
    }

    /**
     * Adds each polyline at z-index 1, under every marker, and keeps it so setPolylinesVisible can
     * hide it during capture.
     */
    private void addPolylinesToMap(List<PolylineOptions> polylineOptions) {

        if (polylines == null) {

            polylines = new ArrayList<Polyline>();
        }

        Log.d(TAG, "addPolylineToMap");

        for (PolylineOptions options : polylineOptions) {

            Polyline polyline = aMap.addPolyline(options);
            polyline.setZIndex(1);
            polylines.add(polyline);
        }
    }

    /**
     * The save item shows only for the owner's record, whatever is passed in.
     */
    private void setMenuItemVisible(boolean visible) {

        titleBar.getMenu().getItem(0).setVisible(isMine && visible);
    }

    /**
     * Moves the overlay marker view over the given way point by setting its margins so its bottom
     * centre lands on the point's screen position, and flips it horizontally to face the direction
     * of travel.
     */
    private void updateCurrentMarker(int index) {

        List<GeoWayPointBean> wayPoints = activity.geoInfo.wayPoints;
        GeoWayPointBean wayPoint = wayPoints.get(index);
        LatLng latLng = new LatLng(wayPoint.latitude, wayPoint.longitude);

        Projection projection = aMap.getProjection();
        Point point = projection.toScreenLocation(latLng);
        // Margins use the measured size, so the view must have been measured; requestLayout below
        // applies them.
        currentMarkerView.setVisibility(View.VISIBLE);
        ((ViewGroup.MarginLayoutParams) currentMarkerView.getLayoutParams())
                .leftMargin = point.x - currentMarkerView.getMeasuredWidth() / 2;
        ((ViewGroup.MarginLayoutParams) currentMarkerView.getLayoutParams())
                .topMargin = point.y - currentMarkerView.getMeasuredHeight();

        // 判断方向
        currentMarkerView.setScaleX(isMovingEast(index) ? 1f : -1f);
        currentMarkerView.requestLayout();
    }

    /**
     * Does nothing before markers are added, so it is safe to call early.
     */
    private void setMarkersVisible(boolean visible) {

        if (markerItems != null) {

            for (MarkerItem markerItem : markerItems) {

                markerItem.marker.setVisible(visible);
            }
        }
    }

    /**
     * Assumes polylines was created by addPolylinesToMap.
     */
    private void setPolylinesVisible(boolean visible) {

        for (Polyline polyline : polylines) {

            polyline.setVisible(visible);
        }
    }

    /**
     * Compares longitude with the previous point, or with the next one at index 0; equal
     * longitudes, including a single-point route, count as east.
     */
    private boolean isMovingEast(int index) {

        List<GeoWayPointBean> points = activity.geoInfo.wayPoints;

        GeoWayPointBean from;
        GeoWayPointBean to;
        if (index == 0) {

            from = points.get(0);
            if (points.size() > 1) {

                to = points.get(1);
            } else {

                to = from;
            }
        } else {

            to = points.get(index);
            from = points.get(index - 1);
        }
        return to.longitude - from.longitude >= 0;
    }

    /**
     * Sets the mask layout's foreground to a half-black or transparent color.
     */
    final void setMaskVisible(boolean visible) {

        Log.d(TAG, visible ? "开启遮罩层" : "关闭遮罩层");
        maskLayout.setForeground(new ColorDrawable(visible ? maskColor : transparentColor));
    }

    /* Private Methods */

    private void initMap() {

        // Shows a cancellable loading dialog and sets up a static map with all controls and
        // gestures off; MapLoadedListener gets control once the map loads and CameraChangeListener
        // tracks camera moves.
        LoadingDialogUtil.showCancelable(this, true);
        Log.d(TAG, "初始化地图");

        mapView.setClickable(true);
        aMap = mapView.getMap();
        aMap.getUiSettings().setCompassEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setScaleControlsEnabled(false);
        aMap.getUiSettings().setAllGesturesEnabled(false);
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        // The route can only be projected after the map has loaded, so drawing work starts from
        // this listener.
        aMap.setOnMapLoadedListener(new MapLoadedListener(this));

        CameraChangeListener changeListener = new CameraChangeListener(this);
        aMap.setOnCameraChangeListener(changeListener);
    }

    /**
     * Sets up map controls for owner or viewer, the mask for the owner's private record and the
     * save menu item, and reads heights for the expand animation.
     */
    private void initListeners() {

        hideButton.setVisibility(View.GONE);
        kmToggleButton.setVisibility(isMine ? View.VISIBLE : View.GONE);

        // The mask is shown at setup only for the owner's private record.
        setMaskVisible(isMine && isPrivate);

        ControlClickListener clickListener = new ControlClickListener(this);
        zoomInButton.setOnClickListener(clickListener);
        zoomOutButton.setOnClickListener(clickListener);
        locateButton.setOnClickListener(clickListener);
        kmToggleButton.setOnClickListener(clickListener);

        locateButton.setVisibility(isMine ? View.VISIBLE : View.GONE);
        setMenuItemVisible(true);

        targetHeight = getResources().getDimensionPixelSize(R.dimen.scroll_height);
        // Reads the laid-out height, which is 0 if the scroll view has not been laid out yet.
        scrollHeight = scrollView.getHeight();

        aMap.getUiSettings().setAllGesturesEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);
    }

    /**
     * Flips km markers on the map and the toggle icon level, and drops the cached composite so the
     * next save or share rebuilds it with the new setting.
     */
    final void toggleKmMarkers() {

        showKmMarkers = !showKmMarkers;
        kmToggleButton.getBackground().setLevel(showKmMarkers ? 0 : 1);
        setMarkersVisible(showKmMarkers);
        captureBitmap = null;
    }

    /**
     * Hides zoom controls, turns off scroll and zoom gestures, shows the statistics and animates
     * the scroll area from its original height to the target over 300 ms.
     */
    final void expandMapView() {

        zoomInButton.setVisibility(View.GONE);
        zoomOutButton.setVisibility(View.GONE);

        aMap.getUiSettings().setScrollGesturesEnabled(false);
        aMap.getUiSettings().setZoomGesturesEnabled(false);

        statisticsLayout.setVisibility(View.VISIBLE);
        mapView.setClickable(false);

        if (expandAnimator == null) {

            // Animates between heights read in initListeners; ExpandUpdateListener gets each
            // value.
            expandAnimator = ValueAnimator.ofFloat(scrollHeight, targetHeight);
            expandAnimator.setInterpolator(new DecelerateInterpolator());
            expandAnimator.addUpdateListener(new ExpandUpdateListener(this));
            expandAnimator.addListener(new ExpandAnimListener(this));
            expandAnimator.setDuration(300);
        }
        expandAnimator.start();
    }

    /**
     * Skips the check when no record came with the intent.
     */
    final void verifyActivity() {

        if (activity != null) {

            checkActivity();
        }
    }

    /**
     * Decides ownership, sets the title to the run date, picks the capture mode and starts
     * CheckActivityTask.
     */
    private void checkActivity() {

        Log.d(TAG, "checkActivity");

        Log.d(TAG, "OwnerID = " + activity.ownerID);
        // Ownership compares the record owner with the signed-in uid.
        isMine = activity.ownerID == MyApplication.getUid();

        Log.d(TAG, "Is Mine = " + isMine);
        titleBar.setTitle(TimeUtil.formatDate(activity.startTime));

        // A capture is needed for the owner's newly finished run or for someone else's private
        // run; otherwise none is needed.
        boolean mineAfterRun = isMine && isNewActivity;
        boolean othersPrivate = !isMine && isPrivate;
        captureMode = (mineAfterRun || othersPrivate) ?
                CaptureMode.NOT_START_CAPTURE_MAP :
                CaptureMode.NO_NEED_CAPTURE_MAP;

        Log.d(TAG, "MineAfterRun = " + mineAfterRun + ", OthersPrivate = " + othersPrivate);
        new CheckActivityTask(this).execute();
    }

    /**
     * Inflates the full layout when heart rate data exist, otherwise the simple one, into the
     * statistics container and binds its text and profile views.
     */
    final void initStatisticsView() {

        int layoutId = hasHeartRateData() ? R.layout.view_deployed_statistics : R.layout.view_simple_statistics;

        // With a root and no attach flag, inflate attaches the layout and returns the root, so the
        // lookups search the container.
        View statisticsView = LayoutInflater.from(this).inflate(layoutId, menuContainer);

        // 基本数据
        distanceText = (TextView) statisticsView.findViewById(R.id.tv_statistics_distance_value);
        durationText = (TextView) statisticsView.findViewById(R.id.tv_statistics_duration_value);
        distanceLabel = (TextView) statisticsView.findViewById(R.id.tv_statistics_distance_label);
        paceText = (TextView) statisticsView.findViewById(R.id.tv_statistics_speed_value);
        paceLabel = (TextView) statisticsView.findViewById(R.id.tv_statistics_speed_label);
        altitudeText = (TextView) statisticsView.findViewById(R.id.tv_statistics_altitude_value);
        altitudeLabel = (TextView) statisticsView.findViewById(R.id.tv_statistics_altitude_label);
        // The heart rate value and label come from the views with step ids in these layouts.
        heartRateText = (TextView) statisticsView.findViewById(R.id.tv_statistics_steps_value);
        heartRateLabel = (TextView) statisticsView.findViewById(R.id.tv_statistics_steps_label);
        avatarView = (ImageView) statisticsView.findViewById(R.id.iv_statistics_avatar);
        nicknameView = (TextView) statisticsView.findViewById(R.id.tv_statistics_nickname);
    }

    /**
     * Order matters: profile first, then listeners and heights, then the totals through
     * onNothingSelected, then statistics loading; the statistics views must already be bound.
     */
    final void setupData() {

        loadUserInfo();
        initListeners();
        onNothingSelected();
        loadStatistics();
    }

    /**
     * Owner data come from the signed-in user; for another user a profile request goes out and
     * UserInfoCallback receives it.
     */
    private void loadUserInfo() {

        if (isMine) {

            MyApplication.displayImage(MyApplication.getUser().iconUrl, avatarView);
            nicknameView.setText(MyApplication.getUser().nickname);
        } else {

            QueryUserRequest uRequest = new QueryUserRequest(userId);
            uRequest.setListener(new UserInfoCallback(this, TAG));
            sendRequest(uRequest);
        }
    }

    /**
     * Hides native overlays and shows the mask, then after 200 ms runs CaptureThenTask, which is
     * handed CaptureThenRunnable as its next step.
     */
    final void captureMapThen() {

        setMarkersVisible(false);
        setPolylinesVisible(false);
        setMaskVisible(false);

        showMask();

        Runnable runnable = new CaptureThenRunnable(this);
        /* Take capture after 200ms */
        mapView.postDelayed(new CaptureThenTask(this, runnable), 200);
    }

    /**
     * Uploads the two map shots. When either path is missing or its file is gone, both bitmaps are
     * first written as capture_public.png and capture_private.png and UploadCallback follows;
     * otherwise the upload service starts with the stored paths and living id.
     */
    final void uploadMapSnapshot() {

        Log.d(TAG, "upload2Mapshot");

        // Both files must exist; a single missing one makes both get written again.
        if (publicShotPath == null || privateShotPath == null
                || !FileUtil.exists(publicShotPath) || !FileUtil.exists(privateShotPath)) {

            Log.d(TAG, "upload2Mapshot: 将截图存盘[" + publicShotPath + "][" + privateShotPath + "]");
            new UploadTask().execute(new Bitmap[]{mapBitmap, privateMapBitmap},
                    new String[]{"capture_public.png",
                            "capture_private.png"},
                    new UploadCallback(this));
        } else {

            StopRunningService.startUpload(MyApplication.getInstance(), publicShotPath, privateShotPath, livingId);
        }
    }

    /**
     * Computes statistics off the main thread from the record; StatisticsDoneCallback gets the
     * result.
     */
    private void loadStatistics() {

        Log.d(TAG, "showStatistics");
        new StatisticsTask().execute(activity, this, new StatisticsDoneCallback(this));
    }

    /**
     * Polylines go first so markers are added over them, then the camera fits the route.
     */
    final void showRoute() {

        addPolylinesToMap(polylineOptions);
        addMarkersToMap(wayPoints);
        zoomToBounds();
    }

    private void showMask() {

        setMaskVisible(true);
    }

    /**
     * Fits the two corners into the map minus 80 px each way with 40 px padding; e.g. a 1080x600
     * map gives a 1000x520 area. The camera moves over 300 ms.
     */
    final void zoomToBounds() {

        CameraUpdate mCameraUpdate = CameraUpdateFactory
                .newLatLngBounds(new LatLngBounds.Builder()
                                .include(new LatLng(bounds[0], bounds[1]))
                                .include(new LatLng(bounds[2], bounds[3]))
                                .build(),
                        mapView.getWidth() - 80,
                        mapView.getHeight() - 80,
                        40);

        Log.d(TAG, "zooming" + " bound-width = " + mapView.getWidth() +
                ", bound-height = " + mapView.getHeight());
        aMap.animateCamera(mCameraUpdate, 300, null);
    }

    /**
     * Builds the chart data and either hides the chart when none exist or shows it, plus the heart
     * rate legends when there is heart rate data.
     */
    final void initChart() {

        buildChartData();
        if (chartData == null) {

            chartContainer.setVisibility(View.GONE);
            chartView.setVisibility(View.GONE);
        } else {

            chartContainer.setVisibility(View.VISIBLE);
            if (hasHeartRateData()) {

                heartRateLegend.setVisibility(View.VISIBLE);
                stepLegend.setVisibility(View.VISIBLE);
            }
            chartView.setVisibility(View.VISIBLE);
            chartView.setStickResId(R.drawable.ic_stick);
            chartView.setData(chartData);
            chartView.setValueSelector(this);
        }
    }

    /**
     * Called when the chart selection is cleared and once from setupData: labels go back to totals
     * and the floating marker is hidden.
     */
    @Override
    public void onNothingSelected() {

        if (activity != null) {

            distanceLabel.setText(R.string.total_distance);
            paceLabel.setText(R.string.title_pace);
            altitudeLabel.setText(R.string.altitude);
            if (hasHeartRateData()) {

                heartRateLabel.setText(R.string.heart_rate);
            }

            ActivityMetricsBean metrics = activity.metrics;

            if (metrics != null) {

                // Average speed is total distance over total duration; totalSteps is passed where
                // the heart rate value goes.
                updateStatistics(metrics.totalDistance,
                        metrics.totalDuration,
                        metrics.totalDistance / metrics.totalDuration,
                        totalAltitude,
                        totalSteps);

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

    /**
     * Maps the chart position to a way point and updates the panel and the floating marker; it
     * does nothing unless the location view is showing.
     */
    @Override
    public void onValueSelected(float pX, ChartDataItem item) {

        if (activity != null && locationView.getVisibility() == View.VISIBLE) {

            distanceLabel.setText(R.string.total_distance);
            paceLabel.setText(R.string.current_speed);
            altitudeLabel.setText(R.string.current_altitude);

            if (hasHeartRateData()) {

                heartRateLabel.setText(R.string.current_heart_rate);
            }

            List<GeoWayPointBean> wayPoints = activity.geoInfo.wayPoints;
            // pX is the fraction along the chart, e.g. 200 points with pX 0.5 give index 100, and
            // pX 1.0 gives 200, clamped to 199 below.
            int indexOfCurrentGeoWayPoint = (int) (wayPoints.size() * pX);

            if (indexOfCurrentGeoWayPoint >= wayPoints.size()) {

                indexOfCurrentGeoWayPoint = wayPoints.size() - 1;
            }
            if (indexOfCurrentGeoWayPoint < 0) {

                indexOfCurrentGeoWayPoint = 0;
            }
            GeoWayPointBean currentWayPoint = wayPoints.get(indexOfCurrentGeoWayPoint);

            // Distance is scaled linearly from the total by pX, while duration comes from the
            // matched way point.
            float currentDistance = activity.metrics.totalDistance * pX;
            updateStatistics(currentDistance,
                    currentWayPoint.duration,
                    item.speed,
                    item.altitude,
                    item.heartrate);
            // Places the marker over the same way point the statistics were taken from.
            updateCurrentMarker(indexOfCurrentGeoWayPoint);

            if (Log.isEnabled()) {

                Log.d(TAG, String.format("run data[IndexOfCurrentGeoWayPoint = %d, " +
                                "CurrentDistance = %.2fm, " +
                                "CurrentDuration = %s, " +
                                "CurrentSpeed = %s, " +
                                "CurrentAltitude = %.2fm]",
                        indexOfCurrentGeoWayPoint,
                        currentDistance,
                        TimeUtil.formatDuration((currentWayPoint.duration)),
                        DistanceUtil.formatPace(item.speed),
                        item.altitude));
            }
        }
    }

    /**
     * Reads the extras (user id, activity id, record, privacy, living id, meter) and binds the
     * views; any missing extra falls back to 0, false or null.
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {

        Intent intent = getIntent();
        if (intent != null) {

            userId = intent.getLongExtra("uid", 0L);
            activityId = intent.getLongExtra("activity_id", 0);
            activity = (ActivityDetailBean) intent.getSerializableExtra("record");
            isPrivate = intent.getBooleanExtra("is_private", false);
            livingId = intent.getStringExtra("living_id");
            meter = intent.getFloatExtra("meter", 0);
            Log.d(TAG, String.format(Locale.CHINA,
                    "UID = %d, ActivityID = %d, IsNewActivity = %s, LivingID = %s, IsPrivate = %s",
                    userId, activityId, isNewActivity, livingId, isPrivate));
        }

        noSnapshotView = findViewById(R.id.no_snapshot);
        mapView = (MapView) findViewById(R.id.map_view);
        locationView = (ImageView) findViewById(R.id.iv_location);
        locateButton = (ImageView) findViewById(R.id.btn_location);
        zoomInButton = (ImageView) findViewById(R.id.btn_zoom_in);
        kmToggleButton = (ImageView) findViewById(R.id.btn_toggle_km);
        hideButton = (ImageView) findViewById(R.id.btn_expand);
        zoomOutButton = (ImageView) findViewById(R.id.btn_zoom_out);
        chartContainer = findViewById(R.id.chart_container);
        heartRateLegend = findViewById(R.id.chart_heartrate);
        stepLegend = findViewById(R.id.chart_step);
        menuContainer = (FrameLayout) findViewById(R.id.view_saved_run_statistics);
        snapshotList = (LinearLayout) findViewById(R.id.snapshot_list);
        chartView = (ChartView) findViewById(R.id.chart_view);
        statisticsLayout = (LinearLayout) findViewById(R.id.ll_statistics);
        chartLayer = (FrameLayout) findViewById(R.id.chart_and_run_data);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
        scrollView = (ScrollView) findViewById(R.id.layer);
        bottomView = findViewById(R.id.kv_1);
        maskLayout = (FrameLayout) findViewById(R.id.mask);
        currentMarkerView = (ImageView) findViewById(R.id.current_marker);

        // MapView must get onCreate with the saved state before it is used; the lifecycle
        // overrides below forward the other calls.
        mapView.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {

        return R.layout.activity_snaps;
    }

    /**
     * The save item stays hidden until initListeners shows it for the owner.
     */
    @Override
    protected void initToolbar() {

        titleBar.inflateMenu(R.menu.save_only, new MenuItemListener(this));
        titleBar.setLeftViewAsBack(new BackListener(this));
        titleBar.getMenu().getItem(0).setVisible(false);
    }

    @Override
    protected void initData() {

        initMap();
    }

    public void exit() {

        finish();
    }

    @Override
    public void onBackPressed() {

        exit();
    }

    /**
     * The save button dismisses the dialog and saves; other clicks are share targets, which first
     * request statistics through ShareClickRunnable when no composite exists yet.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.btn_save) {

            if (dialog != null) {

                dialog.dismiss();
            }
            saveImage();
            return;
        }

        if (captureBitmap == null) {

            LoadingDialogUtil.show(this);
            requestStatistic(new ShareClickRunnable(this, view));
        } else {

            shareTo(captureBitmap, view);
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

    /**
     * Resumes the map and, for a newly finished run, posts a run-state event with false once.
     */
    @Override
    protected void onResume() {

        super.onResume();
        mapView.onResume();

        if (isNewActivity && !hasSentRunEvent) {

            EventBus.getDefault().post(new RunStateEvent(false));
            hasSentRunEvent = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
