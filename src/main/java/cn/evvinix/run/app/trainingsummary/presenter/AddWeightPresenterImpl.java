/*
 * Uploads one weight entry and reports the outcome to an AddWeightView. addWeight keeps a
 * WeightRecordInfo in a field, calls view.onRetry, and sends the weight with the last stored sync
 * time through TrackApi. A listener that holds the presenter weakly routes the reply back. An
 * error code of 0 leads to onAddWeightSuccess, which saves the server's sync time in preferences
 * and on the kept record, posts the record on EventBus and updates the view; any other code or a
 * timeout leads to onAddWeightFailed2. addWeight must run before a success callback, because that
 * callback reads the kept record.
 */
package cn.evvinix.run.app.trainingsummary.presenter;

import de.greenrobot.event.EventBus;

import android.os.Bundle;

import cn.evvinix.run.R;
import cn.evvinix.run.app.api.TrackApi;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.app.trainingsummary.model.WeightRecordInfo;
import cn.evvinix.run.app.trainingsummary.view.AddWeightView;
import cn.evvinix.run.message.WeightListResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;

import java.lang.ref.WeakReference;

public class AddWeightPresenterImpl extends BasePresenter<AddWeightView> implements
        AddWeightPresenter {
    /**
     * The view's simple class name; it tags the upload request and is returned by getClassName.
     */
    private String tag;

    /**
     * Written by addWeight and read on success; a second addWeight before the first reply replaces
     * it.
     */
    private WeightRecordInfo record;

    public AddWeightPresenterImpl(AddWeightView view) {
        super(view);
        tag = view.getClass().getSimpleName();
    }


    @Override
    public void addWeight(final float weight, final long time) {
        // The sync time starts at 0 and is set from the server reply in onAddWeightSuccess.
        record = new WeightRecordInfo(weight, time, 0L);

        view.onRetry();
        // The stored sync time, 0 when none is saved, goes with the upload; a success overwrites
        // it, so the next upload sends the newer value.
        TrackApi.uploadTrack(time, weight, PreferenceUtil.getLong(PreferenceUtil.weightSyncTimeKey, 0L), new AddWeightResponseListener(tag, this));
        AnalyticsReporter.reportStringOp608(TrainingBiz.getProgramId());
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {

    }

    void onAddWeightSuccess(WeightListResponse msg) {
        view.refreshData();
        LogUtil2.debug("AddWeightPresenterImpl", "onAddWeightSuccessed() called with: msg = [" + msg.toJson() + "]");
        PreferenceUtil.putLong(PreferenceUtil.weightSyncTimeKey, msg.getSynchTime());
        record.synchTime = msg.getSynchTime();
        EventBus.getDefault().post(record);

        view.onRecordStart();

        showToast(R.string.toast_success);
    }


    void onAddWeightFailed2() {
        LogUtil2.debug("AddWeightPresenterImpl", "onAddWeightFailed() called with: ");
        view.refreshData();
        showOperationFailToast();
    }


    /**
     * Static, with a WeakReference, so a pending request does not keep the presenter and its view
     * reachable; replies that arrive after the presenter is collected are dropped.
     */
    private static class AddWeightResponseListener extends TimeoutListener<WeightListResponse> {
        private WeakReference<AddWeightPresenterImpl> presenterRef;

        public AddWeightResponseListener(Object tag, AddWeightPresenterImpl presenter) {
            super(tag);
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onTimeout() {
            if (presenterRef.get() != null)
                presenterRef.get().onAddWeightFailed2();
        }

        @Override
        public void onResponse(WeightListResponse response) {
            if (presenterRef.get() != null) {
                LogUtil2.debug("AddWeightPresenterImpl", "[WeightRecordResponse] = " + response.toJson());
                if (response.getErrCode() == 0) {
                    presenterRef.get().onAddWeightSuccess(response);
                } else {
                    presenterRef.get().onAddWeightFailed2();
                }
            }
        }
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
        return tag;
    }
}
