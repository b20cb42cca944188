/*
 * Turns a recorded activity into map drawing data and summary figures: speed-colored polylines,
 * start, end and split markers, per-split rows, altitude and bpm samples and total rise, plus
 * stand-alone estimates of distance from steps, calories and a route distance level. Every
 * coordinate sent to the map goes through convertToMapLatLng, which applies an offset formula and
 * keeps the shifted point only where the AMap converter reports map data there. The polyline and
 * marker entry points branch on the bean's version, with 0 selecting the older handling. All
 * methods are static and share no state; they read the bean's geoInfo, metrics and only the first
 * entry of snapshots.
 */
package cn.evvinix.run.app.record.biz;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.record.model.KmMarker;
import cn.evvinix.run.app.record.model.RecordMeta;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ActivitySnapshots;
import cn.evvinix.run.message.GeoInfo;
import cn.evvinix.run.message.GeoWayPoint;
import cn.evvinix.run.message.HeartratePointBean;
import cn.evvinix.run.message.SnapshotInfoBean;
import cn.evvinix.run.message.StepPointBean;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class ActivityBiz {

    /**
     * 绘制折线或路径
     */
    public static List<PolylineOptions> getActivityPolylines(Context context, ActivityDetailBean detailBean) {
        List<PolylineOptions> listOptions = new ArrayList<>();
        // Version 0 uses the step-based builder, which marks breaks by state alone; any other
        // version uses the time-based builder, which also breaks on long time gaps.
        if (detailBean.version == 0) {//手机不支持陀螺仪计步或之前的数据还按之前的方式处理
            LogUtil2.debug("ActivityBiz", "手机不支持陀螺仪计步或之前的数据还按之前的方式处理");
            buildPolylinesByStep(context, detailBean, listOptions);
        } else {
            buildPolylinesByTime(context, detailBean, listOptions);
        }
        return listOptions;
    }

    /**
     * 设置两个动点之间的速度颜色渐变
     */
    private static void buildPolylinesByTime(Context context, ActivityDetailBean detailBean, List<PolylineOptions> listOptions) {
        // Each run of consecutive connected waypoints becomes one gradient polyline, with one
        // color per point taken from its speed relative to the activity's average speed.
        LogUtil2.debug("ActivityBiz", "buildActivityPolylineOptions2");
        GeoInfo geoInfo = detailBean.geoInfo;
        if (geoInfo == null) return;
        List<GeoWayPoint> wayPoints = geoInfo.wayPoints;
        if (wayPoints == null || wayPoints.size() <= 0) return;
        int normalSize = context.getResources().getDimensionPixelSize(R.dimen.map_line_width);
        ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        Integer higher = 0xffd72a1a, middle = 0xffc7d827, lower = 0xffa3ff52;
        float topSpeed = 0, lowerSpeed = 100;
        // Average speed is total distance over total duration from the metrics; it is the pivot
        // where a point gets exactly the middle color.
        float averageSpeed = detailBean.metrics.totalDistance / detailBean.metrics.totalDuration;
        // Highest speed starts at 0 and lowest at 100; speeds of 0 or below never lower the
        // minimum, so stopped points do not stretch the slow end of the scale.
        for (GeoWayPoint wayPoint : wayPoints) {
            float speed = wayPoint.speed;
            topSpeed = topSpeed < speed ? speed : topSpeed;
            lowerSpeed = (lowerSpeed > speed && speed > 0) ? speed : lowerSpeed;
        }
        //断点处理
        List<LatLng> points = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        GeoWayPoint preWayPoint = wayPoints.get(0);
        for (GeoWayPoint wayPoint : wayPoints) {
            double[] mapLatLng = convertToMapLatLng(wayPoint.latitude, wayPoint.longitude);
            LatLng latLng = new LatLng(mapLatLng[0], mapLatLng[1]);
            // Below average, the color moves from middle toward higher by the share of the gap
            // down to the lowest speed; above average, from middle toward lower by the share up to
            // the top speed. Example: average 3, lowest 2, top 5: speed 2.5 gives -0.5/1 = 0.5,
            // halfway to higher; speed 4 gives 1/2 = 0.5, halfway to lower.
            float v = wayPoint.speed - averageSpeed;
            Integer evaluate = v < 0 ? (Integer) argbEvaluator.evaluate(-v / (averageSpeed - lowerSpeed), middle, higher)
                    : (v > 0 ? (Integer) argbEvaluator.evaluate(v / (topSpeed - averageSpeed), middle, lower) : middle);
            // A point with state 2, or more than 60 duration units after the previous point, ends
            // the current run. That point is added to neither run, so the next run starts with the
            // following point. On the first pass preWayPoint is the same point, so the gap there
            // is 0.
            if (wayPoint.state == 2 || wayPoint.duration - preWayPoint.duration > 60) {//如果是断点就画上一段线将之前的连接起来
                LogUtil2.debug("ActivityBiz", "不连接 " + points.size() + " wayPoint.duration - preWayPoint.duration  = " + (wayPoint.duration - preWayPoint.duration));
                // A run needs at least two points to form a line; a single leftover point is
                // dropped.
                if (points.size() > 1) {
                    listOptions.add(new PolylineOptions().width(normalSize).useGradient(true).addAll(points).colorValues(colors));
                }
                points = new ArrayList<>();
                colors = new ArrayList<>();
            } else {
                points.add(latLng);
                colors.add(evaluate);
            }
            // The gap check compares against the point just visited, including a breaking point
            // that was left out of every run.
            preWayPoint = wayPoint;
        }
        // Flushes the last run, which no break point closed.
        if (points.size() > 1) {
            listOptions.add(new PolylineOptions().width(normalSize).useGradient(true).addAll(points).colorValues(colors));
        }
    }

    private static void buildPolylinesByStep(Context context, ActivityDetailBean detailBean, List<PolylineOptions> listOptions) {
        // Unlike the time-based builder, every point is added to the current run first, and a
        // state 2 point both closes the run and starts the next one, so consecutive runs share it.
        LogUtil2.debug("ActivityBiz", "buildActivityPolylineOptions1");
        GeoInfo geoInfo = detailBean.geoInfo;
        if (geoInfo == null) return;
        List<GeoWayPoint> wayPoints = geoInfo.wayPoints;
        if (wayPoints == null || wayPoints.size() <= 0) return;
        Resources resources = context.getResources();
        ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        Integer higher = 0xffd72a1a, middle = 0xffc7d827, lower = 0xffa3ff52;
        float topSpeed = 0, lowerSpeed = 100;
        float averageSpeed = detailBean.metrics.totalDistance / detailBean.metrics.totalDuration;
        int normalSize = resources.getDimensionPixelSize(R.dimen.map_line_width);
        // Dotted connectors across breaks are drawn in this single theme color rather than with a
        // speed gradient.
        int invalidPathColor = resources.getColor(R.color.red_theme);
        for (GeoWayPoint wayPoint : wayPoints) {
            float speed = wayPoint.speed;
            topSpeed = topSpeed < speed ? speed : topSpeed;
            lowerSpeed = (lowerSpeed > speed && speed > 0) ? speed : lowerSpeed;
        }

        //断点处理
        List<LatLng> points = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        int size = wayPoints.size();
        for (int i = 0; i < size; i++) {
            GeoWayPoint wayPoint = wayPoints.get(i);
            double[] mapLatLng = convertToMapLatLng(wayPoint.latitude, wayPoint.longitude);
            LatLng latLng = new LatLng(mapLatLng[0], mapLatLng[1]);
            points.add(latLng);
            float v = wayPoint.speed - averageSpeed;
            Integer evaluate = v < 0 ? (Integer) argbEvaluator.evaluate(-v / (averageSpeed - lowerSpeed), middle, higher)
                    : (v > 0 ? (Integer) argbEvaluator.evaluate(v / (topSpeed - averageSpeed), middle, lower) : middle);
            colors.add(evaluate);
            // The size check means i is at least 1 here, so reading wayPoints.get(i - 1) stays in
            // range. Example with states 0, 0, 2, 0: at i = 2 the run is p0, p1, p2; p0 to p1 is
            // drawn solid, p1 to p2 dotted because p1's state is not 1, and the new run starts
            // with p2.
            if (wayPoint.state == 2 && points.size() > 1) {//如果是断点就画上一段线将之前的连接起来
                // The solid part excludes the break point itself; the dotted part is the last two
                // points, the previous point and the break point, drawn only when the previous
                // point's state is not 1.
                List<LatLng> validList = points.subList(0, points.size() - 1);
                List<LatLng> invalidList = null;
                if (wayPoints.get(i - 1).state != 1) {
                    invalidList = points.subList(points.size() - 2, points.size());
                }
                if (validList.size() > 1) {
                    LogUtil2.info("ActivityBiz", "[validList size] = " + validList.size() + "[index] = " + i);
                    // Colors are trimmed the same way as the points so that each point keeps its
                    // own color.
                    List<Integer> validColors = colors.subList(0, colors.size() - 1);
                    listOptions.add(new PolylineOptions().width(normalSize).useGradient(true).addAll(validList).colorValues(validColors));
                }
                if (invalidList != null && invalidList.size() > 1) {
                    LogUtil2.error("ActivityBiz", "[invalidList size] = " + invalidList.size() + "[index] = " + i);
                    listOptions.add(
                            new PolylineOptions().width(normalSize).color(invalidPathColor).addAll(invalidList).setDottedLine(true)
                    );
                }
                // New lists are created rather than clearing the old ones, because the subList
                // views just handed to the polyline options are backed by the old lists.
                points = new ArrayList<>();
                points.add(latLng);
                colors = new ArrayList<>();
                colors.add(evaluate);
            }
            // The final run is flushed on the last index; with a break on the last point the run
            // holds only that point and is skipped.
            if (i == size - 1 && points.size() > 1) {
                LogUtil2.info("ActivityBiz", "[point size] = " + points.size());
                listOptions.add(new PolylineOptions().width(normalSize).useGradient(true).addAll(points).colorValues(colors));
            }
        }
    }

    /**
     * 获取计步或全程最快最慢速度
     *
     * @return {topSpeed, slowest}
     */
    public static long[] getTopAndBottomSpeed2(ActivityDetailBean header) {
        // Returns a two-element array; a null bean yields {0, 0}.
        long[] minAndMaxSpeed = {0L, 0L};
        if (header == null) return minAndMaxSpeed;
        // Both values are per-split durations, where a larger duration means slower. Without
        // usable splits on a long activity they stay at 0 and 3600.
        long topSpeed = 0, slowest = 60 * 60;
        // For 1000 distance units or less, both values become total duration scaled to 1000
        // distance units. Example: 300 over 800 gives 375. A distance of 0 still enters this
        // branch and divides by it.
        if (header.metrics.totalDistance <= 1000) {
            slowest = topSpeed = (long) (header.metrics.totalDuration * 1000 / header.metrics.totalDistance);
        } else {
            List<ActivitySnapshots> snapshots = header.snapshots;
            if (snapshots != null && snapshots.size() > 0) {
                ActivitySnapshots s = snapshots.get(0);
                if (s != null && s.snapshots != null && s.snapshots.size() > 0) {
                    List<SnapshotInfoBean> list = s.snapshots;
                    if (list.size() == 1) {
                        slowest = topSpeed = list.get(0).duration;
                    } else {
                        // Element 0 ends up holding the largest split duration and element 1 the
                        // smallest. Example: splits 300, 320, 290 give {320, 290}.
                        for (SnapshotInfoBean bean : list) {
                            LogUtil2.debug("ActivityBiz", "speed = " + FormatUtils.formatPace(bean.duration, 1000.0F));
                            slowest = bean.duration < slowest ? bean.duration : slowest;
                            topSpeed = bean.duration > topSpeed ? bean.duration : topSpeed;
                        }
                    }
                }
            }
        }
        LogUtil2.debug("ActivityBiz", "getTopAndBottomSpeed() returned: min = " + FormatUtils.formatPace(slowest, 1000.0F)
                + " max = " + FormatUtils.formatPace(topSpeed, 1000.0F));
        minAndMaxSpeed[0] = topSpeed;
        minAndMaxSpeed[1] = slowest;
        return minAndMaxSpeed;
    }

    /**
     * 获取总海拔上升高度
     * 计算方案：周期  9 个点的平均值作为取样点 ，两两比较 之和 累加
     */
    public static float getTotalRiseAltitude(ActivityDetailBean activity) {
        // Needs at least nine waypoints to form one average and ten to form two; fewer give 0.
        if (activity == null || activity.geoInfo == null || activity.geoInfo.wayPoints == null || activity.geoInfo.wayPoints.size() == 0) {
            return 0;
        }
        List<GeoWayPoint> wayPoints = activity.geoInfo.wayPoints;
        List<Float> floats = new ArrayList<>();
        int size = wayPoints.size();
        for (int i = 0; i < size; i++) {
            // Each average is centered on point i and spans i-4 through i+4, so the first and last
            // four points are never centers. Averaging smooths single-point elevation noise before
            // differences are taken.
            if (i >= 4 && i <= size - 5) {
                float sum = 0;
                for (int j = i - 4; j < i + 5; j++) {
                    sum += wayPoints.get(j).elevation;
                }
                float average = sum / 9;
                floats.add(average);
            }
        }
        // Only rises count; drops are ignored. Example: averages 100, 101.5, 101, 103 give 1.5 + 2
        // = 3.5.
        float riseAltitude = 0;
        if (floats.size() >= 2) {
            riseAltitude = 0;
            int sizeF = floats.size();
            for (int i = 1; i < sizeF; i++) {
                float differnce = floats.get(i) - floats.get(i - 1);
                if (differnce > 0) {
                    riseAltitude += differnce;
                }
            }
            LogUtil2.debug("ActivityBiz", "[totalRiseAltitude] = " + riseAltitude);
        }
        return riseAltitude;
    }

    /**
     * 一次拿到所有高度取样
     */
    public static List<Float> getSampledAltitudes(ActivityDetailBean activity) {
        // Expects geoInfo to be non-null; an empty or missing waypoint list returns null rather
        // than an empty list.
        List<GeoWayPoint> wayPoints = activity.geoInfo.wayPoints;
        if (FormatUtils.isEmptyList(wayPoints)) {
            return null;
        }

        // Splits the waypoints into at most 50 consecutive buckets and returns each bucket's mean
        // elevation. With 50 points or fewer the gap is 1 and every point becomes its own value.
        int strideSize = 50;
        int size = wayPoints.size();
        int realStrideSize = Math.min(size, strideSize);
        float withGapSize = Math.max(1.0f, (size / 1.0f) / realStrideSize);

        List<Float> sportAltitudes = new ArrayList<>(realStrideSize + 1);
        float altSum = 0;
        int altCount = 0;
        int currentStrideCount = 0;
        for (int i = 0; i < size; i++) {
            altSum += wayPoints.get(i).elevation;
            altCount++;
            // Bucket k ends at index (int)(k * gap - 1). Example: 120 points gives a gap of 2.4,
            // so buckets end at 1, 3, 6, 8 and so on, up to 119 for k = 50. The size - 1 check
            // closes the last bucket when rounding would leave it open.
            if (i == (int) ((currentStrideCount + 1) * withGapSize - 1) || i == size - 1) {
                float altitude = altSum / altCount;
                sportAltitudes.add(altitude);
                currentStrideCount++;
                // Above 50 points the loop stops after the fiftieth value, so the list never
                // exceeds 50 entries.
                if (size > strideSize) {
                    if (currentStrideCount >= realStrideSize) {
                        break;
                    }
                }
                altSum = 0;
                altCount = 0;
            }
        }
        return sportAltitudes;
    }

    /**
     * 平均步频
     */
    public static int getAverageCadence(ActivityDetailBean activity) {
        // Averages the bpm field of geoInfo.heartratePoints using integer division, which
        // truncates; example: 150 and 151 give 150. Expects geoInfo to be non-null.
        if (activity.geoInfo.heartratePoints == null || activity.geoInfo.heartratePoints.size() <= 0) return 0;
        int sum = 0;
        for (HeartratePointBean heartratePointBean : activity.geoInfo.heartratePoints) {
            sum = sum + heartratePointBean.bpm;
        }
        return sum / activity.geoInfo.heartratePoints.size();
    }

    public static boolean hasCadenceData(ActivityDetailBean detailBean) {
        // True only when geoInfo.heartratePoints exists and holds at least one entry; geoInfo
        // itself must be non-null.
        return detailBean.geoInfo.heartratePoints != null && detailBean.geoInfo.heartratePoints.size() > 0;
    }

    /**
     * 对原数据按照50个取样
     * 一次拿到所有步频取样
     */
    public static List<Float> getSampledCadences(ActivityDetailBean activity) {
        // Same bucketing as getSampledAltitudes, applied to the bpm values: at most 50 bucket
        // means, and null for an empty or missing list.
        List<HeartratePointBean> heartratePointBeans = activity.geoInfo.heartratePoints;
        if (FormatUtils.isEmptyList(heartratePointBeans)) {
            return null;
        }

        int strideSize = 50;
        int size = heartratePointBeans.size();
        int realStrideSize = Math.min(size, strideSize);
        float withGapSize = Math.max(1.0f, (size / 1.0f) / realStrideSize);

        List<Float> sportCadences = new ArrayList<>(realStrideSize + 1);
        float countSum = 0;
        int countSize = 0;
        int currentStrideCount = 0;
        for (int i = 0; i < size; i++) {
            countSum += heartratePointBeans.get(i).bpm;
            countSize++;
            // Bucket ends follow (int)(k * gap - 1), with the final index always closing a bucket;
            // the local named altitude holds the bpm mean.
            if (i == (int) ((currentStrideCount + 1) * withGapSize - 1) || i == size - 1) {
                float altitude = countSum / countSize;
                sportCadences.add(altitude);
                currentStrideCount++;
                if (size > strideSize) {
                    if (currentStrideCount >= realStrideSize) {
                        break;
                    }
                }
                countSum = 0;
                countSize = 0;
            }
        }
        return sportCadences;
    }

    public static List<KmMarker> getActivityKMMarkers2(Context context, ActivityDetailBean activityDetailBean) {
        LogUtil2.debug("ActivityBiz", "getActivityKMMarkers()");
        // Returns an empty list when there is no geoInfo or no waypoints, so callers always get a
        // list.
        List<KmMarker> markers = new ArrayList<>();
        GeoInfo geoInfo = activityDetailBean.geoInfo;
        if (geoInfo == null) return markers;
        List<GeoWayPoint> wayPoints = geoInfo.wayPoints;
        List<StepPointBean> stepPoints = geoInfo.stepPoints;
        LogUtil2.debug("ActivityBiz", "cheatReview = " + activityDetailBean.cheatReview);
        if (wayPoints == null || wayPoints.size() <= 0) return markers;
        //当version 为0 的时候代表 手机不支持陀螺仪计步
        if (activityDetailBean.version == 0) {//手机不支持计步，按之前的方式处理
            // For version 0, a last waypoint with a duration of 0 means the points carry no usable
            // timing, so markers are placed by accumulated distance; otherwise they are placed by
            // running split time.
            GeoWayPoint geoWayPoint = wayPoints.get(wayPoints.size() - 1);
            if (geoWayPoint.duration == 0) {
                addDistanceMarkers(context, wayPoints, markers);
            } else {
                addSplitMarkers(context, wayPoints, activityDetailBean.snapshots, markers);
            }
            LogUtil2.debug("ActivityBiz", "手机不支持陀螺仪计步或之前的数据还按之前的方式处理");
        } else {
            addKmMarkersWithSplits(context, activityDetailBean, markers);
        }
        return markers;
    }

    //为新版本计步的数据 添加千米标记点
    private static void addKmMarkersWithSplits(Context context, ActivityDetailBean activityDetailBean, List<KmMarker> markers) {
        LogUtil2.debug("ActivityBiz", "getActivityKMMarkers2");
        // The start marker comes first and the end marker last. Each split marker goes on the
        // first interior waypoint whose time after metrics.gpsWasteTime reaches the running total
        // of splits. Example: splits 300, 310 place markers at the first points reaching 300 and
        // then 610. A waypoint takes at most one marker, so thresholds passed together spill onto
        // later points.
        List<GeoWayPoint> wayPoints = activityDetailBean.geoInfo.wayPoints;
        List<StepPointBean> stepPointBeans = activityDetailBean.geoInfo.stepPoints;
        GeoWayPoint start = wayPoints.get(0);
        // The start marker is always added first, before any split check, so it comes first in the
        // list.
        addMarker(context, start, 0, "", markers);
        // With a single waypoint, start and end are the same point and both markers land on it.
        GeoWayPoint end = wayPoints.get(wayPoints.size() - 1);
        // Without snapshots, or with an empty first snapshot list, only the start and end markers
        // are produced.
        if (activityDetailBean.snapshots != null && activityDetailBean.snapshots.size() > 0) {
            ActivitySnapshots activitySnapshots = activityDetailBean.snapshots.get(0);
            List<SnapshotInfoBean> splitList = activitySnapshots.snapshots;
            if (splitList != null && splitList.size() > 0) {
                SnapshotInfoBean splitInfoBeen = splitList.get(0);
                int splitDuration = splitInfoBeen.duration;
                int count = 1;
                for (int i = 1; i < wayPoints.size() - 1; i++) {
                    GeoWayPoint geoWayPoint = wayPoints.get(i);
                    if (geoWayPoint.duration - activityDetailBean.metrics.gpsWasteTime >= splitDuration) {
                        LogUtil2.debug("ActivityBiz", "千米标识 = " + count);
                        addMarker(context, geoWayPoint, 1, "" + count, markers);
                        if (count < splitList.size()) {
                            splitDuration = splitDuration + splitList.get(count).duration;
                            count++;
                        } else {
                            splitDuration = Integer.MAX_VALUE;//所有的分段标记点都加完了就将splitDuration置为最大值不再计算
                        }
                    }
                }
            }
        }
        addMarker(context, end, 2, "", markers);

    }

    private static void addMarker(Context context, GeoWayPoint geoWayPoint, int markerType, String flag, List<KmMarker> markers) {
        // Marker type 0 uses the start drawable, 2 the end drawable, and any other value the
        // common drawable with flag drawn on it as text; markerRes records which drawable was used
        // so KmMarker carries it alongside the options.
        int markerRes = R.drawable.img_marker_start;
        MarkerOptions options = new MarkerOptions();
        // The position is converted the same way as polyline points, so markers line up with the
        // drawn route.
        double[] mapLatLng = convertToMapLatLng(geoWayPoint.latitude, geoWayPoint.longitude);
        options.position(new LatLng(mapLatLng[0], mapLatLng[1]));
        Bitmap bitmap;
        if (markerType == 0) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_marker_start);
        } else if (markerType == 2) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_marker_end);
            markerRes = R.drawable.img_marker_end;
        } else {
            bitmap = BitmapUtil.createTextBitmap(context, R.drawable.img_marker_common, flag);
            markerRes = R.drawable.img_marker_common;
        }
        BitmapDescriptor fromBitmap = BitmapDescriptorFactory.fromBitmap(bitmap);
        options.icon(fromBitmap);
        KmMarker kmMarker = new KmMarker(options, markerRes, flag, markerType);
        markers.add(kmMarker);
    }

    //为老版本公里设置数据 添加千米标记点
    private static void addSplitMarkers(Context context, List<GeoWayPoint> wayPoints, List<ActivitySnapshots> snapshots, List<KmMarker> markers) {
        LogUtil2.debug("ActivityBiz", "getActivityKMMarkers1");
        // Unlike the newer path, missing or empty snapshots give no markers at all, not even start
        // and end.
        if (snapshots != null && snapshots.size() > 0) {
            ActivitySnapshots activitySnapshots = snapshots.get(0);
            List<SnapshotInfoBean> snapshotInfoBeans = activitySnapshots.snapshots;
            if (snapshotInfoBeans != null && snapshotInfoBeans.size() > 0) {
                SnapshotInfoBean firstSanpShot = snapshotInfoBeans.get(0);
                // Split thresholds are compared with raw waypoint duration; no gpsWasteTime is
                // subtracted here. Example: splits 300 and 310 mark the first interior points
                // reaching 300 and then 610.
                int split = firstSanpShot.duration;
                if (snapshotInfoBeans != null && snapshotInfoBeans.size() > 0) {
                    int kmCount = 1;
                    int index = 0;
                    for (GeoWayPoint geoWayPoint : wayPoints) {
                        if (index == 0) {//起点
                            addMarker(context, geoWayPoint, 0, "", markers);
                        } else if (index == wayPoints.size() - 1) {//终点
                            addMarker(context, geoWayPoint, 2, "", markers);
                        } else if (geoWayPoint.duration >= split) {
                            LogUtil2.debug("ActivityBiz", "千米标识 = " + kmCount);
                            addMarker(context, geoWayPoint, 1, "" + kmCount, markers);
                            if (kmCount < snapshotInfoBeans.size()) {
                                split += snapshotInfoBeans.get(kmCount).duration;
                                kmCount++;
                            } else {
                                split = Integer.MAX_VALUE;//所有的分段标记点都加完了就将splitDuration置为最大值不再计算
                            }
                        }
                        index++;
                    }
                }
            }
        }
    }

    //按距离计算 添加千米标记点
    private static void addDistanceMarkers(Context context, List<GeoWayPoint> wayPoints, List<KmMarker> markers) {
        LogUtil2.debug("ActivityBiz", "getActivityKMMarkers1");
        // Carries leftover distance past each kilometer so the next kilometer is measured from the
        // exact 1000 mark.
        float accDis = 0;// 每公里累计距离
        int index = 0, kmCount = 1;
        GeoWayPoint preWayPoint = null;
        for (GeoWayPoint geoWayPoint : wayPoints) {
            if (index == 0) {//起点
                addMarker(context, geoWayPoint, 0, "", markers);
            } else if (index == wayPoints.size() - 1) {//终点
                addMarker(context, geoWayPoint, 2, "", markers);
            } else {
                // A state 2 point adds no distance for the hop that reaches it, but it still
                // becomes preWayPoint, so the next hop is measured from it. The hop into the last
                // point is never added.
                if (geoWayPoint.state != 2) {
                    float ld = computeDistance(
                            preWayPoint.latitude, preWayPoint.longitude, geoWayPoint.latitude, geoWayPoint.longitude
                    );
                    LogUtil2.debug("ActivityBiz", "ld = " + ld);
                    accDis += ld;
                    // Example: 950 accumulated plus a hop of 80 gives 1030, places marker n, and
                    // keeps 30. A single hop longer than 2000 still places only one marker.
                    if (accDis >= 1000) {//一公里距离
                        addMarker(context, geoWayPoint, 1, "" + kmCount, markers);
                        kmCount++;
                        accDis = accDis - 1000;
                    }
                }
            }
            index++;
            preWayPoint = geoWayPoint;
        }
    }

    public static List<RecordMeta> getKmDetails(ActivityDetailBean detailBean) {
        LogUtil2.debug("ActivityBiz", "getActivityKMDetail");
        GeoInfo geoInfo = detailBean.geoInfo;
        List<RecordMeta> metaList = new ArrayList<>();
        // One RecordMeta per split in the first snapshot list; an empty list results when there
        // are none.
        buildKmDetails(detailBean, metaList);
        return metaList;
    }

    private static void buildKmDetails(ActivityDetailBean bean, List<RecordMeta> metaList) {
        LogUtil2.debug("ActivityBiz", "buildEveryKMData222() called with: ");
        int durationSum = 0;
        if (bean == null || bean.snapshots == null || bean.snapshots.size() == 0) return;
        ActivitySnapshots activitySnapshots = bean.snapshots.get(0);
        List<SnapshotInfoBean> snapshotInfos = activitySnapshots.snapshots;
        if (snapshotInfos == null || snapshotInfos.size() == 0) return;
        // Note holds the running total of durations, name the pace for 1000 distance units, and
        // time the split's own duration. Example: splits 300, 310 give notes formatted from 300
        // and 610.
        for (SnapshotInfoBean infoBean : snapshotInfos) {
            int duration = infoBean.duration;
            LogUtil2.debug("ActivityBiz", "km = 1 duration = " + duration);
            RecordMeta meta = new RecordMeta();
            durationSum += duration;
            meta.setNote(TimeHelper.formatDurationPadded(durationSum));
            meta.setName(FormatUtils.formatPace(duration, 1000.0F));
            meta.setTime(duration);
            metaList.add(meta);
        }
    }

    public static float computeDistance(double lat1, double lng1, double lat2, double lng2) {
        // Location.distanceBetween writes the distance in meters into results[0]; a one-element
        // array is enough because only that value is read.
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        float ld = results[0];
        LogUtil2.debug("ActivityBiz", "distance = " + ld);
        return ld;
    }

    /**
     * 根据距离判断路线距离等级
     * 1--[0,15000),2--[15000,40000),5--[40000,+)
     */
    public static int getDistanceLevel(float distance) {
        // Example: 14999 gives 1, 15000 gives 2 and 40000 gives 5.
        return distance < 15000 ? 1 : (distance < 40000 ? 2 : 5);
    }

    /**
     * 根据步数算距离
     */
    public static float computeDistanceByStep2(int stepCount, float duration) {
        LogUtil2.debug("ActivityBiz", "computeDistanceByStep() called with: step = [" + stepCount + "], duration = [" + duration + "]");
        float totalDistance = 0;
        // A duration of 0 or below returns 0 instead of dividing by it.
        if (duration > 0) { // 计步数是否有效
            // Steps per 60 duration units picks the meters per step. Example: 1700 steps over 600
            // gives 170, which is not above 170, so the factor is 1.0 and the result is 1700. Each
            // boundary is strict, so an exact value falls to the lower band.
            float realPace = stepCount * 60 / duration;
            if (realPace > 180) {
                totalDistance = stepCount * 1.1f;
            } else if (realPace > 170) {
                totalDistance = stepCount * 1.05f;
            } else if (realPace > 160) {
                totalDistance = stepCount * 1f;
            } else if (realPace > 140) {
                totalDistance = stepCount * 0.9f;
            } else if (realPace > 120) {
                totalDistance = stepCount * 0.7f;
            } else {
                totalDistance = stepCount * 0.5f;
            }
            LogUtil2.debug("ActivityBiz", "computeDistanceByStep() returned: " + totalDistance);
        }
        return totalDistance;

    }

    /**
     * 大卡
     */
    public static int calculateCalories2(float distance, int totalDuration) {
        int totalCalorie = 0;
        // Zero distance or duration returns 0 without reading the user profile.
        if (totalDuration > 0 && distance > 0) {
            UserBaseInfoBean userBaseInfo = MyApplication.getInstance().getUserProfile();
            if (userBaseInfo != null) {
                // Gender 1 counts as male. A positive weight selects the weight formula;
                // otherwise, or when no profile is loaded, the duration-based formula runs, using
                // the non-male coefficient when there is no profile.
                boolean isMan = userBaseInfo.gender == 1;
                if (userBaseInfo.weight > 0) {
                    totalCalorie = calculateCaloriesWithWeight2(distance, userBaseInfo.weight, isMan);
                } else {
                    totalCalorie = calculateCaloriesWithoutWeight2(distance, totalDuration, isMan);
                }
            } else {
                totalCalorie = calculateCaloriesWithoutWeight2(distance, totalDuration, false);
            }
            LogUtil2.debug("ActivityBiz", "calculateCalories() returned: " + totalCalorie);
        }

        return totalCalorie;
    }

    /**
     * 卡路里计算 -- 知道体重
     *
     * @param distance 米
     * @param weight   千克
     * @param man      性别
     */
    private static int calculateCaloriesWithWeight2(float distance, float weight, boolean man) {
        LogUtil2.debug("ActivityBiz", "calculateCaloriesWithWeight() called with: distance = [" + distance + "], weight = [" + weight + "], isMale = [" + man + "]");
        // Example: weight 60 and distance 5000 give 60 * 5000 * 1.036 / 1000 = 310.8, truncated to
        // 310.
        double totalKCal = weight * distance * 1.036 / 1000;//参考因素1  卡路里 = 体重 * 距离 * 1.036（常数）
        return (int) totalKCal;
    }

    /**
     * 卡路里计算 -- 不知道体重
     *
     * @param totalDuration 秒
     */
    private static int calculateCaloriesWithoutWeight2(float distance, int totalDuration, boolean isMale) {
        LogUtil2.debug("ActivityBiz", "calculateCaloriesWithoutWeight() called with: distance = [" + distance + "], totalDuration = [" + totalDuration + "], isMale = [" + isMale + "]");
        // Speed is distance per minute, scaled by 0.2 and raised by 3.5, then multiplied by
        // minutes and the sex coefficient. Example: 3000 over 1200 seconds gives 20 minutes, 150
        // per minute, 33.5 after scaling, and 0.345 * 33.5 * 20 = 231.15, truncated to 231.
        double minutes = totalDuration / (float) 60;
        double targetSpeed = distance / minutes;
        double a = 0.345; // 默认为男性的参数
        if (!isMale) { // 如果是女性
            a = 0.295;
        }
        targetSpeed = targetSpeed * 0.2 + 3.5;
        double calorie = a * (targetSpeed * minutes);
        return (int) calorie;
    }

    public static double[] convertToMapLatLng(double lat, double lng) {
        double[] result = new double[2];
        double ee = 0.006693421622965943;
        // Offsets are computed from the point's distance to 105 longitude and 35 latitude, then
        // scaled by latitude-dependent radius terms to turn them into degrees.
        double dx = lng - 105.0D;
        double dy = lat - 35.0D;
        double tLat = transformLat(dx, dy);
        double tLng = transformLng(dx, dy);
        double radLat = lat / 180.0D * Math.PI;
        double sinLat = Math.sin(radLat);
        double magic = 1.0D - ee * sinLat * sinLat;
        double sqrtMagic = Math.sqrt(magic);
        // 6335552.717000426 = 6378245.0 * (1 - ee)
        tLat = tLat * 180.0D / (6335552.717000426D / (magic * sqrtMagic) * Math.PI);
        tLng = tLng * 180.0D / (6378245.0D / sqrtMagic * Math.cos(radLat) * Math.PI);
        double wLat = lat + tLat;
        double wLng = lng + tLng;
        // A new converter is built on each call from the application instance; the shifted point
        // is kept only where AMap reports map data there, and otherwise the input is returned
        // unchanged.
        CoordinateConverter coordinateConvert = new CoordinateConverter(MyApplication.getInstance());
        if (coordinateConvert.isAMapDataAvailable(wLat, wLng)) {// 国内使用偏移后的坐标
            LogUtil2.debug("ActivityBiz", "国内坐标");
            result[0] = wLat;
            result[1] = wLng;
        } else {// 国外使用原坐标
            LogUtil2.debug("ActivityBiz", "国外坐标");
            result[0] = lat;
            result[1] = lng;
        }
        return result;
    }

    // 纬度偏移量
    private static double transformLat(double x, double y) {
        // Returns the raw latitude offset as a function of the longitude offset x and latitude
        // offset y; convertToMapLatLng turns it into degrees.
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(Math.abs(x));
        ret += (20.0 * sin(6.0 * x * Math.PI) + 20.0 * sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * sin(y * Math.PI) + 40.0 * sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * sin(y / 12.0 * Math.PI) + 320 * sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;

    }

    // 经度偏移量
    private static double transformLng(double x, double y) {
        // Returns the raw longitude offset for the same x and y; convertToMapLatLng scales it by
        // the cosine of the latitude into degrees.
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(Math.abs(x));
        ret += (20.0 * sin(6.0 * x * Math.PI) + 20.0 * sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * sin(x * Math.PI) + 40.0 * sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * sin(x / 12.0 * Math.PI) + 300.0 * sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;

    }

    /**
     * 获取轨迹的经纬度范围
     */
    public static double[] getActivityArea(GeoInfo geoInfo) {
        LogUtil2.debug("ActivityBiz", "getActivityAera()");
        if (geoInfo == null) return null;
        // Bounds start at the recorded start coordinate, so it is always inside the area even if
        // no waypoint reaches it.
        double leftLatitude = geoInfo.startLatitude;
        double rightLatitude = geoInfo.startLatitude;
        double leftLongitude = geoInfo.startLongitude;
        double rightLongitude = geoInfo.startLongitude;
        List<GeoWayPoint> wayPoints = geoInfo.wayPoints;
        if (wayPoints != null && wayPoints.size() > 0) {
            for (GeoWayPoint wayPoint : wayPoints) {
                float v = wayPoint.latitude;
                float v1 = wayPoint.longitude;
                // Else-if is enough because the minimum never exceeds the maximum: a value below
                // the minimum cannot also be above the maximum.
                if (v < leftLatitude) {
                    leftLatitude = v;
                } else if (v > rightLatitude) {
                    rightLatitude = v;
                }
                if (v1 < leftLongitude) {
                    leftLongitude = v1;
                } else if (v1 > rightLongitude) {
                    rightLongitude = v1;
                }
            }
        }
        // Each corner is converted on its own and returned as {minLat, minLng, maxLat, maxLng} in
        // map coordinates.
        double[] leftPonit = convertToMapLatLng(leftLatitude, leftLongitude);
        double[] rightPonit = convertToMapLatLng(rightLatitude, rightLongitude);
        return new double[]{leftPonit[0], leftPonit[1], rightPonit[0], rightPonit[1]};
    }
}
