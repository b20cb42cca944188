/*
 * Loads medal lists, turns them into MedalItems, and hands the view a SparseArray of four sorted
 * groups keyed by the MedalItem type constants. The user's own medals come from MedalBiz and, once
 * shown, may trigger a fetch of newer medals by timestamp; another user's medals come from the
 * caller's list or from MedalApi. Each pipeline drops expired medals, groups and sorts the rest,
 * and delivers the result on the Android main thread. groupMedals stores the latest list in the
 * medalItems field, which the subscribers read to decide whether to update the view.
 * MedalListHolder events rerun the own-medal pipeline while the presenter is registered between
 * onCreate2 and onDestroy2.
 */
package cn.evvinix.run.app.medal.presenter;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

import android.os.Bundle;
import android.util.SparseArray;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.api.MedalApi;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.medal.biz.MedalBiz;
import cn.evvinix.run.app.medal.event.MedalListHolder;
import cn.evvinix.run.app.medal.model.MedalItem;
import cn.evvinix.run.message.MedalInfo;
import cn.evvinix.run.message.MedalStatisticResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.FormatUtils;
import cn.evvinix.run.utils.LogUtil2;


import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 勋章页面
 */
public class MedalHomePresenter extends BasePresenter<cn.evvinix.run.app.medal.callback.MedalHomeView> implements cn.evvinix.run.app.medal.presenter.MedalHomeView {

    // 缓存勋章列表
    private List<MedalItem> medalItems;

    public MedalHomePresenter(cn.evvinix.run.app.medal.callback.MedalHomeView medalHomeView) {
        super(medalHomeView);
    }

    /**
     * uId 0 or the id from MyApplication.getSyncedAtUnused() loads the local user's medals; any
     * other id uses the passed list when it is non-empty and otherwise requests that user's medals
     * over the network.
     */
    @Override
    public void showMedals(long uId, List<MedalInfo> medals) {
        if (uId == 0 || uId == MyApplication.getSyncedAtUnused()) {
            // 加载自己的勋章
            loadMedalData(MedalBiz.loadMedalsObservable());
        } else {
            if (!FormatUtils.isEmptyList(medals)) {
                processMedals(medals);
            } else {
                loadOthersMedal(uId);
            }
        }
    }

    /**
     * On timeout a retry toast is shown; a response with a nonzero error code is ignored, so the
     * view is left as it was.
     */
    private void loadOthersMedal(long uId) {
        LogUtil2.debug(getClassName(), "getOthersMedal() called with: uId = [" + uId + "]");
        MedalApi.getMedalsOfOthers2(uId, new TimeoutListener<MedalStatisticResponse>(getClassName()) {

            @Override
            public void onTimeout() {
                showToast(R.string.toast_operation_fail_try_again);
            }

            @Override
            public void onResponse(final MedalStatisticResponse response) {
                LogUtil2.debug(getClassName(), "getOthersMedal = " + response.toJson());
                if (response.getErrCode() == 0) {
                    List<MedalInfo> medals = response.getStatisticInfo().medalList;
                    processMedals(medals);
                }
            }
        });
    }

    /**
     * Observable.just has no subscribeOn here, so building and grouping run on the calling thread;
     * only onNext is moved to the main thread.
     */
    private void processMedals(List<MedalInfo> medalInfos) {
        Observable.just(medalInfos).flatMap(new Func1<List<MedalInfo>, Observable<List<MedalItem>>>() {
            @Override
            public Observable<List<MedalItem>> call(List<MedalInfo> medalInfos) {
                LogUtil2.debug(getClassName(), "call() called with: thread name = "
                        + Thread.currentThread().getName());
                ArrayList<MedalItem> items = new ArrayList<>();
                buildMedalItems(medalInfos, items);
                return Observable.just(items);
            }
        }).flatMap(new Func1<List<MedalItem>, Observable<SparseArray<List<MedalItem>>>>() {
            @Override
            public Observable<SparseArray<List<MedalItem>>> call(List<MedalItem> medalItems) {
                LogUtil2.debug(getClassName(), "call() called with: thread name = "
                        + Thread.currentThread().getName());
                return Observable.just(groupMedals(medalItems));
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<SparseArray<List<MedalItem>>>() {
            @Override
            public void onCompleted() {
                LogUtil2.debug(getClassName(), "onCompleted() called with: ");
            }

            // Errors are only logged, so a failure while building or grouping leaves the view
            // unchanged.
            @Override
            public void onError(Throwable e) {
                LogUtil2.debug(getClassName(), "onError() called with: e = ["
                        + e + "]");
            }

            @Override
            public void onNext(SparseArray<List<MedalItem>> sparseArray) {
                LogUtil2.debug(getClassName(), "onNext() called with: ");
                // medalItems is the field set by groupMedals, not the parameter; when the filtered
                // list is empty the view keeps its previous data.
                if (medalItems != null && medalItems.size() > 0) {
                    view.setData(sparseArray);
                }
            }
        });
    }


    /**
     * Runs the same build, group and deliver chain as processMedals, with the working thread set
     * by the source observable; onEvent passes one on the computation scheduler. After delivery it
     * may ask MedalBiz for newer medals.
     */
    private void loadMedalData(Observable<List<MedalInfo>> observable) {
        LogUtil2.debug(getClassName(), "getMedalData() called with: ");
        observable.flatMap(new Func1<List<MedalInfo>, Observable<List<MedalItem>>>() {
            @Override
            public Observable<List<MedalItem>> call(List<MedalInfo> medalInfos) {
                LogUtil2.debug(getClassName(), "call() called with: thread name = "
                        + Thread.currentThread().getName());
                ArrayList<MedalItem> items = new ArrayList<>();
                buildMedalItems(medalInfos, items);
                return Observable.just(items);
            }
        }).flatMap(new Func1<List<MedalItem>, Observable<SparseArray<List<MedalItem>>>>() {
            @Override
            public Observable<SparseArray<List<MedalItem>>> call(List<MedalItem> medalItems) {
                LogUtil2.debug(getClassName(), "call() called with: thread name = "
                        + Thread.currentThread().getName());
                return Observable.just(groupMedals(medalItems));
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<SparseArray<List<MedalItem>>>() {
            @Override
            public void onCompleted() {
                LogUtil2.debug(getClassName(), "onCompleted() called with: ");
            }

            @Override
            public void onError(Throwable e) {
                LogUtil2.debug(getClassName(), "onError() called with: e = ["
                        + e + "]");
            }

            @Override
            public void onNext(SparseArray<List<MedalItem>> sparseArray) {
                LogUtil2.debug(getClassName(), "onNext() called with: ");
                if (medalItems != null && medalItems.size() > 0) {
                    view.setData(sparseArray);
                }
                // 服务器返回的时间戳比较大的情况下 才请求网络
                LogUtil2.debug(getClassName(), "local timestamp = " + MyApplication.getLocalTimestamp());
                LogUtil2.debug(getClassName(), "server timestamp = " + MyApplication.getServerTime());
                // With no displayable medals a full fetch from timestamp 0 is requested; otherwise
                // a fetch runs only when the local timestamp is behind the server's, for example
                // local 100 and server 150 fetches from 100, while equal values fetch nothing.
                if (medalItems == null || medalItems.size() == 0) {
                    MedalBiz.fetchNewMedals(0);
                } else {
                    if (MyApplication.getLocalTimestamp() < MyApplication.getServerTime()) {
                        MedalBiz.fetchNewMedals(MyApplication.getLocalTimestamp());
                    }
                }
            }
        });
    }

    /**
     * 创建勋章的bean
     */
    private void buildMedalItems(List<MedalInfo> medalInfos, List<MedalItem> items) {
        // Null or empty input leaves items unchanged. The current time is read once, so every
        // medal is checked against the same instant. A medal is dropped when it has an overdueTime
        // above 0 that is earlier than that instant: overdueTime 1000 at time 2000 is skipped,
        // while overdueTime 0 never expires.
        if (medalInfos != null && medalInfos.size() > 0) {
            long time = System.currentTimeMillis();
            for (MedalInfo MedalInfoBean : medalInfos) {
                if (MedalInfoBean.overdueTime > 0 && time > MedalInfoBean.overdueTime) {
                    LogUtil2.debug(getClassName(),"过滤过期的勋章");
                    continue;// 过滤过期的勋章
                }
                items.add(MedalItem.fromBean(MedalInfoBean));
            }
        }
    }

    /**
     * 分组勋章数据
     */
    private SparseArray<List<MedalItem>> groupMedals(List<MedalItem> medalItems) {
        // A null or empty list returns an empty SparseArray with no group keys, and the field is
        // still overwritten, which makes the subscribers skip setData.
        SparseArray<List<MedalItem>> medalArrays = new SparseArray<>();
        // 初始化已有的勋章数据
        this.medalItems = medalItems;
        if (medalItems != null && medalItems.size() > 0) {
            List<MedalItem> g1 = new ArrayList<>();
            List<MedalItem> g2 = new ArrayList<>();
            List<MedalItem> g3 = new ArrayList<>();
            List<MedalItem> g4 = new ArrayList<>();

            // An item whose type matches none of the four constants is left out of every group;
            // the values TYPE_BY_INDEX produces all match one.
            for (MedalItem medalItem : medalItems) {
                if (medalItem.getType() == MedalItem.TYPE_ONE) {
                    g1.add(medalItem);
                } else if (medalItem.getType() == MedalItem.TYPE_TWO) {
                    g2.add(medalItem);
                } else if (medalItem.getType() == MedalItem.TYPE_THREE) {
                    g3.add(medalItem);
                } else if (medalItem.getType() == MedalItem.TYPE_FOUR) {
                    g4.add(medalItem);
                }
            }
            sortMedals(g1);
            sortMedals(g2);
            sortMedals(g3);
            sortMedals(g4);
            // All four keys are set whenever any medal exists, so each type maps to a list,
            // possibly empty.
            medalArrays.put(MedalItem.TYPE_ONE, g1);
            medalArrays.put(MedalItem.TYPE_TWO, g2);
            medalArrays.put(MedalItem.TYPE_THREE, g3);
            medalArrays.put(MedalItem.TYPE_FOUR, g4);
            LogUtil2.debug(getClassName(), "g1 = " + g1.size()
                    + " g2 = " + g2.size()
                    + " g3 = " + g3.size()
                    + " g4 = " + g4.size());
        }
        return medalArrays;
    }

    private void sortMedals(List<MedalItem> medalItems) {
        if (medalItems != null && medalItems.size() > 0) {
            // Orders obtained medals before unobtained ones and, within each of the two sets, by
            // ascending progress. For example an obtained medal with progress 5 comes before an
            // unobtained one with progress 1, and two unobtained medals with progress 3 and 2 sort
            // as 2 then 3. Equal progress returns 0, so Collections.sort keeps their input order.
            Collections.sort(medalItems, new Comparator<MedalItem>() {
                public int compare(MedalItem lhs, MedalItem rhs) {
                    LogUtil2.debug(getClassName(), "compare() called with: lhs = [" + lhs.getProgress() + "], rhs = [" + rhs.getProgress() + "]");
                    int ret = 0;
                    if (lhs.isObtained() && rhs.isObtained()) {
                        if (lhs.getProgress() > rhs.getProgress()) {
                            ret = 1;
                        } else if (lhs.getProgress() < rhs.getProgress()) {
                            ret = -1;
                        }
                    } else if (lhs.isObtained() && !rhs.isObtained()) {
                        ret = -1;
                    } else if (!lhs.isObtained() && rhs.isObtained()) {
                        ret = 1;
                    } else if (lhs.getProgress() > rhs.getProgress()) {
                        ret = 1;
                    } else if (lhs.getProgress() < rhs.getProgress()) {
                        ret = -1;
                    }
                    LogUtil2.debug(getClassName(), "compare() returned: " + ret);
                    return ret;
                }
            });
        }
    }

    @Override
    public void onCreate2(Bundle bundle) {
        // Keep this matched with EventBus.getDefault().unregister(this) in onDestroy2.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onResume2() {

    }

    @Override
    public void onPause2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onDestroy2() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public String getClassName() {
        return "MedalHomePresenterImpl";
    }

    /**
     * EventBus calls methods named onEvent on the posting thread; here the list is rebuilt on the
     * computation scheduler, and the follow-up timestamp check in loadMedalData runs too, so an
     * event may trigger another MedalBiz.fetchNewMedals.
     */
    public void onEvent(MedalListHolder medalListHolder) {
        LogUtil2.debug(getClassName(), "onEvent() called with: ");
        loadMedalData(Observable.just(medalListHolder.medals).subscribeOn(Schedulers.computation()));
    }

}
