/*
 * Shows a finished run's route on an AMap map under a dark world mask, fills the run's stat views,
 * and produces a saved route image and a share image. The presenter is built in onResume2; the
 * map's load listener shows the mask and calls presenter.finishPage, and drawTrackRoute then adds
 * polylines and km markers and installs CameraAnimationListener, which advances one step on each
 * finished camera change. Its final step sets overlayReady, adds the ground overlay and runs any
 * deferred capture or share screenshot via runPendingCapture. captureAndSaveMap screenshots the
 * bare base map, redraws the route onto it and a blurred copy on a background thread, saves both
 * and hands the paths to the presenter on the main thread.
 */
package cn.evvinix.run.app.record.ui;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.Observable;
import rx.functions.Action1;
import rx.Subscriber;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.record.model.KmMarker;
import cn.evvinix.run.app.record.model.MarkerInfo;
import cn.evvinix.run.app.record.presenter.RunDetailView;
import cn.evvinix.run.app.record.presenter.RunLocusPresenterImpl;
import cn.evvinix.run.app.record.view.RunStatsView;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.FontUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.MD5Util;
import cn.evvinix.run.utils.MapScreenShotCallback;
import cn.evvinix.run.utils.MapStyleUtil;
import cn.evvinix.run.utils.TimeHelper;
import cn.evvinix.run.utils.ViewUtil;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.Projection;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;


import java.util.ArrayList;
import java.util.List;

/**
 * 跑后截图包裹容器类
 */
public class RunResultLocusFragment extends BaseChartFragment implements RunStatsView {
    private final static String logTag = RunResultLocusFragment.class.getSimpleName();

    private TextureMapView mapView;
    /**
     * Share screenshot deferred by addChartListener until overlayReady; runPendingCapture posts it
     * after 400 ms, and the runnable clears this field itself when it runs.
     */
    private Runnable pendingScreenShot;

    private AMap aMap;
    /**
     * Globe-sized polygon created once by showMask; its zIndex 10000 keeps it below the ground
     * overlay (10001) and the route polylines (10002).
     */
    private Polygon maskPolygon;
    /**
     * Ground overlay covering the visible map bounds at the moment addNoLineOverlay ran; stays
     * null until the camera sequence finishes.
     */
    private GroundOverlay noLineOverlay;
    /**
     * Filled by drawPolylines and read by drawRouteOnBitmaps and setPolylinesVisible; stays null
     * until drawTrackRoute receives at least one polyline.
     */
    private List<Polyline> routePolylines;
    /**
     * Marker records built by addMarkers: the first entry is the start, the last is the end, and
     * the ones between are every markerInterval-th km marker.
     */
    private ArrayList<MarkerInfo> markerInfos;
    private int markerInterval;
    /**
     * Midpoint of the route bounds, used as the target of the tilted opening camera in
     * CameraAnimationListener.
     */
    private LatLng mapCenter;
    /**
     * Set only when animateMapToViewport3 runs while the presenter reports loading; zoomToRoute
     * does nothing while it is null.
     */
    private LatLngBounds routeBounds = null;

    /**
     * Becomes true in the camera sequence's last step; until then setOverlayVisible does nothing
     * and addChartListener defers its screenshot.
     */
    private boolean overlayReady = false;
    /**
     * Read and cleared by runPendingCapture, which then schedules captureAndSaveMap once.
     */
    private boolean pendingCapture = false;
    private View mapVisibilityButton;
    private View kmVisibilityButton;
    private View replayButton;
    private TextView startTimeView;
    // 跑步结果展示页面控制器
    private RunDetailView presenter;

    // 虚线路径(线段12 间隔4 相位1)
    private PathEffect dashedEffect = new DashPathEffect(new float[]{12, 4}, 1);
    private PathEffect cornerEffect = new CornerPathEffect(20); // 折线圆角效果

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_run_result_locus;
    }


    /**
     * Factory that returns a fresh instance with no arguments.
     */
    public static BaseChartFragment onRecordStart() {
        return new RunResultLocusFragment();
    }

    /**
     * State machine driven by onCameraChangeFinish, so each moveCamera or animateCamera it issues
     * must finish for the next step to run. When the presenter reports the map ready, it uses two
     * steps: jump to the final bounds, then finish. Otherwise it uses four: tilted overview,
     * 2-second animation to startUpdate, short animation to endUpdate, then finish.
     */
    private class CameraAnimationListener implements AMap.OnCameraChangeListener {
        private final CameraUpdate startUpdate;
        private final CameraUpdate endUpdate;

        /**
         * 相机动画的阶段，每次相机变化结束时推进一步：
         * 0 初始定位完成，1 开始动画到起始区域，2 动画到最终区域，3 动画完成
         */
        private int step = 0;

        public CameraAnimationListener(CameraUpdate startUpdate, CameraUpdate endUpdate) {
            this.startUpdate = startUpdate;
            this.endUpdate = endUpdate;
        }

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {

        }

        @Override
        public void onCameraChangeFinish(CameraPosition position) {
            // Step 0 is entered by the moveCamera(end) in animateMapToViewport3.
            if (step == 0) {
                if (presenter.isMapReady()) {
                    aMap.moveCamera(endUpdate);
                }
                else {
                    // Tilted, rotated view slightly farther out than the fitted bounds; for
                    // example a finished zoom of 15 gives a start zoom of 13.5.
                    CameraPosition startPosition = new CameraPosition.Builder()
                            .bearing(180).tilt(45).target(mapCenter).zoom(position.zoom * 0.9f).build();
                    aMap.moveCamera(CameraUpdateFactory.newCameraPosition(startPosition));
                }
                step = 1;
            } else if (step == 1) {
                if (presenter.isMapReady()) {
                    // overlayReady must be set first because setOverlayVisible ignores calls until
                    // it is true, and runPendingCapture comes last so deferred work sees the
                    // overlay in place.
                    overlayReady = true;
                    addNoLineOverlay();
                    // Passing false leaves the no-line overlay shown, matching the map-ready
                    // state.
                    setOverlayVisible(false);
                    runPendingCapture();
                    // Removing the listener here stops later camera moves, such as zoomToRoute,
                    // from re-entering the sequence; step stays 1, which is harmless once
                    // detached.
                    aMap.setOnCameraChangeListener(null);
                    fadeOutLoading().start();
                }
                else {
                    fadeOutLoading().start();
                    // The end of this 2-second animation fires onCameraChangeFinish again, which
                    // advances to step 2.
                    aMap.animateCamera(startUpdate, 2000, null);
                    step = 2;
                }
            } else if (step == 2) {
                // Waits 200 ms and then runs a 200 ms animation to the final bounds; its finish
                // leads to step 3.
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        aMap.animateCamera(endUpdate, 200, null);
                    }
                }, 200);
                step = 3;
            } else if (step == 3) {
                // The listener is detached before the overlay work so that no later camera change
                // restarts the sequence; step resets to 0.
                aMap.setOnCameraChangeListener(null);
                overlayReady = true;
                addNoLineOverlay();
                // Passing true hides the no-line overlay, matching the not-ready state.
                setOverlayVisible(true);
                runPendingCapture();
                step = 0;
            }
        }

        /**
         * Returns an unstarted animator that waits 100 ms, fades the loading view to alpha 0 over
         * 200 ms and then removes it from its parent; callers must call start().
         */
        private ViewPropertyAnimator fadeOutLoading() {
            final View loadingView = getView().findViewById(R.id.loading_view);
            return loadingView.animate().setDuration(200).alpha(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ((ViewGroup)loadingView.getParent()).removeView(loadingView);
                }
            }).setStartDelay(100);
        }
    }

    /**
     * Appends the polylines to the map and to routePolylines without clearing earlier ones;
     * z-index 10002 puts them above the mask and the ground overlay.
     */
    private void drawPolylines(List<PolylineOptions> polylineOptions) {
        if (routePolylines == null) {
            routePolylines = new ArrayList<>();
        }
        Polyline polyline;
        for (PolylineOptions o : polylineOptions) {
            polyline = aMap.addPolyline(o);
            polyline.setZIndex(10002);
            routePolylines.add(polyline);
        }
    }
    /**
     * Keeps every markerInterval-th marker from index 0 up to, but excluding, the last, then
     * always adds the last as the end marker. For 7 markers and interval 2 it keeps indices 0, 2,
     * 4 and 6; for 6 markers it keeps 0, 2, 4 and 5. A single marker becomes both start and end.
     * On null or empty input it returns before clearing, so earlier records remain.
     */
    private void addMarkers(List<KmMarker> kmMarkers, int markerInterval) {
        if (kmMarkers == null || kmMarkers.size() <= 0)
            return;

        if (markerInfos == null) {
            markerInfos = new ArrayList<>();
        }

        markerInfos.clear();

        this.markerInterval = markerInterval;
        int size = kmMarkers.size();
        for (int i = 0; i < size - 1; i += markerInterval) {
            KmMarker km = kmMarkers.get(i);
            Marker marker = aMap.addMarker(km.options);
            markerInfos.add(new MarkerInfo(marker, km.index, km.value, km.text));
        }

        // 加末端的距离
        KmMarker km = kmMarkers.get(size - 1);
        Marker marker = aMap.addMarker(km.options);
        markerInfos.add(new MarkerInfo(marker, km.index, km.value, km.text));
    }

    /**
     * Projects each polyline point to screen pixels through the current map projection and draws
     * identical paths onto every bitmap, so the drawing only lines up with bitmaps taken at the
     * map's size and current camera. With drawMarkers true it also draws the km labels and the
     * start and end icons.
     */
    private void drawRouteOnBitmaps(boolean drawMarkers, Bitmap... bitmaps) {
        LogUtil2.debug(logTag, "drawMarkersAndPolylineOnBitmaps");
        // A null varargs array throws at once; an empty array still builds paths but draws
        // nothing.
        if (bitmaps == null) {
            throw new NullPointerException("bitmaps 空");
        }

        Projection projection = aMap.getProjection();

        Canvas[] canvas = new Canvas[bitmaps.length];
        // Line width is the map_line_width dimension minus 2 px.
        int lineWidth = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.map_line_width) - 2;
        for (int i = 0; i < bitmaps.length; i++) {
            canvas[i] = new Canvas(bitmaps[i]);
        }

        // ===== draw polylines =====
        int polylineColor = MyApplication.getInstance().getResources().getColor(R.color.red_theme);

        Paint mLinePaint = new Paint();
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setDither(true);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setColor(polylineColor);
        mLinePaint.setStrokeWidth(lineWidth);

        Path linePath = new Path();

        Polyline poly;
        for (int i = 0; i < routePolylines.size(); i++) {
            linePath.reset();
            poly = routePolylines.get(i);
            // Each polyline needs at least one point, because get(0) on an empty point list
            // throws.
            Point plusPoint = projection.toScreenLocation(poly.getPoints().get(0));
            linePath.moveTo(plusPoint.x, plusPoint.y);
            for (int j = 1; j < poly.getPoints().size(); j++) {
                Point linePlusPoint = projection.toScreenLocation(poly.getPoints().get(j));
                linePath.lineTo(linePlusPoint.x, linePlusPoint.y);
            }

            // Dotted polylines get the 12-on, 4-off dash; all others get the rounded corner
            // effect.
            mLinePaint.setPathEffect(poly.isDottedLine() ? dashedEffect : cornerEffect);

            for (Canvas canv : canvas) {
                canv.drawPath(linePath, mLinePaint);
            }
        }

        if (!drawMarkers) {
            return;
        }

        // ===== draw km markers =====
        Paint mMarkerPaint = new Paint();
        mMarkerPaint.reset();
        mMarkerPaint.setAntiAlias(true);
        mMarkerPaint.setDither(true);
        mMarkerPaint.setFilterBitmap(true);

        // With fewer than two marker records neither labels nor start and end icons are drawn.
        if (markerInfos == null || markerInfos.size() < 2)
            return;

        MarkerInfo markerInfo;
        // Skips the first and last records, which get their own icons. For example, 5 records with
        // interval 1 draw labels for indices 1, 2 and 3.
        for (int i = 1; i < markerInfos.size() - 1; i += markerInterval) {
            markerInfo = markerInfos.get(i);
            Bitmap bitmap = BitmapUtil.createTextBitmap(getActivity(), markerInfo.index, markerInfo.text);
            Point tempPoint = projection.toScreenLocation(markerInfos.get(i).marker.getPosition());
            for (Canvas canv : canvas) {
                // The offsets put the bitmap's bottom-centre on the marker point, so the label
                // sits above it.
                canv.drawBitmap(bitmap, tempPoint.x - bitmap.getWidth() / 2, tempPoint.y - bitmap.getHeight(), mMarkerPaint);
            }
        }

        // ===== draw start point =====
        Bitmap bitmap = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.img_marker_start);
        Point tempPoint = projection.toScreenLocation(markerInfos.get(0).marker.getPosition());
        for (Canvas canv : canvas) {
            canv.drawBitmap(bitmap, tempPoint.x - bitmap.getWidth() / 2, tempPoint.y - bitmap.getHeight(), mMarkerPaint);
        }

        // ===== draw end point =====
        bitmap = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.img_marker_end);
        tempPoint = projection.toScreenLocation(markerInfos.get(markerInfos.size() - 1).marker.getPosition());
        for (Canvas canv : canvas) {
            canv.drawBitmap(bitmap, tempPoint.x - bitmap.getWidth() / 2, tempPoint.y - bitmap.getHeight(), mMarkerPaint);
        }
        // Recycles the end icon once it has been drawn onto every canvas.
        bitmap.recycle();
    }

    /**
     * bounds holds two corners as {lat, lng, lat, lng}. The default padding is 100 px. While
     * loading, the padding instead centres a band width × 0.56 tall and adds 40; for a 1080×1920
     * view that gives (1920 − 604.8) / 2 + 40 = 697.6, truncated to 697 for the end update. It
     * installs the listener and then moves to the end update, which starts step 0.
     */
    private void animateMapToViewport3(double[] bounds) {
        // 地图动画：先以起始区域定位，再动画到最终区域

        LogUtil2.debug(logTag, "animateMapToViewport() called with: bounds = [" + bounds + "]");
        final LatLngBounds latLngBounds = new LatLngBounds.Builder()
                .include(new LatLng(bounds[0], bounds[1]))
                .include(new LatLng(bounds[2], bounds[3]))
                .build();

        float padding = 100.0f;
        if (presenter.isLoading()) {
            routeBounds = latLngBounds;
            float height = mapView.getWidth() * 0.56f;
            padding = Math.max(0.0f, (mapView.getHeight() - height) / 2.0f) + 40.0f;
        }

        CameraUpdate start = CameraUpdateFactory.newLatLngBounds(latLngBounds, Math.min((int) (padding - 40.0f), 0));
        CameraUpdate end = CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) padding);

        aMap.setOnCameraChangeListener(new CameraAnimationListener(start, end));
        aMap.moveCamera(end);
    }

    /**
     * Averages the two corners; for example (30, 120) and (32, 122) give (31, 121). The overlay
     * call has no effect until the camera sequence has set overlayReady.
     */
    private void updateMapCenter(double[] bounds) {
        mapCenter = new LatLng((bounds[0] + bounds[2]) / 2, (bounds[1] + bounds[3]) / 2);
        setOverlayVisible(!presenter.isMapReady());
    }

    /**
     * The parameter is the inverse of the overlay's visibility: true hides the no-line overlay and
     * false shows it. It does nothing before overlayReady is true and the overlay exists.
     */
    private void setOverlayVisible(boolean visible) {
        if (overlayReady && noLineOverlay != null)
            noLineOverlay.setVisible(!visible);
    }

    private void setMarkersVisible(boolean visible) {
        if (markerInfos != null) {
            for (MarkerInfo markerInfo : markerInfos) {
                markerInfo.marker.setVisible(visible);
            }
        }
    }

    /**
     * Has no null check, so it relies on routePolylines being set; captureAndSaveMap verifies that
     * before it calls this.
     */
    private void setPolylinesVisible(boolean visible) {
        for (Polyline p : routePolylines) {
            p.setVisible(visible);
        }
    }

    /**
     * Needs mapView.onCreate to have run first, as initViews does. It makes the map
     * non-interactive and styled, and its load listener shows the mask before calling
     * presenter.finishPage, which continues the flow.
     */
    private void initMap() {
        LogUtil2.debug(logTag, "加载地图");

        mapView.setClickable(false);
        aMap = mapView.getMap();
        MapStyleUtil.applyCustomStyle(getActivity(), aMap);

        // 设置地图属性
        UiSettings settings = aMap.getUiSettings();
        settings.setCompassEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setScaleControlsEnabled(false);
        settings.setAllGesturesEnabled(false);

        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                LogUtil2.debug(logTag, "地图加载成功");

                aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                aMap.showBuildings(false); // 关闭建筑物
                showMask();

                // 加载成功后通知控制器
                presenter.finishPage();
            }
        });
    }

    /**
     * Covers latitudes −90 to 90 and longitudes −180 to 179.999999 with the Cb_23 fill and no
     * stroke. The polygon is built on first use and only toggled afterwards.
     */
    private void showMask() {

        if (maskPolygon == null) {
            PolygonOptions options = new PolygonOptions();
            // 深色遮罩
            options.add(new LatLng(-90, -180), new LatLng(-90, 179.999999), new LatLng(90, 179.999999),
                    new LatLng(90, -180), new LatLng(-90, -180));
            options.zIndex(10000);
            options.fillColor(getResources().getColor(R.color.Cb_23));
            options.strokeWidth(0);
            maskPolygon = aMap.addPolygon(options);
        }

        maskPolygon.setVisible(true);
    }

    private void hideMask() {
        if (maskPolygon != null) {
            maskPolygon.setVisible(false);
        }
    }

    /**
     * Uses the visible bounds for the current camera, so it must run after the camera has settled.
     * Each call adds a new ground overlay and keeps only the newest reference.
     */
    private void addNoLineOverlay() {
        GroundOverlayOptions overlayOptions = new GroundOverlayOptions();
        CameraPosition cp = aMap.getCameraPosition();
        LatLngBounds bounds = aMap.getProjection().getMapBounds(cp.target, cp.zoom);
        overlayOptions.positionFromBounds(bounds);
        overlayOptions.zIndex(10001).image(BitmapDescriptorFactory.fromResource(R.drawable
                .bg_map_noline));
        noLineOverlay = aMap.addGroundOverlay(overlayOptions);
    }

    /**
     * Does nothing without polylines. The saved images are width × min(height, width × 0.56); a
     * 1080×1920 view gives 1080×604. Before the screenshot it hides the overlay, mask, polylines
     * and markers so only the base map is captured, and it waits 200 ms so the map can redraw.
     */
    private void captureAndSaveMap() {

        if (routePolylines == null || routePolylines.size() <= 0)
            return;

        final String message = "正在处理跑步数据";
        DialogUtil.showProgressWithMessage(getActivity(), message, true);

        final int width = mapView.getWidth();
        final int height = (int) Math.min(mapView.getHeight(), width * 0.56f);

        setOverlayVisible(true);
        hideMask();
        setPolylinesVisible(false);
        setMarkersVisible(false);

        mapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                aMap.getMapScreenShot(new MapScreenShotCallback() {
                    @Override
                    public void onMapScreenShot(final Bitmap bitmap) {
                        // Restores the layers right after the screenshot; the overlay ends up
                        // shown exactly when the presenter reports the map ready.
                        setOverlayVisible(!presenter.isMapReady());
                        showMask();
                        setPolylinesVisible(true);
                        setMarkersVisible(true);

                        // 后台线程绘制并保存截图，主线程处理结果
                        Observable.create(new Observable.OnSubscribe<Pair<String, String>>() {
                            @Override
                            public void call(Subscriber<? super Pair<String, String>> subscriber) {
                                // Both files share a prefix derived from the current time in
                                // milliseconds, so the public and private images of one run pair
                                // up by name.
                                String prefix = MD5Util.md5Padded(String.valueOf(System.currentTimeMillis()), 8, '0');
                                String filenamePublic = prefix + "_public.jpg";
                                String filenamePrivate = prefix + "_private.jpg";
                                Pair<String, String> result;

                                // The private image is a copy blurred with radius 30; the route is
                                // then drawn sharp on both copies.
                                Bitmap bitmap2 = BitmapUtil.blurBitmap(bitmap, 30, false);
                                drawRouteOnBitmaps(true, bitmap, bitmap2);

                                try {
                                    String pathPublic = BitmapUtil.cropAndSaveBitmap(bitmap, width, height, filenamePublic);
                                    String pathPrivate = BitmapUtil.cropAndSaveBitmap(bitmap2, width, height, filenamePrivate);
                                    result = new Pair<>(pathPublic, pathPrivate);
                                } catch (Exception e) {
                                    LogUtil2.error(logTag, "cutBitmapAndSaveToCache 出现错误", e);
                                    result = null;
                                }

                                subscriber.onNext(result);
                                subscriber.onCompleted();
                            }})
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Pair<String, String>>() {
                                @Override
                                public void call(Pair<String, String> pair) {
                                    // Dismisses the progress dialog shown at the start, on success
                                    // and on failure alike.
                                    refreshData();
                                    if (pair != null) {
                                        if (LogUtil2.isDebugEnabled()) {
                                            LogUtil2.debug(logTag, "存图成功");
                                            LogUtil2.debug(logTag, "publicPath = " + pair.first);
                                            LogUtil2.debug(logTag, "privatePath = " + pair.second);
                                        }

                                        presenter.showMessage(pair.first, pair.second);
                                        zoomToRoute();
                                    }
                                    else {
                                        LogUtil2.debug(logTag, "存储跑后截图出现错误");
                                        // Empty strings tell the presenter that saving failed.
                                        presenter.showMessage("", "");
                                    }
                                }
                            });
                    }
                });
            }
        }, 200);
    }

    /**
     * Runs only in the loading case, where routeBounds was stored. It detaches the camera listener
     * first so this 200 ms animation cannot drive the state machine.
     */
    private void zoomToRoute() {
        if (routeBounds != null) {
            CameraUpdate end = CameraUpdateFactory.newLatLngBounds(routeBounds, 60);
            aMap.setOnCameraChangeListener(null);
            aMap.animateCamera(end, 200, null);
        }
    }

    /**
     * Both deferred actions run 400 ms after the overlay appears. pendingCapture is cleared before
     * posting so the capture runs once.
     */
    private void runPendingCapture() {
        if (pendingCapture) {
            pendingCapture = false;
            mapView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    captureAndSaveMap();
                }
            }, 400);
        }
        if (pendingScreenShot != null) {
            mapView.postDelayed(pendingScreenShot, 400);
        }
    }


    /**
     * Only positive distances are shown; otherwise the view keeps its layout text.
     */
    @Override
    public void setDistance(float distance) {
        if (distance > 0) {
            TextView tv = (TextView) getView().findViewById(R.id.tv_distance);
            FontUtils.applyTypeface(tv);
            tv.setText(FormatUtils.formatFloat(distance));
        }
    }

    /**
     * Shows the value truncated to an int in tv_calorie, so 5.9 shows as "5"; non-positive values
     * are ignored.
     */
    @Override
    public void setSpeed(float speed) {
        if (speed > 0) {
            TextView tv = (TextView) getView().findViewById(R.id.tv_calorie);
            FontUtils.applyTypeface(tv);
            tv.setText(String.valueOf((int)speed));
        }
    }

    /**
     * Formats the value with TimeHelper.formatDateTimeMinute into the start-time view; the
     * startTimeView text is also reused by ShareImageCallback.
     */
    @Override
    public void setDuration2(long duration) {
        startTimeView.setText(TimeHelper.formatDateTimeMinute(duration));
    }

    /**
     * Shows a positive value in tv_duration via formatDurationPadded.
     */
    @Override
    public void setHeartRate(long heartRate) {
        if (heartRate > 0) {
            TextView tv = (TextView) getView().findViewById(R.id.tv_duration);
            FontUtils.applyTypeface(tv);
            tv.setText(TimeHelper.formatDurationPadded(heartRate));
        }
    }

    /**
     * Positive values are formatted as a pace; zero or negative show the infinity string.
     */
    @Override
    public void setPace(long pace) {
        TextView tv = (TextView) getView().findViewById(R.id.tv_average_speed);
        FontUtils.applyTypeface(tv);
        if (pace > 0) {
            tv.setText(FormatUtils.formatPaceDefault(pace));
        }
        else {
            tv.setText(R.string.infinity);
        }
    }

    /**
     * Same pattern as setPace, written into tv_fastest_pace.
     */
    @Override
    public void setCalories(long pace) {
        TextView tv = (TextView) getView().findViewById(R.id.tv_fastest_pace);
        FontUtils.applyTypeface(tv);
        if (pace > 0) {
            tv.setText(FormatUtils.formatPaceDefault(pace));
        }
        else {
            tv.setText(R.string.infinity);
        }
    }

    /**
     * Same pattern as setPace, written into tv_slowest_pace.
     */
    @Override
    public void setStepCount(long pace) {
        TextView tv = (TextView) getView().findViewById(R.id.tv_slowest_pace);
        FontUtils.applyTypeface(tv);
        if (pace > 0) {
            tv.setText(FormatUtils.formatPaceDefault(pace));
        }
        else {
            tv.setText(R.string.infinity);
        }
    }

    /**
     * Shows or removes the replay button; the cast requires the view to be an ImageView, and touch
     * dimming is added only when it is shown.
     */
    @Override
    public void setGpsEnabled(boolean enabled) {
        replayButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            ViewUtil.enableTouchDim((ImageView)replayButton);
        }
    }

    /**
     * Shows or removes the km-marker toggle, adding touch dimming when shown.
     */
    @Override
    public void setAutoPause(boolean enabled) {
        kmVisibilityButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            ViewUtil.enableTouchDim((ImageView)kmVisibilityButton);
        }
    }

    /**
     * Shows or removes the map-visibility toggle, adding touch dimming when shown.
     */
    @Override
    public void setLocked(boolean enabled) {
        mapVisibilityButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            ViewUtil.enableTouchDim((ImageView)mapVisibilityButton);
        }
    }

    @Override
    public void onRetry() {
        DialogUtil.showProgress(getActivity());
    }

    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    /**
     * Because setOverlayVisible inverts its argument, true here shows the no-line overlay and sets
     * the button's drawable level to 1.
     */
    @Override
    public void onVisibilityChanged(boolean bVisible) {
        setOverlayVisible(!bVisible);
        mapVisibilityButton.getBackground().setLevel(bVisible ? 1 : 0);
    }


    /**
     * With no bounds or no polylines it only hides the loading view, so the camera sequence never
     * runs and overlayReady stays false. Markers are added before the camera animation because the
     * screenshot drawing reads them later.
     */
    @Override
    public void drawTrackRoute(double[] bounds, List<PolylineOptions> polylineOptions, List<KmMarker> markers, int markerInterval) {
        if (bounds == null || polylineOptions == null || polylineOptions.size() <= 0) {
            getView().findViewById(R.id.loading_view).setVisibility(View.INVISIBLE);
            return;
        }

        LogUtil2.debug(logTag, "setMapData() called with");
        updateMapCenter(bounds);
        drawPolylines(polylineOptions);
        addMarkers(markers, markerInterval);
        animateMapToViewport3(bounds);
    }

    @Override
    protected void onStart2() {

    }

    @Override
    protected void onResume2() {
        // Builds a new presenter from the activity's intent on each call.
        presenter = new RunLocusPresenterImpl(this, getActivity().getIntent());
    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    /**
     * mapView.onCreate must come before initMap, which calls getMap. Every button click goes to
     * onClick.
     */
    @Override
    protected void initViews(View view, Bundle savedInstanceState) {

        view.findViewById(R.id.btn_enter_telecast_room).setOnClickListener(this);

        mapView = (TextureMapView)view.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        initMap();

        mapVisibilityButton = view.findViewById(R.id.btn_map_visibility);
        mapVisibilityButton.setOnClickListener(this);
        kmVisibilityButton = view.findViewById(R.id.btn_km_visibility);
        kmVisibilityButton.setOnClickListener(this);
        replayButton = view.findViewById(R.id.btn_replay);
        replayButton.setOnClickListener(this);
        startTimeView = (TextView)view.findViewById(R.id.tv_start_time);
    }

    /**
     * Builds the share image: the map screenshot shifted up by TITLE_HEIGHT, the start-time text
     * redrawn over it, and the capture-area view below. At density 3, TITLE_HEIGHT is 90 and
     * CROP_HEIGHT 180; a 1920 px shot and an 800 px capture give a 2540 px image. The capture
     * starts at 1740, covering the map's bottom 90 visible rows.
     */
    private class ShareImageCallback extends MapScreenShotCallback {

        private ScreenshotCallback callback;

        private ShareImageCallback(ScreenshotCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onMapScreenShot(Bitmap bitmap) {
            final int TITLE_HEIGHT = (int)(30 * getResources().getDisplayMetrics().density); // 30dp
            final int CROP_HEIGHT = TITLE_HEIGHT * 2;

            TextView tvStartTime_Split = startTimeView;
            // 获取开始日期截图
            Bitmap textBitmap = Bitmap.createBitmap(tvStartTime_Split.getWidth(),
                    tvStartTime_Split.getHeight(), Bitmap.Config.ARGB_8888);
            tvStartTime_Split.draw(new Canvas(textBitmap));

            View capture = getView().findViewById(R.id.ll_capture_area2);
            View btnEnterTelecastRoom = capture.findViewById(R.id.btn_enter_telecast_room);

            // 截图时隐藏进入按钮
            btnEnterTelecastRoom.setVisibility(View.GONE);
            Bitmap captureBitmap = BitmapUtil.createBitmapFromView(capture, capture.getWidth(), capture.getHeight());
            btnEnterTelecastRoom.setVisibility(View.VISIBLE);

            Bitmap captureBitmap2 = Bitmap.createBitmap(captureBitmap.getWidth(),
                    bitmap.getHeight() - CROP_HEIGHT + captureBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(captureBitmap2);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawBitmap(bitmap, 0, -TITLE_HEIGHT, paint);
            canvas.drawBitmap(textBitmap, tvStartTime_Split.getLeft(), tvStartTime_Split.getTop(), paint);
            canvas.drawBitmap(captureBitmap, 0, bitmap.getHeight() - CROP_HEIGHT, paint);

            callback.onCaptured(captureBitmap2);
        }
    }

    /**
     * Screenshots now if the camera sequence has finished; otherwise it stores a runnable for
     * runPendingCapture, keeping only the latest callback.
     */
    @Override
    protected void addChartListener(final ScreenshotCallback callback) {
        if (overlayReady) {
            aMap.getMapScreenShot(new ShareImageCallback(callback));
            pendingScreenShot = null;
        }
        else {
            pendingScreenShot = new Runnable() {
                @Override
                public void run() {
                    aMap.getMapScreenShot(new ShareImageCallback(callback));
                    pendingScreenShot = null;
                }
            };
        }
    }

    @Override
    public void setTrainingInfo(String nickname, String avatarUrl) {
        View root = getView();
        ((TextView)root.findViewById(R.id.tv_nickname)).setText(nickname);
        MyApplication.displayAvatar(avatarUrl, (ImageView)root.findViewById(R.id.iv_avatar));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * The map view only receives the fragment's resume, pause, destroy, low-memory and save events
     * through these forwarding overrides.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Each branch also reports its analytics event. The km toggle flips the drawable level between
     * 0 and 1 and shows the markers only when switching from 1 to 0. The map toggle asks the
     * presenter to set loading to the inverse of its map-ready state.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();

        if (i == R.id.btn_enter_telecast_room) {
            presenter.dismissShareDialog(getActivity());
            AnalyticsReporter.reportTab4();

        } else if (i == R.id.btn_map_visibility) {
            presenter.setLoading(!presenter.isMapReady());
            AnalyticsReporter.reportTab1();

        } else if (i == R.id.btn_km_visibility) {
            Drawable background = kmVisibilityButton.getBackground();
            int level = background.getLevel();
            background.setLevel(level == 0 ? 1 : 0);
            setMarkersVisible(level == 1);
            AnalyticsReporter.reportTab2();

        } else if (i == R.id.btn_replay) {
            presenter.showShareDialog(getActivity());
            AnalyticsReporter.reportTab3();

        }
    }
}
