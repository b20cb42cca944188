/*
 * Keeps a local medal cache in step with the server and broadcasts changes over EventBus. Both
 * fetch methods call MedalApi.getMedals with a timestamp and hand the response to a listener. A
 * successful response updates the shared local timestamp in MyApplication and, when it holds
 * medals, goes to updateMedals2, which merges it into MedalCache on a computation thread and posts
 * the merged list on the main thread. fetchNewObtainedMedals adds a check against server time and,
 * before merging, posts the medals obtained today and reports every returned id as viewed.
 * loadMedalsObservable gives callers a deferred read of the cache.
 */
package cn.evvinix.run.app.medal.biz;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.medal.cache.MedalCache;
import cn.evvinix.run.app.medal.event.MedalItemListHolder;
import cn.evvinix.run.app.medal.event.MedalListHolder;
import cn.evvinix.run.app.medal.model.MedalItem;
import cn.evvinix.run.app.api.MedalApi;
import cn.evvinix.run.message.MedalInfo;
import cn.evvinix.run.message.MedalListResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.TimeHelper;


import java.util.ArrayList;
import java.util.List;

public class MedalBiz {

    private static final String TAG = "MedalBiz";

    public MedalBiz() {
    }

    /**
     * The count lives in preferences under obtainedMedalCountKey and reads as 0 when never stored;
     * nothing in this class writes it.
     */
    public static int getUnreadMedalCount() {
        return PreferenceUtil.getInt(PreferenceUtil.obtainedMedalCountKey, 0);
    }

    public static void fetchNewMedals(long timeStamp) {
        LogUtil2.debug(TAG, "getNewMedals() called with: timestamp = [" + timeStamp + "]");
        // The caller chooses the timestamp, and the response is handled by MedalSyncListener.
        MedalApi.getMedals(timeStamp, new MedalSyncListener(TAG));
    }

    public static void fetchNewObtainedMedals(){
        long localTimeStamp = MyApplication.getLocalTimestamp();
        LogUtil2.debug(TAG, "getNewObtainedMedals() called with: local timestamp = [" + localTimeStamp + "]" +
                " server timestamp = " + MyApplication.getServerTime());
        // A request is sent only when the local timestamp trails server time. For example, local
        // 100 with server 100 sends nothing, while local 90 with server 100 requests from 90.
        if(localTimeStamp < MyApplication.getServerTime()){
            MedalApi.getMedals(localTimeStamp, new ObtainedMedalListener(TAG));
        }
    }

    /**
     * Accepts any successful response regardless of timestamp order, and timeouts are only logged.
     */
    private static class MedalSyncListener extends TimeoutListener<MedalListResponse> {
        public MedalSyncListener(Object token) {
            super(token);
        }

        @Override
        public void onTimeout() {
            LogUtil2.debug(TAG, "handleError() called with: ");
        }

        @Override
        public void onResponse(MedalListResponse msg) {
            LogUtil2.debug(TAG, "handleMessage() called with: msg = [" + msg.toJson() + "]");
            int errCode = msg.getErrCode();
            if (errCode == 0) {
                List<MedalInfo> medalInfoList = msg.getMedalList();
                // The timestamp is stored on every errCode 0 response, including ones with an
                // empty list, which skip the merge.
                long medalTimestamp = msg.getMedalTs();
                MyApplication.setLocalTimestamp(medalTimestamp);
                if (medalInfoList != null && medalInfoList.size() > 0) {
                    updateMedals2(medalInfoList, medalTimestamp);
                }
            }
        }
    }

    private static class ObtainedMedalListener extends TimeoutListener<MedalListResponse> {

        public ObtainedMedalListener(Object token) {
            super(token);
        }

        @Override
        public void onTimeout() {
            LogUtil2.debug(TAG, "handleError() called with: ");
        }

        @Override
        public void onResponse(MedalListResponse msg) {
            LogUtil2.debug(TAG, "ObtainedMedalRequestListener() called with: msg = [" + msg.toJson() + "]");
            if(msg.getErrCode() == 0){
                List<MedalInfo> medalList = msg.getMedalList();
                long medalTs = msg.getMedalTs();

                // A response not newer than the local timestamp is dropped whole: with local 200
                // and medalTs 150, nothing is stored, posted or reported.
                if (medalTs > MyApplication.getLocalTimestamp()) {
                    MyApplication.setLocalTimestamp(medalTs);
                    if (medalList != null && medalList.size() > 0) {
                        List<MedalItem> newObtainedMedals = new ArrayList<MedalItem>();
                        int i = 0;
                        // Every returned id goes to notifyMedalsViewed, not just the medals kept
                        // as newly obtained.
                        Long medalIds[] = new Long[medalList.size()];
                        for(MedalInfo medalInfo : medalList){
                            medalIds[i++] = medalInfo.medalId;
                            // A medal is kept only if obtained and on the same day as now per
                            // TimeHelper.isSameDay. A medal obtained yesterday is still merged but
                            // not posted as new.
                            if (medalInfo.obtained && TimeHelper.isSameDay(medalInfo.obtainTime, System.currentTimeMillis())) {
                                newObtainedMedals.add(MedalItem.fromBean(medalInfo));
                            }
                        }
                        MedalApi.notifyMedalsViewed(medalIds);
                        LogUtil2.debug(TAG, "new obtained medal size:  = " + newObtainedMedals.size());
                        // The holder is posted even when empty, so listeners get an event for
                        // every accepted non-empty response.
                        MedalItemListHolder holder = new MedalItemListHolder(newObtainedMedals);
                        EventBus.getDefault().post(holder);
                        updateMedals2(medalList, medalTs);
                    }
                }
            }
        }
    }

    /**
     * Merging and saving run on a computation thread and the result is delivered on the Android
     * main thread. This method returns before either happens.
     */
    private static void updateMedals2(final List<MedalInfo> bean, long timestamp) {
        LogUtil2.debug(TAG, "updateMedals() called with: timestamp = [" + timestamp + "]");

        Observable.create(new Observable.OnSubscribe<List<MedalInfo>>() {
            @Override
            public void call(Subscriber<? super List<MedalInfo>> subscriber) {
                LogUtil2.debug(TAG, "call() called with: thread name = " + Thread.currentThread().getName());
                List<MedalInfo> oldMedalList = MedalCache.readCache();
                // Cached entries whose id appears in bean are dropped so the new version replaces
                // them. For example, cache ids 1,2,3 and bean ids 2,4 give 1,3,2,4.
                if (oldMedalList.size() > 0) {
                    List<MedalInfo> tobeRemovedList = new ArrayList<>();
                    long now = System.currentTimeMillis();
                    for (MedalInfo medalBean : oldMedalList) {
                        for (MedalInfo newMedalBean : bean) {
                            if (medalBean.medalId == newMedalBean.medalId) {
                                tobeRemovedList.add(medalBean);
                            }
                        }

                        //删除已过期的勋章, overdueTime有值, 且<当前日期
                        if (medalBean.overdueTime > 0 && medalBean.overdueTime < now) {
                            LogUtil2.debug(TAG, "删除过期的勋章");
                            tobeRemovedList.add(medalBean);
                        }
                    }
                    // An entry that is both replaced and expired is added to tobeRemovedList
                    // twice, and removeAll still removes it.
                    oldMedalList.removeAll(tobeRemovedList);
                }
                // bean is appended whole, so new medals end up after the kept old ones and expired
                // medals inside bean are not filtered.
                oldMedalList.addAll(bean);
                MedalCache.saveMedals(oldMedalList);
                subscriber.onNext(oldMedalList);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<MedalInfo>>() {
                    @Override
                    public void onError(Throwable e) {
                        // Errors from reading or saving the cache are only logged, and no event is
                        // posted then.
                        LogUtil2.debug(TAG, "onError() called with: e = [" + e + "]");
                    }

                    @Override
                    public void onNext(List<MedalInfo> medalInfos) {
                        LogUtil2.debug(TAG, "onNext() called with: " + medalInfos.size());
                        // The merged list written to the cache, not only bean, is wrapped and
                        // posted on the event bus.
                        MedalListHolder msgHolder = new MedalListHolder(medalInfos);
                        EventBus.getDefault().post(msgHolder);
                    }

                    @Override
                    public void onCompleted() {
                        LogUtil2.debug(TAG, "onCompleted() called with: ");
                    }
                });
    }

    public static Observable<List<MedalInfo>> loadMedalsObservable() {

        // Nothing is read here. MedalCache.readCache runs only inside the callback given to
        // Observable.create.
        Observable<List<MedalInfo>> medalObservable = Observable.create(new Observable.OnSubscribe<List<MedalInfo>>() {
            @Override
            public void call(Subscriber<? super List<MedalInfo>> subscriber) {
                // Each subscription reads the cache afresh on a new thread; the caller picks the
                // thread to observe on.
                subscriber.onNext(MedalCache.readCache());
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.newThread());

        return medalObservable;

    }

}
