/*
 * Fetches the text shown after a finished training and puts it on a TrainingCompletionView. When
 * the network is available, showInfo sends RunApi.getBadgeList with trainId. TrainInfoCallback
 * routes errCode 0 to onRequestSucceed3, and any other code or a timeout to onRequestFailed3.
 * Every failure, including having no network, ends with an empty completion text.
 */
package cn.evvinix.run.app.record.presenter;

import android.os.Bundle;

import cn.evvinix.run.app.api.RunApi;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.record.view.TrainingCompletionView;
import cn.evvinix.run.message.TrainSuccResultResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.NetworkUtils;

import java.lang.ref.WeakReference;

public class TrainSuccessPresenterImpl extends BasePresenter<TrainingCompletionView> implements TrainSuccessPresenter {
    private String trainId;
    /**
     * Simple class name of the view, used as the TimeoutListener tag and returned by getClassName.
     */
    private String viewName;

    /**
     * Holds the presenter weakly, so a reply that arrives after the presenter is collected does
     * nothing.
     */
    private static class TrainInfoCallback extends TimeoutListener<TrainSuccResultResponse> {
        private WeakReference<TrainSuccessPresenterImpl> presenterRef;
        public TrainInfoCallback(TrainSuccessPresenterImpl presenter, Object viewName) {
            super(viewName);
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onTimeout() {
            LogUtil2.debug("TrainSuccessPresenterImpl", "handleError() called with: ");
            if (presenterRef.get() != null) {
                presenterRef.get().onRequestFailed3();
            }
        }

        @Override
        public void onResponse(TrainSuccResultResponse response) {
            LogUtil2.debug("TrainSuccessPresenterImpl", "handleMessage() called with: msg = [" + response.toJson() + "]");
            if (presenterRef.get() != null) {
                // Only errCode 0 delivers the response info; any other code clears the text.
                if (response.getErrCode() == 0) {
                    presenterRef.get().onRequestSucceed3(response.getInfo());
                } else {
                    presenterRef.get().onRequestFailed3();
                }
            }
        }
    }

    public TrainSuccessPresenterImpl(TrainingCompletionView completionView, String trainId) {
        super(completionView);
        this.trainId = trainId;
        this.viewName = this.view.getClass().getSimpleName();
    }

    /**
     * Both result handlers skip the view when it is null.
     */
    private void onRequestSucceed3(String info) {
        LogUtil2.debug("TrainSuccessPresenterImpl", "onRequestSucceed() called with: info = [" + info + "]");
        if (this.view != null)
            this.view.setCompletionText(info);
    }

    private void onRequestFailed3() {
        LogUtil2.debug("TrainSuccessPresenterImpl", "onRequestFailed() called with: ");
        if (this.view != null)
            this.view.setCompletionText("");
    }

    @Override
    public void onCreate2(Bundle bundle) {
    }

    @Override
    public void showInfo(String info) {
        // The info argument is not used; only trainId goes into the request.
        if (NetworkUtils.isNetworkAvailable()) {
            RunApi.getBadgeList(this.trainId, new TrainInfoCallback(this, this.viewName));
        } else {
            this.view.setCompletionText("");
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
    }

    @Override
    public String getClassName() {
        return this.viewName;
    }
}
