/*
 * Loads one activity's detail and shows it, drawing on the record passed in the intent, the local
 * cache or a server request. loadDetail treats uid 0 or the signed-in user's uid as own data. For
 * own data, a passed record is shown at once; otherwise the cache is read on the io scheduler, and
 * a miss falls back to the server. Other users' data skips the cache. Each successful path ends in
 * showRecord, which registers with EventBus, and onDestroy2 unregisters. Server replies return
 * through DetailCallback, and activityId can later be replaced by an ActivityIDChangedEvent.
 */
package cn.evvinix.run.app.record.presenter;

import android.content.Intent;
import android.os.Bundle;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.api.RecordApi;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.record.cache.RecordDetailCache;
import cn.evvinix.run.app.record.model.ActivityIDChangedEvent;
import cn.evvinix.run.app.record.view.RecordDetailView;
import cn.evvinix.run.message.ActivityDetailBean;
import cn.evvinix.run.message.ActivityDetailResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

import de.greenrobot.event.EventBus;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import java.lang.ref.WeakReference;

public class RunDetailPresenterImpl extends BasePresenter<RecordDetailView> implements RunDetailPresenter{
	
	private ActivityDetailBean record;
	/**
	 * Initialised after super(view) returns, so it reads the view the base class holds; it is also
	 * passed to each DetailCallback and returned as the class name.
	 */
	private String tag = view.getClass().getSimpleName();
    private long uid;
    private long activityId;
    private long activityStartTime;

	public RunDetailPresenterImpl(RecordDetailView view,Intent intent){
		super(view);
        record = (ActivityDetailBean) intent.getSerializableExtra("record");
        uid = intent.getLongExtra("uid",0L);
        activityId  = intent.getLongExtra("activity_id",0L);
        // Missing extras leave uid and activityId at 0 and the start time at -1.
        activityStartTime = intent.getLongExtra("activity_start_time", -1L);
	}
	
	//////////////从网络请求数据////////////////
    private void loadDetailBean(long uid,long activityId){
		LogUtil2.debug("RunDetailPresenterImpl","loadDetailBean: ");
		RecordApi.queryRoutes(uid,activityId,new DetailCallback(tag,this));
        // Called right after queryRoutes returns, before any reply is handled.
        view.onRetry();
    }
	

    private void showRecord(){
        // Registering here lets onEventMainThread keep activityId current once a record is shown.
        EventBus.getDefault().register(this);
        view.showRecordDetail(record);
    }

    private void onRequestFailed2(){
        LogUtil2.debug("RunDetailPresenterImpl","onRequestFailed() called with: ");
        view.refreshData();
        showOperationFailToast();
    }

    private void onRequestSucceed2(ActivityDetailResponse content){
        LogUtil2.debug("RunDetailPresenterImpl","onRequestSucceed() called");
        view.refreshData();
        ActivityDetailBean activityDetailBean = content.getDetail();
        if(activityDetailBean !=null){
            // Only the signed-in user's own records are written to the cache, but any returned
            // record replaces the current one and is shown.
            if(activityDetailBean.ownerID==MyApplication.getUid())
            {
                RecordDetailCache.saveCache(activityDetailBean);
            }
            record = activityDetailBean;
            showRecord();
        }else{
            showToastMessage("数据不存在或已被删除");
        }
    }

	@Override
	public String getClassName() {
		return tag;
	}
	
	/**
	 * 装载运动纪录
	 * */
	@Override
	public void loadDetail() {
        if(uid == 0L || uid == MyApplication.getUid()) {
            LogUtil2.debug("RunDetailPresenterImpl","my run data");
            if(record!=null){
                showRecord();
            } else {
                LogUtil2.debug("RunDetailPresenterImpl", "read from cache");
                // The cache read runs on the io scheduler and also stores its result in record
                // there; the callback runs on the main thread and goes to the server when nothing
                // was cached.
                Observable.create(new Observable.OnSubscribe<ActivityDetailBean>() {
                    @Override
                    public void call(Subscriber<? super ActivityDetailBean> subscriber) {
                        LogUtil2.debug("RunDetailPresenterImpl", "thread name = " + Thread.currentThread().getName());
                        record = RecordDetailCache.readCache2(activityId,activityStartTime);
                        subscriber.onNext(record);
                        subscriber.onCompleted();
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Action1<ActivityDetailBean>() {
                    @Override
                    public void call(ActivityDetailBean t) {
                        if (t != null) {
                            showRecord();
                        } else {
                            LogUtil2.debug("RunDetailPresenterImpl", "read from server");
                            loadDetailBean(uid, activityId);
                        }
                    }
                });
            }
        } else {
            LogUtil2.debug("RunDetailPresenterImpl","other run data");
            if(record!=null) {
                showRecord();
            } else {
                LogUtil2.debug("RunDetailPresenterImpl","read from server");
                loadDetailBean(uid,activityId);
            }
        }
	}

    /**
     * EventBus delivers this on the main thread. Only an event whose start matches the current id
     * changes it, so later server loads and getActivityId use the new id.
     */
    public void onEventMainThread(ActivityIDChangedEvent event){
        if(LogUtil2.isDebug()){
           LogUtil2.debug("RunDetailPresenterImpl","onEvent ActivityUploadedEvent");
            LogUtil2.debug("RunDetailPresenterImpl","[oriActivityID] = "+ event.start + "[newActivityID] =" + event.end);
        }
        if(event.start == activityId){
            activityId = event.end;
        }
    }

    @Override
    public void onDestroy2() {
        super.onDestroy2();
        EventBus.getDefault().unregister(this);
    }

	@Override
	public void onCreate2(Bundle instance) {
		super.onCreate2(instance);
	}
	
	@Override
	public void onStart2() {

	}
	
	@Override
	public void onStop2() {
	}
	
	@Override
	public void onResume2() {
		super.onResume2();
	}
	
	@Override
	public void onPause2() {
		super.onPause2();
	}

    private  static class DetailCallback extends TimeoutListener<ActivityDetailResponse>{

        /**
         * Held weakly so a pending request does not keep the presenter alive; if it has been
         * collected, timeouts and replies are dropped.
         */
        WeakReference<RunDetailPresenterImpl> presenter;

        public DetailCallback(Object lser,RunDetailPresenterImpl presenter) {
            super(lser);
            this.presenter = new WeakReference<>(presenter);
        }

        @Override
        public void onTimeout() {
            if(presenter.get()!=null){
                presenter.get().onRequestFailed2();
            }
        }

        @Override
        public void onResponse(ActivityDetailResponse response) {
            LogUtil2.debug("RunDetailPresenterImpl","handleMessage() called with: msg = [" + response.getErrCode() + "]");
            if(presenter.get()!=null){
                // Error code 0 is success; any other code, like a timeout, goes to
                // onRequestFailed2.
                if(response.getErrCode() == 0){
                    presenter.get().onRequestSucceed2(response);
                }else{
                    presenter.get().onRequestFailed2();
                }
            }
        }
    }

    @Override
    public long getActivityId(){
        return  activityId;
    }

    @Override
    public long getRecordTime() {
        // Falls back to the current time until a record is loaded.
        return (record!=null)?record.startTime:System.currentTimeMillis();
    }
}
