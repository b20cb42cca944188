/*
 * Loads one plan's details, shares them through PlanState and tells the view when a recording
 * starts for that plan's group. loadPlanDetail requests the details. On success, handlePlanDetails
 * stores the issue list as PlanState's selected items, which the history and plan-item presenters
 * later read, remembers the group and shows the plan. The presenter registers with EventBus in
 * onCreate2 and unregisters in onDestroy2, which also resets PlanState.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import de.greenrobot.event.EventBus;

import android.os.Bundle;

import cn.evvinix.run.app.api.RunApi;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.trainingplan.data.PlanState;
import cn.evvinix.run.app.trainingplan.event.RecordEvent;
import cn.evvinix.run.app.trainingplan.view.TrainingDetailView;
import cn.evvinix.run.message.TrainingPlanDetailsResponse;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

import java.lang.ref.WeakReference;

public class TrainingDetailPresenterImpl extends BasePresenter<TrainingDetailView> implements TrainingDetailPresenter {

    private String requestTag;
    /**
     * Stays 0 until details load, so before that a RecordEvent whose trainGroup is 0 matches.
     */
    private int groupId;

    public TrainingDetailPresenterImpl(TrainingDetailView view, String requestTag) {
        super(view);
        this.requestTag = requestTag;
    }


    @Override
    public void loadPlanDetail(int classId) {
        view.onRetry();
        RunApi.getRunById(
                classId,
                new PlanDetailCallback(this, requestTag));
    }

    private void handlePlanDetails(TrainingPlanDetailsResponse response) {

        view.refreshData();

        PlanState.setSelectedItems(response.getIssue());

        groupId = response.getGroup();

        // The flag is true only when TrainingBiz holds a program that is not expired.
        if (TrainingBiz.getTrainingProgram() != null && !TrainingBiz.isProgramExpired()) {
            view.showPlanDetail(response, true);
        } else {
            view.showPlanDetail(response, false);
        }
    }

    private void handleLoadFailed() {

        view.refreshData();

        showOperationFailToast();
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {
        // EventBus finds the handler by its name onEvent, so that method has to stay public and
        // keep that name.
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
        PlanState.reset();
    }

    @Override
    public String getClassName() {
        return requestTag;
    }

    public void onEvent(RecordEvent event) {
        // Only events for the group of the loaded plan reach the view.
        if (groupId == event.program.trainGroup) {
            view.onRecordStart();
        }
    }

    /**
     * A timeout and a non-zero error code both end in handleLoadFailed, and a collected presenter
     * drops the answer.
     */
    private static class PlanDetailCallback extends TimeoutListener<TrainingPlanDetailsResponse> {

        private WeakReference<TrainingDetailPresenterImpl> ref;

        public PlanDetailCallback(TrainingDetailPresenterImpl presenter, Object tag) {
            super(tag);
            ref = new WeakReference<TrainingDetailPresenterImpl>(presenter);

        }

        @Override
        public void onTimeout() {
            if (ref.get() != null) {
                ref.get().handleLoadFailed();
            }
        }

        @Override
        public void onResponse(TrainingPlanDetailsResponse response) {
            // Logged before the null check, so even a dropped answer is logged.
            LogUtil2.debug("TrainingClassDetailPresenterImpl", "TrainingPlanDetailsResponse = " + response.toJson());
            if (ref.get() != null) {
                if (response.getErrCode() == 0) {
                    ref.get().handlePlanDetails(response);
                } else {
                    ref.get().handleLoadFailed();
                }
            }
        }

    }
}
