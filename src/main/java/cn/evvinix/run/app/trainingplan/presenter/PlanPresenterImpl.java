/*
 * Creates a training program from the values gathered in the shared PlanState, several of them
 * written there by the target and start-date presenters of this package. savePlan calls
 * generatePlan, which puts the view into its waiting state, uploads the plan through RunApi and
 * reports two analytics events. GenerateProgramCallback holds the presenter weakly and routes the
 * answer to handleCreateSuccess or handleCreateFailed. setClassCount writes into PlanState, and
 * finishPlan only notifies the view.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import android.text.format.DateUtils;

import cn.evvinix.run.app.api.RunApi;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.trainingplan.data.PlanState;
import cn.evvinix.run.app.trainingplan.view.TrainingPlanView;
import cn.evvinix.run.message.GenerateTrainingProgramResponse;
import cn.evvinix.run.message.TrainingProgramInfo;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

import java.lang.ref.WeakReference;

public class PlanPresenterImpl extends BasePresenter<TrainingPlanView> implements PlanPresenter {
    private final static String TAG = PlanPresenterImpl.class.getSimpleName();

    private final String requestTag;


    public PlanPresenterImpl(TrainingPlanView view, String requestTag) {
        super(view);
        this.requestTag = requestTag;
    }

    @Override
    public void savePlan() {
        generatePlan();
    }

    @Override
    public void setClassCount(int classCount) {
        PlanState.setClassCount(classCount);
    }

    @Override
    public void finishPlan() {
        view.onPlanSaved();
    }

    /**
     * Order on success: refreshData, a toast, hand the program to TrainingBiz, then onPlanFailed
     * on the view.
     */
    private void handleCreateSuccess(TrainingProgramInfo trainingProgramInfo) {
        LogUtil2.debug(TAG, "createSuccess");

        view.refreshData();
        showToastMessage("创建训练计划成功");

        TrainingBiz.handleNewTrainingProgramCreated2(trainingProgramInfo);

        view.onPlanFailed();
    }

    private void handleCreateFailed() {
        LogUtil2.debug(TAG, "createFailed");

        view.refreshData();

        view.hideDialog();
    }

    @Override
    public String getClassName() {
        return requestTag;
    }

    public void generatePlan() {
            view.onRetry();

            // The last three date arguments are sent as zero here, while PlanFormPresenterImpl
            // fills them from its chosen date.
            RunApi.uploadRun(
                    PlanState.getClassCount(),
                    PlanState.getPace(),
                    PlanState.getDistance(),
                    PlanState.getTarget(),
                    PlanState.getAllItems(),
                    PlanState.getAllGroups(),
                    PlanState.getStartTime(),
                    (short) 0,
                    (byte) 0,
                    (byte) 0,
                    new GenerateProgramCallback(this, requestTag));


            AnalyticsReporter.reportOp603(
                    TrainingBiz.getProgramDays(),
                    TrainingBiz.getProgramStartTime(),
                    TrainingBiz.getProgramId()
            );
            // Reports 0 when the start time falls on today and 1 otherwise.
            boolean atStartTime = DateUtils.isToday(PlanState.getStartTime());
            AnalyticsReporter.reportIntOp604(atStartTime ? 0 : 1);
        }


    /**
     * A timeout and a non-zero error code lead to the same failure path.
     */
    private static class GenerateProgramCallback extends TimeoutListener<GenerateTrainingProgramResponse> {

        private WeakReference<PlanPresenterImpl> ref;

        public GenerateProgramCallback(PlanPresenterImpl presenter, Object tag) {
            super(tag);
            ref = new WeakReference<PlanPresenterImpl>(presenter);
        }

        @Override
        public void onTimeout() {
            if (ref.get() != null) {
                ref.get().handleCreateFailed();
            }
        }

        @Override
        public void onResponse(GenerateTrainingProgramResponse response) {

            // Logged before the null check, so the response is logged even after the presenter is
            // gone.
            LogUtil2.debug(TAG, " GenerateTrainingProgramResponse = " + response.toJson());
            if (ref.get() != null) {
                if (response.getErrCode() == 0) {
                    ref.get().handleCreateSuccess(response.getTrainingProgram());
                } else {
                    ref.get().handleCreateFailed();
                }
            }
        }
    }
}
