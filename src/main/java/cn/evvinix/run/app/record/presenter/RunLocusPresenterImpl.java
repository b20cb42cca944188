/*
 * Drives a run-record detail screen: it reads the record and its flags from the launching Intent,
 * and finishPage fills the RunStatsView. Map geometry and two metric values are computed on the
 * RxJava computation scheduler. The results are stored in fields and handed to the view on the
 * Android main thread, while the other figures are set directly. The owner's name and icon come
 * either from the local profile or from a QueryUserRequest. setLoading sends an
 * UpdateActivityRequest; when it succeeds, privateFlag flips and a TimestampFlag is posted on
 * EventBus. Both network replies arrive through TimeoutListener subclasses that hold the presenter
 * weakly.
 */
package cn.evvinix.run.app.record.presenter;

import rx.Observable;
import de.greenrobot.event.EventBus;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.livingroom.ui.LivingRoomActivity;
import cn.evvinix.run.app.record.biz.ActivityBiz;
import cn.evvinix.run.app.record.model.KmMarker;
import cn.evvinix.run.app.record.model.TimestampFlag;
import cn.evvinix.run.app.record.ui.ReplayActivity;
import cn.evvinix.run.app.record.view.RunStatsView;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.GeoInfo;
import cn.evvinix.run.message.QueryUserRequest;
import cn.evvinix.run.message.QueryUserResponse;
import cn.evvinix.run.message.UpdateActivityRequest;
import cn.evvinix.run.message.UpdateActivityResponse;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.LogUtil2;

import com.amap.api.maps.model.PolylineOptions;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class RunLocusPresenterImpl extends BasePresenter<RunStatsView> implements RunDetailView {
    /**
     * Id sent in UpdateActivityRequest; it is read from the "activity_id" extra and is 0 when the
     * extra is absent.
     */
    private final long activityId;
    /**
     * Passed to LivingRoomActivity by dismissShareDialog.
     */
    private final String livingId;
    /**
     * Starts at 1 and is replaced by ActivityBiz.getDistanceLevel in loadMapData before
     * drawTrackRoute reads it.
     */
    private int mapLevel;
    private ActivityDetailBean runRecord;
    /**
     * trackCoords, polylines and trackPoints are written on the computation thread in loadMapData
     * and read only in its main-thread callback, after onNext.
     */
    private double[] trackCoords;
    /**
     * Current visibility state: seeded from "is_private", inverted on each successful update,
     * shown by finishPage and returned by isMapReady.
     */
    private boolean privateFlag;
    private List<PolylineOptions> polylines;
    private List<KmMarker> trackPoints;
    /**
     * Simple class name of the view, given to each TimeoutListener and returned by getClassName.
     */
    private String viewClassName;
    /**
     * Receives the QueryUserResponse. It is static and holds the presenter through a
     * WeakReference, so a pending request does not keep the presenter reachable, and a cleared
     * reference makes the callbacks do nothing.
     */
    private static class UserInfoCallback extends TimeoutListener<QueryUserResponse> {
        WeakReference<RunLocusPresenterImpl> presenterRef;
        public UserInfoCallback(Object viewClassName, RunLocusPresenterImpl presenter) {
            super(viewClassName);
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onTimeout() {
            if (presenterRef.get() != null) {
                presenterRef.get().onUserInfoFailed();
            }
        }

        @Override
        public void onResponse(QueryUserResponse response) {
            LogUtil2.debug("RunLocusPresenterImpl", "handleMessage() called with: msg = [" + response.toJson() + "]");
            if(presenterRef.get() != null) {
                // Only errCode 0 counts as success; any other code is handled the same way as a
                // timeout.
                if (response.getErrCode() == 0) {
                    presenterRef.get().showUserInfo(response);
                } else {
                    presenterRef.get().onUserInfoFailed();
                }
            }
        }
    }
    /**
     * Counterpart of UserInfoCallback for the visibility update; its success path is what changes
     * privateFlag.
     */
    private class PrivateModeCallback extends TimeoutListener<UpdateActivityResponse> {
        private WeakReference<RunLocusPresenterImpl> presenterRef;

        public PrivateModeCallback(Object viewClassName, RunLocusPresenterImpl presenter) {
            super(viewClassName);
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onTimeout() {
            if (presenterRef.get() != null) {
                presenterRef.get().onUpdateFailed();
            }
        }

        @Override
        public void onResponse(UpdateActivityResponse response) {
            LogUtil2.debug("RunLocusPresenterImpl", "handleMessage() called with: msg = [" + response.toJson() + "]");
            if (presenterRef.get() != null) {
                if (response.getErrCode() == 0) {
                    presenterRef.get().onUpdateSucceeded();
                } else {
                    presenterRef.get().onUpdateFailed();
                }
            }
        }
    }

    /**
     * Reads the "record" extra (null if absent), "is_private" (default false), "living_id" and
     * "activity_id" (default 0).
     */
    public RunLocusPresenterImpl(RunStatsView locusView, Intent intent) {
        super(locusView);
        this.runRecord = ((ActivityDetailBean)intent.getSerializableExtra("record"));
        this.privateFlag = intent.getBooleanExtra("is_private", false);
        this.livingId = intent.getStringExtra("living_id");
        this.activityId = intent.getLongExtra("activity_id", 0L);
        this.mapLevel = 1;
        this.viewClassName = ((RunStatsView)this.view).getClass().getSimpleName();
    }

    /**
     * Success path of UserInfoCallback: shows the remark-or-name from ContactUtil and the icon
     * URL; a response without user info leaves the view unchanged.
     */
    private void showUserInfo(QueryUserResponse response) {
        LogUtil2.debug("RunLocusPresenterImpl", "onQueryUserInfoRequestSucceed() called with: ");
        UserBaseInfoBean userInfo = response.getUserInfo();
        if (userInfo != null)
            this.view.setTrainingInfo(ContactUtil.getRemarkOrNameOfUser(userInfo), userInfo.iconUrl);
    }

    private void loadUserInfo() {
        LogUtil2.debug("RunLocusPresenterImpl", "getUserInfo() called with: ");
        // A record whose ownerID equals MyApplication.getSyncedAtUnused() takes the local profile
        // and sends no request; finishPage and loadRunMetrics use the same test.
        if (this.runRecord.ownerID == MyApplication.getSyncedAtUnused()) {
            this.view.setTrainingInfo(MyApplication.getUserProfile().nickname, MyApplication.getUserProfile().iconUrl);
            return;
        }
        QueryUserRequest queryUserRequest = new QueryUserRequest(this.runRecord.ownerID, null);
        queryUserRequest.setListener(new UserInfoCallback(this.viewClassName, this));
        // The request, with its callback attached, is handed to unregisterEvent; the reply then
        // reaches showUserInfo or onUserInfoFailed.
        unregisterEvent(queryUserRequest);
    }

    private void loadMapData() {
        LogUtil2.debug("RunLocusPresenterImpl", "getMapData() called with: ");
        // The work runs on Schedulers.computation(). The single null onNext only signals that the
        // fields are ready, and they are then read on the main thread.
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                RunLocusPresenterImpl.this.trackCoords = ActivityBiz.getActivityArea(RunLocusPresenterImpl.this.runRecord.geoInfo);
                RunLocusPresenterImpl.this.trackPoints = ActivityBiz.getActivityKMMarkers2(MyApplication.getInstance(), RunLocusPresenterImpl.this.runRecord);
                RunLocusPresenterImpl.this.polylines = ActivityBiz.getActivityPolylines(MyApplication.getInstance(), RunLocusPresenterImpl.this.runRecord);
                RunLocusPresenterImpl.this.mapLevel = ActivityBiz.getDistanceLevel(RunLocusPresenterImpl.this.runRecord.metrics.totalDistance);
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
           @Override
           public void call(Object ignored) {
                ((RunStatsView)RunLocusPresenterImpl.this.view).drawTrackRoute(RunLocusPresenterImpl.this.trackCoords, RunLocusPresenterImpl.this.polylines, RunLocusPresenterImpl.this.trackPoints, RunLocusPresenterImpl.this.mapLevel);
            }
        });
    }

    private void loadRunMetrics() {
        LogUtil2.debug("RunLocusPresenterImpl", "getRunMetricsData() called with: ");
        if ((this.runRecord == null) || (this.runRecord.metrics == null))
            return;
        this.view.setDuration2(this.runRecord.startTime);
        this.view.setHeartRate(this.runRecord.metrics.totalDuration);
        this.view.setDistance(this.runRecord.metrics.totalDistance);
        // Time per 1000 units of distance, guarded so that a zero distance shows 0; e.g. duration
        // 1500 and distance 5000 give 1000*1500/5000 = 300.
        this.view.setPace(this.runRecord.metrics.totalDistance > 0 ? (long) (1000 * this.runRecord.metrics.totalDuration / this.runRecord.metrics.totalDistance) : 0);
        // For the viewer's own record, a non-positive stored calorie total is replaced by
        // ActivityBiz.calculateCalories2 from distance and duration. Other records show the stored
        // value even when it is zero.
        if (this.runRecord.ownerID == MyApplication.getSyncedAtUnused()) {
            float f = this.runRecord.metrics.totalCalories;
            if (f <= 0.0F)
                f = ActivityBiz.calculateCalories2(this.runRecord.metrics.totalDistance, this.runRecord.metrics.totalDuration);
            this.view.setSpeed(f);
        } else {
            this.view.setSpeed((float)this.runRecord.metrics.totalCalories);
        }
        GeoInfo geoInfo = this.runRecord.geoInfo;
        // Without way points the two background values are never computed, so setStepCount and
        // setCalories are not called.
        if ((geoInfo == null) || (geoInfo.wayPoints == null) || (geoInfo.wayPoints.size() <= 0))
            return;
        Observable.create(new Observable.OnSubscribe<List<Long>>() {
            @Override
            public void call(Subscriber<? super List<Long>> subscriber) {
                long[] timeRange = ActivityBiz.getTopAndBottomSpeed2(RunLocusPresenterImpl.this.runRecord);
                // The two longs from getTopAndBottomSpeed2 travel as one list item; index 0 goes
                // to setStepCount and index 1 to setCalories.
                subscriber.onNext(Arrays.asList(new Long[] { Long.valueOf(timeRange[0]), Long.valueOf(timeRange[1]) }));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<Long>>() {
            @Override
            public void call(List<Long> values) {
                ((RunStatsView)RunLocusPresenterImpl.this.view).setStepCount(((Long)values.get(0)).longValue());
                ((RunStatsView)RunLocusPresenterImpl.this.view).setCalories(((Long)values.get(1)).longValue());
            }
        });
    }

    /**
     * Handles a timeout or a non-zero errCode for the user query. It only logs, so the view keeps
     * whatever setTrainingInfo last set, if anything.
     */
    private void onUserInfoFailed() {
        LogUtil2.debug("RunLocusPresenterImpl", "onQueryUserInfoRequestFailed() called with: ");
    }

    private void onUpdateFailed() {
        LogUtil2.debug("RunLocusPresenterImpl", "onUpdateActivityReqFailed() called with: ");
    }

    /**
     * Runs when PrivateModeCallback sees errCode 0. The flag is inverted rather than taken from
     * the value setLoading sent, so it matches the request only when that value was the opposite
     * of privateFlag.
     */
    private void onUpdateSucceeded() {
        LogUtil2.debug("RunLocusPresenterImpl", "onUpdateActivityReqSucceed() called with: ");
        // Flip the local flag, update the view and notify other listeners
        this.privateFlag = (!this.privateFlag);
        this.view.onVisibilityChanged(this.privateFlag);
        EventBus.getDefault().post(new TimestampFlag(this.runRecord.activityID, this.privateFlag));
    }

    @Override
    public void showShareDialog(Context context) {
        // ReplayActivity is started with the whole record rather than an id.
        ReplayActivity.start(context, this.runRecord);
    }

    @Override
    public void onCreate2(Bundle bundle) {
        super.onCreate2(bundle);
    }

    @Override
    public void showMessage(String publicLocusImgPath, String privateLocusImgPath) {
        LogUtil2.debug("RunLocusPresenterImpl", "uploadRunLocusImg() called with: publicLocusImgPath = [" + publicLocusImgPath + "], privateLocusImgPath = [" + privateLocusImgPath + "]");
    }

    @Override
    public void dismissShareDialog(Context context) {
        LogUtil2.debug("RunLocusPresenterImpl", "showLivingInfo() called with: context = [" + context + "]");
        // Opens the living room with the "living_id" extra, which is null if the Intent lacked it.
        LivingRoomActivity.start(context, this.livingId);
    }

    @Override
    public void setLoading(boolean isPrivate) {
        LogUtil2.debug("RunLocusPresenterImpl", "setPrivateMode() called with: isPrivate = [" + isPrivate + "]");
        // Visibility is sent as a byte, 1 for private and 0 otherwise, keyed by the activityId
        // extra rather than runRecord.activityID.
        UpdateActivityRequest updateActivityRequest = new UpdateActivityRequest(this.activityId, (byte)(isPrivate ? 1 : 0));
        updateActivityRequest.setListener(new PrivateModeCallback(this.viewClassName, this));
        unregisterEvent(updateActivityRequest);
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onResume2() {
        super.onResume2();
    }

    @Override
    public void onPause2() {
        super.onPause2();
    }

    @Override
    public void onStop2() {
        super.onStop2();
    }

    @Override
    public void onDestroy2() {
        super.onDestroy2();
    }

    @Override
    public boolean isMapReady() {
        // Reports privateFlag, so it is true while the record is private, whether from the Intent
        // or after a successful update.
        return this.privateFlag;
    }

    @Override
    public String getClassName() {
        return this.viewClassName;
    }

    @Override
    public void finishPage() {
        boolean isOwner = this.runRecord.ownerID == MyApplication.getSyncedAtUnused();
        this.view.setLocked(isOwner);
        this.view.setAutoPause(isOwner);
        // loadMapData and the way-point part of loadRunMetrics finish later on the main thread.
        // Everything else here, including the local-profile case of loadUserInfo, updates the view
        // before finishPage returns.
        loadMapData();
        loadRunMetrics();
        loadUserInfo();
        this.view.onVisibilityChanged(this.privateFlag);
        // Enabled unless the record is private and belongs to someone else
        this.view.setGpsEnabled((!this.privateFlag) || (isOwner));
    }
}
