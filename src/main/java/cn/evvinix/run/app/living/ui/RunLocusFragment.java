/*
 * Shows a running session's route on an AMap map, either following a live run as new points arrive
 * or replaying a finished one with play, pause, seek and three camera perspectives. The bean from
 * the arguments picks the mode through its state, where 2 means finished. A finished track is
 * drawn whole by LocusLoadTask and then replayed, while a live one draws all but its last 20
 * points at once and animates those. In both modes postWayPoint runs a CountDownTimer that feeds
 * points from pendingWayPoints to PlaybackHandler, which moves the camera through showWayPoint or,
 * on an empty message, ends the run in onPlaybackEnd. Later live beans arrive through EventBus and
 * join the same queue, and a live run that finishes becomes a replayable track.
 */
package cn.evvinix.run.app.living.ui;

import de.greenrobot.event.EventBus;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.record.biz.ActivityBiz;
import cn.evvinix.run.app.record.model.KmMarker;
import cn.evvinix.run.animation.AnimationPlayer;
import cn.evvinix.run.message.GeoInfo;
import cn.evvinix.run.message.GeoWayPoint;
import cn.evvinix.run.message.LiveContentBean;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.MapStyleUtil;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class RunLocusFragment extends BaseFragment {

    private static final String TAG = "RunLocusFragment";

    /**
     * Replay ticks fire every playTickMs + 50 = 150 ms while each replay camera move lasts
     * replayDurationMs = 100 ms, so a move normally ends before the next point is posted.
     */
    private static long playTickMs = 100;
    private static long replayDurationMs = 100;
    /**
     * Tilt and zoom per perspective: follow tilts to 45 degrees at zoom 20, overlook looks
     * straight down at zoom 20, and free looks straight down at the wider zoom 14.
     */
    private static float followTilt = 45f, overlookTilt = 0f, freeTilt = 0f;
    /**
     * currentTilt and currentZoom are static, so all instances of this fragment share them;
     * showWayPoint applies them to each camera move, and the perspective methods, LocusLoadTask,
     * playAnimation, onPlaybackEnd and onRecordStart overwrite them.
     */
    private static float currentTilt = followTilt;
    private static float followZoom = 20f, overlookZoom = 20f, freeZoom = 14f;
    private static float currentZoom = followZoom;

    private ImageView overlookButton, playButton;
    private RunStateSurfaceView runStateView;
    private SeekBar progressBar;
    /**
     * Set to figure % 2 and passed to the overlay's setGender2; Java's remainder keeps the sign,
     * so a negative figure gives -1.
     */
    private int sportType;
    /**
     * playbackReady is true while a live run is followed or a replay runs; onClick uses it to
     * choose pause or play, and switchPerspective skips its extra camera move while it is set.
     * postingWayPoints keeps postWayPoint from restarting a running replay timer, and
     * playbackFinished marks that the live timer saw the run end.
     */
    private boolean playbackReady, postingWayPoints, eventBusRegistered,
            playbackFinished, autoReplay;
    /**
     * Cleared when a replay ends or is stopped; playAnimation treats null as a play from the first
     * point and anything else as a resume.
     */
    private AnimationPlayer runStateOverlay;
    /**
     * hostActivity is cast to this interface, so the host activity has to implement it;
     * onLocusUpdate receives the replay position of each shown point.
     */
    public interface RunLocusListener{
        void onLocusUpdate(float elevation, float speed, float distance, int duration);
        void onPlayStart();
        void onPlayPause();
        void onPlayEnd();
    }
    /**
     * 0 is follow, the starting mode, 1 overlook and 2 free; each perspective method stores the
     * mode it set, and switchPerspective moves to the next in the cycle follow, overlook, free.
     */
    private int perspectiveMode;
    private LiveContentBean liveContent;
    private Polygon maskPolygon;
    private GeoWayPoint firstPoint;
    /**
     * Set from the bean in onCreate, onLiveContent and showWayPoint; any value other than 2 takes
     * the live paths in postWayPoint and showWayPoint.
     */
    private int livingState;//finish 2, living 1
    /**
     * The live timer ticks every 2000 ms and the replay one every 150 ms; both count down
     * Integer.MAX_VALUE ms, about 24.8 days, so they run until cancelled. onPlaybackEnd nulls it
     * after a live run so postWayPoint builds the replay timer next.
     */
    private CountDownTimer playTimer;
    private Handler playbackHandler = new PlaybackHandler();
    private AMap map;
    private MapView mapView;
    private GeoWayPoint previousPoint;
    /**
     * In a replay this holds the whole track and is read at handledWayPointCount without removing
     * anything, which lets seeks and restarts move back; in a live run it is a queue whose head
     * the live timer removes.
     */
    private List<TimedWayPoint> pendingWayPoints = new ArrayList<>();
    private List<TimedWayPoint> postedWayPoints = new ArrayList<>();
    /**
     * Points from a live bean that arrives while the queue is empty pass through here on their way
     * into pendingWayPoints.
     */
    private ArrayList<TimedWayPoint> bufferedWayPoints;
    /**
     * In a replay, the index of the next point to post and the numerator of the progress; in a
     * live run it is set to the point count of the first bean and marks the end of the slice
     * queued for animation.
     */
    private int handledWayPointCount;
    /**
     * Last point the live timer sent; a later point with a smaller duration is dropped.
     */
    private GeoWayPoint lastPostedPoint;
    private Resources resources;
    /**
     * Two corners of the session's area as latitude, longitude, latitude, longitude, filled by
     * LocusLoadTask and used to fit the camera to the whole track.
     */
    private double[] boundsCoords = new double[4];
    private ArrayList<GeoWayPoint> drawnWayPoints;//for playback
    private View controlsLayout;
    private GeoWayPoint lastShownPoint;
    private int playState = -1;//-1 initial, 0 play, 1 pause, 2 reset
    private List<KmMarker> markerBeans;
    private List<PolylineOptions> polylineOptionsList;
    private Point overlayCenter;

    public RunLocusFragment() {
        drawnWayPoints = new ArrayList<>();
        bufferedWayPoints = new ArrayList<>();
    }

    /**
     * Compass bearing in degrees, clockwise from north, of the step from previousPoint to point,
     * treating latitude and longitude differences as a flat grid; 0 when there is no previous
     * point. Both points are in map coordinates.
     */
    private double calcBearing(GeoWayPoint point) {
        double bearing;
        if (previousPoint == null) {
            bearing = 0;
        } else {
            // atan2(|dLng|, |dLat|) gives the angle from the north-south axis, 0 to 90 degrees;
            // dLng 1 and dLat 1 give 45. The branches below place it in its quadrant.
            bearing = Math.atan2(Math.abs(point.longitude - previousPoint.longitude),
                    Math.abs(point.latitude - previousPoint.latitude)) / Math.PI * 180;
            int x;
            // East and south turns b into 180 - b, so 45 becomes 135; east and north keeps b; west
            // and south gives 180 + b; west and north gives 360 - b. Equal points fall into the
            // last case and give 360, the same heading as 0.
            if (point.longitude > previousPoint.longitude) {
                if (point.latitude < previousPoint.latitude) {
                    x = 4;
                    bearing = 180 - bearing;
                    LogUtil2.debug(TAG, "第4象限");
                } else {
                    x = 1;
                    LogUtil2.debug(TAG, "第1象限");
                }
            } else {
                if (point.latitude < previousPoint.latitude) {
                    x = 3;
                    bearing += 180;
                    LogUtil2.debug(TAG, "第3象限");
                } else {
                    x = 2;
                    LogUtil2.debug(TAG, "第2象限");
                    bearing = 360 - bearing;
                }
            }
            LogUtil2.debug(TAG, "[angle] = " + bearing + " [象限] = " + x);
        }
        return bearing;
    }

    /**
     * Both factories store the bean under "init_bean", which onCreate reads; this one leaves the
     * controls' bottom margin as laid out.
     */
    public static Fragment newInstance(LiveContentBean liveContentBean) {
        Fragment fragment = new RunLocusFragment();
        Bundle args = new Bundle();
        args.putSerializable("init_bean", liveContentBean);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @param bottomMargin bottom margin of the play controls
     */
    public static Fragment newInstance(LiveContentBean liveContentBean, int bottomMargin) {
        // Also stores "bottom_margin", which initViews applies to the play controls' layout
        // params.
        Fragment fragment = new RunLocusFragment();
        Bundle args = new Bundle();
        args.putSerializable("init_bean", liveContentBean);
        args.putInt("bottom_margin", bottomMargin);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used for a finished session: builds the km markers, polylines and area bounds in the
     * background, draws them on the main thread, fits the camera to the area and, with auto_replay
     * set, starts the replay a second later.
     */
    private class LocusLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {//displaying progress dialog;
            DialogUtil.showProgress(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            //处理所有的kmMarker和polyline
            markerBeans = ActivityBiz.getActivityKMMarkers2(MyApplication.getInstance(), liveContent.detail);
            polylineOptionsList = ActivityBiz.getActivityPolylines(MyApplication.getInstance(), liveContent.detail);
            boundsCoords = ActivityBiz.getActivityArea(liveContent.detail.geoInfo);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (getActivity() != null) {
                DialogUtil.dismissProgress();
                for (KmMarker markerBean : markerBeans) {
                    map.addMarker(markerBean.options);
                }
                for (PolylineOptions options : polylineOptionsList) {
                    // Z index 10001 puts the track above the mask polygon at 10000.
                    map.addPolyline(options).setZIndex(10001);
                }
                // Gestures are on while the whole track is shown; playAnimation turns them off
                // again for the replay.
                map.getUiSettings().setAllGesturesEnabled(true);
                currentZoom = followZoom;
                currentTilt = followTilt;
                controlsLayout.setVisibility(View.VISIBLE);
                // Zero so a replay started from here begins at the first point.
                handledWayPointCount = 0;
                final CameraUpdate cameraUpdate;
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder()
                        .include(new LatLng(boundsCoords[0], boundsCoords[1]))
                        .include(new LatLng(boundsCoords[2], boundsCoords[3]))
                        .build(), 100);
                map.animateCamera(cameraUpdate, 300, new AMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        // auto_replay from the arguments starts playback one second after the
                        // camera settles on the area.
                        if (autoReplay) {
                            mapView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    RunLocusFragment.this.playAnimation();
                                }
                            }, 1000);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    }

    /**
     * A way point paired with how long, in ms, the camera move to it lasts: replayDurationMs in a
     * replay, 2000 live.
     */
    private class TimedWayPoint {
        long duration;
        GeoWayPoint point;

        public TimedWayPoint(GeoWayPoint wayPoint, long duration) {
            this.point = wayPoint;
            this.duration = duration;
        }
    }

    private List<TimedWayPoint> toTimedWayPoints(List<GeoWayPoint> wayPoints, long loopDuration) {
        List<TimedWayPoint> timedWayPoints = new ArrayList<>();
        for (GeoWayPoint wayPoint : wayPoints) {
            timedWayPoints.add(new TimedWayPoint(wayPoint, loopDuration));
        }
        return timedWayPoints;
    }

    /**
     * Called from PlaybackHandler for each posted point: converts it to map coordinates, drops it
     * in a live run if its duration goes back, turns the camera towards it over wayPoint.duration
     * ms and, in a replay, updates the progress bar and the host. In a live run the red segment to
     * it is drawn only when the camera move ends or is cancelled.
     */
    private void showWayPoint(final TimedWayPoint wayPoint) {
        LogUtil2.debug(TAG, "updateMapStatus");
        if (map == null || map.getCameraPosition() == null)
            return;
        final GeoWayPoint point = toMapPoint(wayPoint.point);
        LogUtil2.error(TAG, "[cur waypont] = " + point.toJson());
        // In a live run a point whose duration is below the last shown one is dropped, while an
        // equal one passes; a replay accepts any order, since restarts and seeks move back.
        if (lastShownPoint != null && point.duration < lastShownPoint.duration) {
                if (livingState != 2) {
                    LogUtil2.error(TAG, "无效的数据"
                            + "  [ pre waypoint duration] = " + lastShownPoint.duration + " [cur bean duration] = " + point.duration);
                    LogUtil2.error(TAG, "[pre waypoint] = " + lastShownPoint.toJson());
                    return;
                }
        }
        lastShownPoint = point;
        if (firstPoint == null) {
            firstPoint = point;
        }

        LatLng cameraTarget = new LatLng(point.latitude, point.longitude);

        float bearing = map.getCameraPosition().bearing;
        float newBearing = (float) calcBearing(point);
        // Changes under 10 degrees keep the current camera bearing so small wobbles don't rotate
        // the map: with the camera at 90, a computed 95 stays 90 while 110 turns it.
        if (Math.abs(newBearing - bearing) < 10) {
            newBearing = bearing;
        }

        LogUtil2.debug(TAG, "[duration] = " + wayPoint.duration);

        // This local shadows the field; the field follows the bean so the overlay changes only
        // when the session state does, 1 giving overlay state 1 and any other value 3.
        byte livingState = liveContent.state;
        LogUtil2.debug(TAG, "[livingState] = " + livingState);
        if (RunLocusFragment.this.livingState != livingState) {
            if (livingState == 1)
                runStateView.setState(1);
            else
                runStateView.setState(3);
            RunLocusFragment.this.livingState = livingState;
        }

        CameraPosition cameraPosition = new CameraPosition.Builder().target(cameraTarget)
                .zoom(currentZoom).bearing(newBearing).tilt(currentTilt).build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);

        // The move lasts as long as the point's duration, 100 ms in a replay and 2000 ms live,
        // matching the tick of the timer that posted it.
        map.animateCamera(cameraUpdate, wayPoint.duration, new AMap.CancelableCallback() {
            @Override
            public void onFinish() {
                LogUtil2.debug(TAG, "animation finished");
                // A replay's full track is already drawn by LocusLoadTask, so only live runs add
                // segments; previousPoint is updated after the move in both modes and becomes the
                // start of the next segment and the next bearing.
                if (RunLocusFragment.this.livingState != 2)//2, 活动已经结束
                    drawSegment(point);
                previousPoint = point;
            }

            @Override
            public void onCancel() {
                LogUtil2.debug(TAG, "animation canceled");
                if (RunLocusFragment.this.livingState != 2)//2, 活动已经结束
                    drawSegment(point);
                previousPoint = point;
            }
        });

        if (RunLocusFragment.this.livingState == 2) {
            // handledWayPointCount moved past this point when it was posted, so with 200 points
            // the 50th gives 50 / 200 * 100 = 25 and a quarter of totalDistance; the int cast
            // truncates, so 1 of 3 gives 33.
            int progress = (int) (handledWayPointCount * 1d / pendingWayPoints.size() * 100d);
            progressBar.setProgress(progress);
            ((RunLocusListener) hostActivity).onLocusUpdate(point.elevation, point.speed,
                    progress * liveContent.detail.metrics.totalDistance / 100f, point.duration);
        }
    }

    /**
     * Draws the earlier part of a live track at once as one red polyline with the start marker on
     * its first point, and leaves previousPoint at its last point so the first animated segment
     * joins onto it. An empty list adds an empty polyline and no marker.
     */
    private void drawTrack(List<GeoWayPoint> wayPointList) {
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width(resources.getDimensionPixelSize(R.dimen.map_line_width))
                .color(resources.getColor(R.color.red_theme))
                .setDottedLine(false);//设置虚线

        List<LatLng> latLngList = new ArrayList<>();
        for (GeoWayPoint wayPoint : wayPointList) {
            previousPoint = toMapPoint(wayPoint);
            latLngList.add(new LatLng(previousPoint.latitude, previousPoint.longitude));
        }
        polylineOptions.addAll(latLngList);

        map.addPolyline(polylineOptions);
        if (latLngList.size() > 0) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLngList.get(0));
            markerOptions.icon(BitmapDescriptorFactory
                    .fromBitmap(BitmapFactory.decodeResource(resources, R.drawable.img_marker_start)));
            map.addMarker(markerOptions);
        }
    }

    /** A copy of the point shifted to map coordinates; the point itself keeps its GPS ones. */
    private static GeoWayPoint toMapPoint(GeoWayPoint p) {
        // The converted coordinates are narrowed to float; elevation, speed, state and duration
        // are carried over unchanged.
        double[] latLng = ActivityBiz.convertToMapLatLng(p.latitude, p.longitude);
        return new GeoWayPoint((float) latLng[0], (float) latLng[1], p.elevation, p.speed, p.state, p.duration);
    }

    /**
     * @param wayPoints
     * @return waypoints with a duration of 2000 ms each
     */
    private List<TimedWayPoint> toDefaultTimedWayPoints(List<GeoWayPoint> wayPoints) {
        List<TimedWayPoint> timedWayPoints = new ArrayList<>();
        for (int i = 0; i < wayPoints.size(); i++) {
            GeoWayPoint wayPoint = wayPoints.get(i);
            TimedWayPoint timedWayPoint = new TimedWayPoint(wayPoint, 2000);
            timedWayPoints.add(timedWayPoint);
        }
        return timedWayPoints;
    }

    /**
     * Adds a red polyline from previousPoint to the given point, both in map coordinates; with no
     * previousPoint it holds just the new point.
     */
    private void drawSegment(GeoWayPoint geoWayPoint) {
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width(resources.getDimensionPixelSize(R.dimen.map_line_width))
                .color(resources.getColor(R.color.red_theme))
                .setDottedLine(false);//设置虚线
        if (previousPoint != null) {
            LogUtil2.debug(TAG, "[pre lat] = " + previousPoint.latitude
                    + " [pre lng] = " + previousPoint.longitude);
            polylineOptions.add(new LatLng(previousPoint.latitude, previousPoint.longitude));
        }

        polylineOptions.add(new LatLng(geoWayPoint.latitude, geoWayPoint.longitude));

        map.addPolyline(polylineOptions);
    }

    /**
     * Handles each session bean from onEvent. The first bean with points sets the map up: a
     * finished session queues its points for replay and loads the full track, a live one draws all
     * but its last 20 points and animates those. Later beans append their points to the live
     * queue.
     */
    private void onLiveContent(LiveContentBean liveContentBean) {
        LogUtil2.debug(TAG, "[LiveContentBean] = " + liveContentBean.toJson());
        if (liveContentBean != null) {
            sportType = liveContentBean.figure % 2;
        }

        // A bean without a point list changes nothing more; an empty list still updates the state
        // and figures below.
        if (liveContentBean == null || liveContentBean.detail == null || liveContentBean.detail.geoInfo == null
                || liveContentBean.detail.geoInfo.wayPoints == null) {
            return;
        }

        List<GeoWayPoint> receivedWayPoints = liveContentBean.detail.geoInfo.wayPoints;
        LogUtil2.debug(TAG, "[收到的跑步点数] = " + receivedWayPoints.size());
        livingState = liveContentBean.state;// 1 running, 2 finished
        // The state, the run's figures and its km splits are copied from every later bean, points
        // or not: showWayPoint reads the state back, and the bean that ends a run may have none.
        if (this.liveContent != null) {
            this.liveContent.state = liveContentBean.state;
            this.liveContent.detail.metrics = liveContentBean.detail.metrics;
            this.liveContent.detail.snapshots = liveContentBean.detail.snapshots;
        }

        if (receivedWayPoints.size() > 0) {
            if (this.liveContent == null) {
                this.liveContent = liveContentBean;
                LogUtil2.debug(TAG, "没有缓存数据，收到数据后初始化地图状态");
                // First bean of an already finished session: the whole track is queued at replay
                // speed and LocusLoadTask draws it.
                if (livingState == 2) {//已结束
                    pendingWayPoints.addAll(toTimedWayPoints(receivedWayPoints, replayDurationMs));
                    new LocusLoadTask().execute();
                } else {//直播
                    GeoInfo geoInfo = this.liveContent.detail.geoInfo;
                    if (geoInfo.wayPoints != null && geoInfo.wayPoints.size() > 0) {
                        LogUtil2.debug(TAG, "[初始化直播地图]");
                        handledWayPointCount = geoInfo.wayPoints.size();
                        //直播中画部分轨迹
                        int startIndex = 0;
                        // Only the last 20 points are animated: with 55 points startIndex is 35,
                        // points 0 to 34 are drawn at once and 35 to 54 queued at 2000 ms each;
                        // with 20 or fewer, nothing is drawn and all are queued.
                        if (handledWayPointCount - 20 > 0) {
                            startIndex = handledWayPointCount - 20;
                        }
                        List<GeoWayPoint> drawnWayPoints1 = geoInfo.wayPoints.subList(0, startIndex);
                        if (drawnWayPoints1 != null) {
                            drawnWayPoints.addAll(drawnWayPoints1);
                            drawTrack(drawnWayPoints1);
                        }
                        pendingWayPoints.addAll(toTimedWayPoints(geoInfo.wayPoints.subList(startIndex, handledWayPointCount), 2000));
                        LogUtil2.debug(TAG, "[startIndex] = " + startIndex);
                        // The camera first flies to the first queued point with bearing 0; the
                        // timer and the EventBus registration start only once that flight ends or
                        // is cancelled.
                        GeoWayPoint geoWayPoint = toMapPoint(geoInfo.wayPoints.get(startIndex));
                        initRunState();
                        LatLng cameraTarget = new LatLng(geoWayPoint.latitude, geoWayPoint.longitude);
                        CameraUpdate cameraUpdate;
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(cameraTarget)
                                .zoom(followZoom)
                                .bearing(0)
                                .tilt(followTilt)
                                .build();
                        cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                        map.animateCamera(cameraUpdate, new AMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                LogUtil2.debug(TAG, "animation finished");
                                postWayPoint();
                                if (livingState != 2)
                                    registerEventBus();
                            }

                            @Override
                            public void onCancel() {
                                LogUtil2.debug(TAG, "animation cancel");

                                postWayPoint();
                                if (livingState != 2)
                                    registerEventBus();
                            }
                        });
                    }
                }
            } else {
                LogUtil2.debug(TAG, "post 直播数据");
                if (receivedWayPoints.size() > 30) {
                    LogUtil2.debug(TAG, "[receivedWayPoints size] = " + receivedWayPoints.size());
                }
                // An empty queue means every point so far has been taken; the new points, 2000 ms
                // each, pass through the buffer and, the received list being non-empty, move into
                // the queue at once.
                if (pendingWayPoints.size() == 0) {//getting new bean but no more waypoints for current bean.
                    LogUtil2.debug(TAG, "添加到缓冲数组");
                    bufferedWayPoints.addAll(toDefaultTimedWayPoints(receivedWayPoints));
                    LogUtil2.debug(TAG, "[buffer point size] = " + bufferedWayPoints.size());
                    if (bufferedWayPoints.size() >= 1) {
                        pendingWayPoints.addAll(bufferedWayPoints);
                        bufferedWayPoints.clear();
                        postWayPoint();
                    }
                } else {
                    pendingWayPoints.addAll(toDefaultTimedWayPoints(receivedWayPoints));
                    // While the session is live and its timer exists, postWayPoint adds nothing,
                    // and the running timer picks the new points up on its next tick.
                    postWayPoint();
                }
            }
        }
    }

    /**
     * The stored mode names the current perspective, so each click moves on: follow to overlook,
     * overlook to free, free back to follow. Each perspective method sets zoom and tilt, updates
     * the overlay and button level and animates the camera.
     */
    private void switchPerspective() {
        switch (perspectiveMode) {
            case 0:
                overlookPerspective();
                break;
            case 1:
                freePerspective();
                break;
            case 2:
                followPerspective();
                break;
        }
        // When nothing plays, the camera moves once more with the new zoom and tilt around its
        // current target and bearing; during playback showWayPoint's next move carries them.
        if (!playbackReady) {
            CameraPosition cameraPosition = map.getCameraPosition();
            CameraPosition.Builder builder = new CameraPosition.Builder()
                    .target(cameraPosition.target)
                    .bearing(cameraPosition.bearing)
                    .zoom(currentZoom)
                    .tilt(currentTilt);
            map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
        }
    }

    /**
     * Follow keeps the camera's target and bearing with tilt 45 and zoom 20; level 0 marks it on
     * the button and the overlay.
     */
    private void followPerspective() {
        showToastMessage(getString(R.string.living_map_perspect_follow));
        currentZoom = followZoom;
        currentTilt = followTilt;
        perspectiveMode = 0;
        CameraPosition cameraPosition = map.getCameraPosition();
        CameraPosition cameraPosition1 = new CameraPosition.Builder(cameraPosition)
                .tilt(currentTilt).zoom(currentZoom)
                .build();
        runStateView.setOverlook(0);
        overlookButton.getBackground().setLevel(0);
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition1));
    }

    /**
     * Free keeps target and bearing with tilt 0 and the wider zoom 14; level 2 marks it.
     */
    private void freePerspective() {
        showToastMessage(getString(R.string.living_map_perspect_free));
        currentTilt = freeTilt;
        currentZoom = freeZoom;
        perspectiveMode = 2;
        CameraPosition cameraPosition = map.getCameraPosition();
        CameraPosition cameraPosition1 = new CameraPosition.Builder(cameraPosition)
                .tilt(currentTilt).zoom(currentZoom)
                .build();
        runStateView.setOverlook(2);
        overlookButton.getBackground().setLevel(2);
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition1));
    }

    /**
     * Overlook also removes the mask so the map beneath shows, then applies tilt 0 and zoom 20
     * with level 1.
     */
    private void overlookPerspective() {
        removeMaskPolygon();
        showToastMessage(getString(R.string.living_map_perspect_overlook));
        currentZoom = overlookZoom;
        currentTilt = overlookTilt;
        perspectiveMode = 1;
        CameraPosition cameraPosition = map.getCameraPosition();
        CameraPosition cameraPosition1 = new CameraPosition.Builder(cameraPosition)
                .tilt(currentTilt).zoom(currentZoom)
                .build();
        runStateView.setOverlook(1);
        overlookButton.getBackground().setLevel(1);
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition1));
    }

    /**
     * On a play from the start (no overlay), this notifies the host, restores follow zoom and tilt,
     * creates the overlay and flies to the first point with bearing 0 before posting. After a
     * pause it resumes at once from handledWayPointCount. The track needs at least one way point.
     */
    private void playAnimation() {
        LogUtil2.debug(TAG, "playAnimation");
        // The mask goes once playback starts, and gestures stay off so the user can't drag the
        // camera away from the points being shown.
        removeMaskPolygon();
        map.getUiSettings().setAllGesturesEnabled(false);
        progressBar.setEnabled(true);
        playState = 0;
        playButton.getBackground().setLevel(1);
        if (runStateOverlay == null) {
            if (hostActivity != null)
                ((RunLocusListener)hostActivity).onPlayStart();
            currentZoom = followZoom;
            currentTilt = followTilt;
            initRunState();
            GeoWayPoint first = toMapPoint(liveContent.detail.geoInfo.wayPoints.get(0));
            LatLng cameraTarget = new LatLng(first.latitude, first.longitude);
            CameraUpdate cameraUpdate;
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(cameraTarget)
                    .zoom(currentZoom)
                    .bearing(0)
                    .tilt(currentTilt)
                    .build();
            cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            map.animateCamera(cameraUpdate, new AMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    LogUtil2.debug(TAG, "animation finish");
                    playbackReady = true;
                    postWayPoint();
                }

                @Override
                public void onCancel() {
                    LogUtil2.debug(TAG, "animation cancel");
                    playbackReady = true;
                    postWayPoint();
                }
            });
        } else {
            // Resume: the overlay stays, its state returns to 1 and postWayPoint restarts the
            // timer from handledWayPointCount.
            playbackReady = true;
            runStateView.setState(1);
            postWayPoint();
        }
    }

    /**
     * Stops a replay in place: clearing postingWayPoints lets the next postWayPoint start the
     * timer again, cancelling the timer and dropping queued messages stop further points, and
     * stopAnimation halts the camera. handledWayPointCount is kept, so play resumes after the last
     * point posted; a point posted but not yet handled is not shown again.
     */
    private void pauseAnimation() {
        LogUtil2.debug(TAG, "pauseAnimation");
        progressBar.setEnabled(false);
        playState = 1;
        if (hostActivity != null)
            ((RunLocusListener)hostActivity).onPlayPause();
        playButton.getBackground().setLevel(0);
        playbackReady = false;
        postingWayPoints = false;
        if (playTimer != null)
            playTimer.cancel();
        playbackHandler.removeCallbacksAndMessages(null);
        map.stopAnimation();

    }

    /**
     * The seek bar starts disabled; playAnimation enables it, pauseAnimation and resetPlayback
     * disable it again.
     */
    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        mapView = (MapView) view.findViewById(R.id.map);
        controlsLayout = view.findViewById(R.id.ll_play_operation);
        overlookButton  = (ImageView) view.findViewById(R.id.iv_overlook);
        playButton  = (ImageView) view.findViewById(R.id.iv_play_operation);
        progressBar  = (SeekBar) view.findViewById(R.id.sb_progress);
        runStateView  = (RunStateSurfaceView) view.findViewById(R.id.rsf_run_state);
        progressBar.setEnabled(false);
        overlookButton.setOnClickListener(this);
        playButton.setOnClickListener(this);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int prog, boolean byUser) {
                LogUtil2.debug(TAG, "[progerss] = " + prog);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                LogUtil2.debug(TAG, "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LogUtil2.debug(TAG, "onStopTrackingTouch");
                if (playbackReady) {
                    // Seeking applies only during playback: the bar's percentage becomes the next
                    // index, so 40 on a 250-point track gives 40 / 100 * 250 = 100.
                    handledWayPointCount = (int) (seekBar.getProgress() * 1d
                            / 100 * pendingWayPoints.size());
                }
            }
        });

        if (getArguments().containsKey("bottom_margin"))
            ((ViewGroup.MarginLayoutParams) controlsLayout.getLayoutParams())
                    .bottomMargin = getArguments().getInt("bottom_margin");

        // MapView needs its lifecycle calls forwarded; onResume, onPause, onSaveInstanceState and
        // onDestroy do the same below.
        mapView.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_run_locus;
    }

    @Override
    protected void onStart2() {
    }

    /**
     * For a finished session, queues the whole track at replay speed before initMap loads the map.
     */
    @Override
    protected void  onResume2() {
        if (liveContent != null && liveContent.detail != null  && liveContent.detail.geoInfo != null
                && liveContent.detail.geoInfo.wayPoints != null) {
            List<GeoWayPoint> receivedWayPoints = liveContent.detail.geoInfo.wayPoints;
            LogUtil2.debug(TAG, "[收到的跑步点数] = " + receivedWayPoints.size());
            if (receivedWayPoints.size() > 0 && livingState == 2) {// 1 running, 2 finished
                pendingWayPoints.addAll(toTimedWayPoints(receivedWayPoints, replayDurationMs));
            }
        }
        initMap();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_overlook:
                switchPerspective();
                break;
            case R.id.iv_play_operation:
                if (playbackReady)
                    pauseAnimation();
                else
                    playAnimation();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the session from the arguments before any view exists; a null bean leaves the state at
     * 0, and the map then waits for EventBus beans.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        liveContent = (LiveContentBean) bundle.getSerializable("init_bean");
        autoReplay = bundle.getBoolean("auto_replay", false);
        if (liveContent != null) {
            LogUtil2.debug(TAG, "[mLiveContentBean] = " + liveContent.toJson());
            livingState = liveContent.state;
            // A live session counts as playing from the start; a finished one waits for the play
            // button.
            playbackReady = livingState != 2;
            sportType = liveContent.figure % 2;
        }

        resources = MyApplication.getInstance().getResources();
    }

    /**
     * Sets the map's style and UI, then waits for the map to load before drawing: a finished
     * session with points loads the full track, a live one repeats the live setup of
     * onLiveContent, and a session without points registers for EventBus beans.
     */
    private void initMap() {
        map = mapView.getMap();
        MapStyleUtil.applyCustomStyle(getActivity(), map);
        map.getUiSettings().setCompassEnabled(true);//是否显示指南针,默认显示
        map.getUiSettings().setAllGesturesEnabled(false);//是否可触发任何手势，默认都可以
        map.getUiSettings().setZoomControlsEnabled(false);//是否显示地图中放大缩小按钮，默认显示
        map.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                map.setMapType(1);
                addMaskPolygon();

                GeoInfo geoInfo = null;
                if (liveContent != null && liveContent.detail != null
                        && liveContent.detail.geoInfo != null && liveContent.detail.geoInfo.wayPoints != null
                        && liveContent.detail.geoInfo.wayPoints.size() > 0) {
                    geoInfo = liveContent.detail.geoInfo;
                }
                if (geoInfo != null) {
                    if (livingState == 2) {//2 结束
                        LogUtil2.debug(TAG, "活动已结束");
                        new LocusLoadTask().execute();
                    } else {
                        if (geoInfo.wayPoints != null && geoInfo.wayPoints.size() > 0) {
                            LogUtil2.debug(TAG, "[初始化直播地图]");
                            // Same rule as in onLiveContent: the last 20 points, or all if fewer,
                            // are animated, the rest drawn at once.
                            handledWayPointCount = geoInfo.wayPoints.size();
                            LogUtil2.debug(TAG, "[mHandledWayPointCount] = " + handledWayPointCount);
                            //直播中画部分轨迹
                            int startIndex = 0;
                            if (handledWayPointCount - 20 > 0) {
                                startIndex = handledWayPointCount - 20;
                            }
                            List<GeoWayPoint> drawnWayPoints1 = geoInfo.wayPoints.subList(0, startIndex);
                            if (drawnWayPoints1 != null) {
                                drawnWayPoints.addAll(drawnWayPoints1);
                                drawTrack(drawnWayPoints1);
                            }
                            pendingWayPoints.addAll(toTimedWayPoints(geoInfo.wayPoints.subList(startIndex, handledWayPointCount), 2000));
                            LogUtil2.debug(TAG, "[startIndex] = " + startIndex);
                            GeoWayPoint geoWayPoint = toMapPoint(geoInfo.wayPoints.get(startIndex));
                            initRunState();
                            LatLng cameraTarget = new LatLng(geoWayPoint.latitude, geoWayPoint.longitude);
                            CameraUpdate cameraUpdate;
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(cameraTarget)
                                    .zoom(followZoom)
                                    .bearing(0)
                                    .tilt(followTilt)
                                    .build();
                            cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
                            map.animateCamera(cameraUpdate, new AMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    LogUtil2.debug(TAG, "animation finished");
                                    postWayPoint();
                                    if (livingState != 2)
                                        registerEventBus();
                                }

                                @Override
                                public void onCancel() {
                                    LogUtil2.debug(TAG, "animation cancel");

                                    postWayPoint();
                                    if (livingState != 2)
                                        registerEventBus();
                                }
                            });
                        }
                    }
                } else {
                    // onLiveContent then sets everything up from the first bean that has points.
                    registerEventBus();
                }
            }
        });
    }

    /**
     * Covers the globe with one polygon in Cb_23 with no stroke at z index 10000, under the track
     * polylines; playAnimation and overlookPerspective remove it, and map.clear in onPlaybackEnd
     * drops it too.
     */
    private void addMaskPolygon() {
        PolygonOptions polygonOptions = new PolygonOptions();
        polygonOptions.add(new LatLng(-90, -180));
        // -180 and 180 name the same meridian, so the east edge stops just short of it to give the
        // polygon its width.
        polygonOptions.add(new LatLng(-90, 179.999999));
        polygonOptions.add(new LatLng(90, 179.999999));
        polygonOptions.add(new LatLng(90, -180));
        polygonOptions.add(new LatLng(-90, -180));
        polygonOptions.zIndex(10000);
        polygonOptions.fillColor(getResources().getColor(R.color.Cb_23));
        polygonOptions.strokeWidth(0);
        maskPolygon = map.addPolygon(polygonOptions);
    }
    private void removeMaskPolygon() {
        if (maskPolygon != null) {
            maskPolygon.remove();
            maskPolygon = null;
        }
    }

    /**
     * Starts the timer that feeds PlaybackHandler. In a replay the timer is started or restarted
     * unless postingWayPoints says it runs; in a live run it is built and started once and runs
     * until the session ends.
     */
    private void postWayPoint() {
        LogUtil2.debug(TAG, "postGeoWayPoint");
        if (postingWayPoints)
            return;
        if (livingState == 2) { // 回放
            if (playTimer == null) {
                // Each 150 ms tick posts the point at handledWayPointCount and advances it, or,
                // once every point has been taken, posts an empty message that PlaybackHandler
                // turns into onPlaybackEnd; with an empty queue a tick does nothing.
                playTimer = new CountDownTimer(Integer.MAX_VALUE, playTickMs + 50) {
                    @Override
                    public void onTick(long leftMs) {
                        LogUtil2.debug(TAG, "timer onTick");

                        if (pendingWayPoints.size() > 0) {
                            LogUtil2.debug(TAG, "[mHandledWayPointCount] = " + handledWayPointCount
                                    + " [mToHandleWayPoints size] = " + pendingWayPoints.size());

                            if (handledWayPointCount >= pendingWayPoints.size()) {
                                LogUtil2.debug(TAG, "[回放点已取完，结束timer]");
                                playbackHandler.sendEmptyMessage(0);
                            } else {
                                Message message = Message.obtain();
                                TimedWayPoint wayPoint = pendingWayPoints.get(handledWayPointCount++);
                                message.obj = wayPoint;
                                playbackHandler.sendMessage(message);

                                postedWayPoints.add(wayPoint);
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        LogUtil2.debug(TAG, "timer onFinish");
                        postingWayPoints = false;
                    }
                };
            }
            // start() restarts the countdown, which is how a paused replay resumes on the same
            // timer.
            playTimer.start();
            postingWayPoints = true;
        } else {//直播
            if (playTimer == null) {
                // Each 2000 ms tick removes the head of the queue and posts it unless its duration
                // is below the last posted one; posted points join drawnWayPoints as the track so
                // far.
                playTimer = new CountDownTimer(Integer.MAX_VALUE, 2000) {
                    @Override
                    public void onTick(long l) {
                        if (pendingWayPoints.size() > 0 && livingState != 2) {
                            Message message = android.os.Message.obtain();
                            TimedWayPoint timedBean = pendingWayPoints.remove(0);
                            // Together the two null tests reduce to: a previous point exists and
                            // its duration is greater than this one's; equal durations pass.
                            if (lastPostedPoint != null && (lastPostedPoint == null
                                    || lastPostedPoint.duration > timedBean.point.duration)) {
                                LogUtil2.debug(TAG, "无效的数据");
                            } else {
                                if (lastPostedPoint != null) {
                                    LogUtil2.error(TAG, "[pre post waypoint] = " + lastPostedPoint.duration);
                                }
                                message.obj = timedBean;
                                playbackHandler.sendMessage(message);
                                drawnWayPoints.add(timedBean.point);
                                lastPostedPoint = timedBean.point;
                            }
                        }

                        // onLiveContent changes livingState. On finish, no more points are posted:
                        // the timer stops and the handler is told to swap in the complete track.
                        if (livingState == 2) {//2，结束
                            LogUtil2.debug(TAG, "直播的跑步结束");
                            playTimer.cancel();
                            playbackFinished = true;
                            playbackHandler.sendEmptyMessage(0);
                        }
                    }

                    @Override
                    public void onFinish() { }
                };
                playTimer.start();
            }
        }
    }

    /**
     * Stops every source of further work on the map: the MapView, queued handler messages, the
     * timer and the EventBus subscription, which is dropped only if it was made.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil2.debug(TAG, "onDestroy");
        mapView.onDestroy();
        playbackHandler.removeCallbacksAndMessages(null);
        if (playTimer != null)
            playTimer.cancel();
        if (eventBusRegistered)
            EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers each posted LiveContentBean here once registerEventBus has run.
     */
    public void onEvent(LiveContentBean bean) {
        LogUtil2.debug(TAG, "onEvent");
        onLiveContent(bean);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        runStateView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        runStateView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment. A message carrying a TimedWayPoint shows that point; any other, such
     * as the timers' empty message 0, ends the playback.
     */
    private class PlaybackHandler extends Handler {

        @Override
        public void handleMessage(android.os.Message message) {

            if (message.obj == null || !(message.obj instanceof TimedWayPoint)) {
                // 回放结束
                onPlaybackEnd();
            } else {
                TimedWayPoint wayPoint = (TimedWayPoint) message.obj;
                LogUtil2.debug(TAG, "handleMessage");
                LogUtil2.debug(TAG, "[bean info] = " + wayPoint.point.toJson());
                showWayPoint(wayPoint);
            }
        }
    }

    /**
     * Returns the controls to not playing: bar disabled and at 0, play icon level 0, index 0,
     * playState 2 and the overlay in state 2; the overlay object and the timer are left to the
     * callers.
     */
    private void resetPlayback() {
        progressBar.setEnabled(false);
        playButton.getBackground().setLevel(0);
        progressBar.setProgress(0);
        playbackReady = false;
        handledWayPointCount = 0;
        playState = 2;
        runStateView.setState(2);
    }

    /**
     * Builds a new overlay at the screen centre, scale 2, state 1, overlook 0 and sportType as its
     * setGender2 value, and plays it on runStateView, replacing whatever runStateOverlay held.
     */
    private void initRunState() {
        if (overlayCenter == null) {
            Point point = DisplayUtils.getScreenSizeDp(hostActivity);
            // Half the screen size in dp converted to pixels: a 360 x 640 dp screen gives the
            // centre (180, 320) dp scaled by the display density.
            overlayCenter = new Point(DisplayUtils.dpToPx(hostActivity, point.x / 2),
                    DisplayUtils.dpToPx(hostActivity, point.y / 2));
        }
        runStateOverlay = new RunStateSurfaceView.Builder(runStateView)
                .setGender2(sportType)
                .setOverlook2(0)
                .setState2(1)
                .setScale2(2f)
                .setPositionX(overlayCenter.x)
                .setPositionY(overlayCenter.y)
                .build();
        runStateView.play(runStateOverlay);
    }

    /**
     * The flag makes repeated calls do nothing and tells onDestroy whether to unregister.
     */
    private void registerEventBus() {
        if (!eventBusRegistered) {
            EventBus.getDefault().register(this);
            eventBusRegistered = true;
        }
    }

    /**
     * Handles two endings. A live run that has just finished is replaced by the complete track
     * through LocusLoadTask. A replay that used every point stops the timer, tells the host and
     * resets; it drops the overlay, so the next play starts from the first point as the first does.
     */
    private void onPlaybackEnd() {
        if (playbackFinished) {
            LogUtil2.debug(TAG, "直播跑步结束");

            // map.clear removes every overlay, including the live track and the mask;
            // LocusLoadTask then draws the full track.
            map.clear();
            runStateView.setVisibility(View.INVISIBLE);
            runStateOverlay = null;
            currentZoom = freeZoom;
            currentTilt = freeTilt;
            // The recorded points and those still queued become the track that LocusLoadTask
            // draws, and the replay starts afresh over it, as in a finished session.
            for (TimedWayPoint timedWayPoint : pendingWayPoints)
                drawnWayPoints.add(timedWayPoint.point);
            // The bean now shares the drawnWayPoints list, so LocusLoadTask and the replay's first
            // point read the same points.
            liveContent.detail.geoInfo.wayPoints = drawnWayPoints;
            pendingWayPoints = toTimedWayPoints(drawnWayPoints, replayDurationMs);
            playbackFinished = false;
            postingWayPoints = false;
            // Dropping the 2000 ms live timer lets the next postWayPoint build the 150 ms replay
            // timer.
            playTimer = null;
            resetPlayback();
            new LocusLoadTask().execute();
        } else if (handledWayPointCount >= pendingWayPoints.size() && livingState == 2) {
            LogUtil2.debug(TAG, "跑步回放结束");
            // Calling onFinish by hand clears postingWayPoints, which cancel alone doesn't do, so
            // the next play restarts the timer.
            playTimer.onFinish();
            playTimer.cancel();
            ((RunLocusListener) hostActivity).onPlayEnd();
            resetPlayback();
            runStateOverlay = null;
        }
    }

    /**
     * Stops a replay that is playing or paused: resets the controls, tells the host the play
     * ended, fits the camera to the track with padding 40, restores follow zoom and tilt, stops
     * and drops the overlay and gives gestures back. Outside a finished session, or before the
     * first play, nothing happens.
     */
    public void onRecordStart() {
        if (livingState == 2) {
            if (playState == 0 || playState == 1) {//play, pause
                playTimer.cancel();
                playbackHandler.removeCallbacksAndMessages(null);
                resetPlayback();
                if (hostActivity != null)
                    ((RunLocusListener)hostActivity).onPlayEnd();
                CameraUpdate cameraUpdate;
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder()
                        .include(new LatLng(boundsCoords[0], boundsCoords[1]))
                        .include(new LatLng(boundsCoords[2], boundsCoords[3])).build(), 40);
                map.animateCamera(cameraUpdate);
                currentZoom = followZoom;
                currentTilt = followTilt;
                // With the overlay gone and postingWayPoints cleared, the next play flies to the
                // first point and starts the timer afresh.
                runStateView.stop(runStateOverlay);
                runStateOverlay = null;//reset用于重新播放
                postingWayPoints = false;
                map.getUiSettings().setAllGesturesEnabled(true);
            }
        }
    }
}
