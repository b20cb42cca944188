/*
 * Drives the post-run share screen from the Intent that opened it, which supplies the run detail,
 * privacy flag, living id and activity id. loadData shows distance, pace and duration at once. It
 * then computes route bounds, km markers and polylines on a computation thread and draws them on
 * the main thread. Publishing and quitting both hand the run to StopRunningService. When text or
 * images are posted, the presenter registers on EventBus and learns the outcome from an
 * AfterRunShareEvent. It unregisters on quit and on destroy.
 */
package cn.evvinix.run.app.run.presenter;

import rx.Observable;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.functions.Action1;
import de.greenrobot.event.EventBus;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.main.data.IntBox;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.moments.presenter.RefreshEvent;
import cn.evvinix.run.app.record.biz.ActivityBiz;
import cn.evvinix.run.app.record.model.KmMarker;
import cn.evvinix.run.app.record.ui.RunDetailActivity;
import cn.evvinix.run.app.run.event.AfterRunShareEvent;
import cn.evvinix.run.app.run.event.RunStopEvent;
import cn.evvinix.run.app.run.view.RunMapView;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.service.StopRunningService;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.NetworkUtils;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.TimeHelper;

import com.amap.api.maps.model.PolylineOptions;

import java.util.List;
import java.util.concurrent.Callable;

public class AfterRunSharePresenterImpl extends BasePresenter<RunMapView> implements AfterRunSharePresenter{

    private final long activityId;
    private final String livingId;
    private boolean privateRun;
    private ActivityDetailBean detail;
    /**
     * mapData, polylines, records and sportType are written on the computation thread in
     * loadMapData and read on the main thread after the callable emits.
     */
    private double[] mapData;
    private List<PolylineOptions> polylines;
    private List<KmMarker> records;
    /**
     * Makes onResume2 post its RunStopEvent once per presenter instead of on every resume.
     */
    private boolean shareSent;
    private int sportType = 1;
    private Intent intent;

    public AfterRunSharePresenterImpl(RunMapView view, Intent intent) {
        super(view);
        detail = (ActivityDetailBean) intent.getSerializableExtra("record");
        privateRun = intent.getBooleanExtra("is_private",false);
        livingId = intent.getStringExtra("living_id");
        // Missing extras fall back to the supplied defaults: false for is_private and 0 for
        // activity_id; detail and livingId become null.
        activityId = intent.getLongExtra("activity_id",0);
        this.intent = intent;
    }

    private void loadMapData(){
        LogUtil2.debug("AfterRunningSharePresenterImpl","getMapData: ");
        // Without detail or its metrics, nothing is computed and no route is drawn.
        if (detail != null && detail.metrics != null){
            Observable.fromCallable(new Callable<Object>() {
                @Override
                public Object call() {
                    mapData = ActivityBiz.getActivityArea(detail.geoInfo);
                    records = ActivityBiz.getActivityKMMarkers2(MyApplication.getInstance(),detail);
                    polylines = ActivityBiz.getActivityPolylines(MyApplication.getInstance(),detail);
                    // sportType keeps its default of 1 until this line replaces it with the level
                    // derived from the total distance.
                    sportType = ActivityBiz.getDistanceLevel(detail.metrics.totalDistance);
                    return 0;
                }
            }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
                @Override
                public void call(Object o) {
                    // Runs on the main thread after the callable returns, so the fields set above
                    // are already filled.
                    view.drawRoute(mapData, polylines, records,sportType);
                }
            });
        }
    }

    private void loadRunMetrics() {
        LogUtil2.debug("AfterRunningSharePresenterImpl","getRunMetricsData: ");
        if (detail != null && detail.metrics != null) {
            int sportTime  = detail.metrics.totalDuration;
            float distance  = detail.metrics.totalDistance;
            String finishedTime = TimeHelper.formatDurationPadded(sportTime);
            String finishedDistance = FormatUtils.formatFloat(distance);
            String spreadSpeed = FormatUtils.formatPace(sportTime, distance);
            view.showShareDialog(finishedDistance, spreadSpeed, finishedTime);
        }
    }

    @Override
    public void quitShare(Context activityContext,String publicMapShotImgPath,String privateMapShotImgPath){
        LogUtil2.debug("AfterRunningSharePresenterImpl","quiteShare: ");
        // Once unregistered, an AfterRunShareEvent from an earlier publish attempt no longer
        // reaches this screen after the user leaves.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        // Quitting still stops the run through the service, but with empty text and no images, and
        // then opens the run detail with the original Intent.
        StopRunningService.startActionStopRunning(activityContext,livingId,"",publicMapShotImgPath,privateMapShotImgPath,null);
        RunDetailActivity.startWithIntent(activityContext, intent);
    }

    @Override
    public void stopActivity2(Context context, String textToPost, String publicMapShotImgPath, String privateMapShotImgPath, List<String> imgToPost){
        LogUtil2.debug("AfterRunningSharePresenterImpl","stopActivity() called with: context = [" + context + "], textToPost = [" + textToPost + "], publicMapShotImgPath = [" + publicMapShotImgPath + "], privateMapShotImgPath = [" + privateMapShotImgPath + "], imgToPost = [" + imgToPost + "]");
        // Without a network neither branch runs; the view only asks whether to leave sharing.
        if (NetworkUtils.isNetworkAvailable()){
            // With nothing to publish, the presenter opens the detail page and stops the run
            // without waiting for a result event.
            if (TextUtils.isEmpty(textToPost) && FormatUtils.isEmptyList(imgToPost)){
                RunDetailActivity.startWithIntent(context, intent);
                StopRunningService.startActionStopRunning(context,livingId,textToPost,publicMapShotImgPath,privateMapShotImgPath,imgToPost);
                view.clearRoute();
            }else {
                // Registering before the service starts means an event posted as soon as the
                // service finishes is delivered here. The check matters because EventBus throws
                // when the same subscriber registers twice.
                if (!EventBus.getDefault().isRegistered(this)){
                    EventBus.getDefault().register(this);
                }
                StopRunningService.startActionStopRunning(context,livingId,textToPost,publicMapShotImgPath,privateMapShotImgPath,imgToPost);
                // The outcome of the post arrives later through onEventMainThread, not from this
                // call.
                view.onRetry();
            }
        }else {
            view.showTip("当前无网络，是否退出分享？");
        }
    }


    @Override
    public boolean isPrivate() {
        return privateRun;
    }

    @Override
    public void onResume2() {
        super.onResume2();
        if (!shareSent){
            shareSent = true;
            // Posted with finished set to false on the first resume of the screen.
            EventBus.getDefault().post(new RunStopEvent(false));
        }
    }

    @Override
    public void onDestroy2() {
        super.onDestroy2();
        // The default EventBus holds every registered subscriber, so unregistering here releases
        // this presenter.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public String getClassName() {
        return "AfterRunningSharePresenterImpl";
    }

    /**
     * EventBus delivers events to methods named onEventMainThread on the main thread, so the view
     * calls here need no thread switch.
     */
    public void onEventMainThread(AfterRunShareEvent event){
        LogUtil2.debug("AfterRunningSharePresenterImpl","onEvent: AfterRunShareEvent"+event.success);
        view.refreshData();
        if (event.success){
            showToastMessage("发布成功");
            // On success the main screen is told to show its friends tab and the feed to refresh,
            // and then the route is cleared.
            EventBus.getDefault().post(new IntBox(MainActivity.INDEX_FRIENDS));
            EventBus.getDefault().post(new RefreshEvent());
            view.clearRoute();
        }else {
            // On failure the presenter stays registered, so the event from a later retry still
            // reaches it.
            view.showTip("发布失败，是否退出分享？");
        }
    }

    @Override
    public void loadData() {
        // Metrics appear synchronously first; the map follows once the background load finishes.
        this.loadRunMetrics();
        this.loadMapData();
    }
}
