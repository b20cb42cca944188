/*
 * Collects a training form, checks whether it is complete and, on submit, creates a training
 * program through RunApi. Each setter stores its value and calls updateSaveState, which passes
 * readiness to the model. Once the form is complete, it also requests train days for the chosen
 * items, and the answer sets or clears a progress range. submit re-checks readiness, then
 * uploadPlan sends the plan, and its answer goes to handleCreateSuccess or handleCreateFailed.
 * setPlanDetails must run before setIssueChoice, and before the other four values are all set,
 * because only it creates dayItems and supplies planDetails.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import android.text.format.DateUtils;
import android.util.SparseArray;

import cn.evvinix.run.app.api.RunApi;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.trainingplan.view.TrainingClassView;
import cn.evvinix.run.message.ChoiceBean;
import cn.evvinix.run.message.GenerateTrainingProgramResponse;
import cn.evvinix.run.message.TrainDaysRequest;
import cn.evvinix.run.message.TrainDaysResponse;
import cn.evvinix.run.message.TrainingPlanDetailsResponse;
import cn.evvinix.run.message.TrainingProgramInfo;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.WeakReferenceCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PlanFormPresenterImpl extends BasePresenter<TrainingClassView> implements PlanFormPresenter {

    private String requestTag;

    /**
     * Chosen answers keyed by issue position; each setPlanDetails replaces this with an empty
     * array, which drops any earlier choices.
     */
    private SparseArray<ChoiceBean> dayItems;
    /**
     * For this and distance, -1 means unset, and isFormReady tests exactly that value.
     */
    private int cycleDays;
    private float distance;
    /**
     * Written by setBirthDate and read by getBirthDate and by uploadPlan, which sends its year,
     * month and day.
     */
    private Calendar startDate;
    /**
     * Written by setStartDate; uploadPlan sends its milliseconds and checks with DateUtils.isToday
     * whether it falls on today.
     */
    private Date endDate;
    private TrainingPlanDetailsResponse planDetails;

    public PlanFormPresenterImpl(TrainingClassView view, String requestTag) {
        super(view);
        this.requestTag = requestTag;
        this.cycleDays = -1;
        this.distance = -1;
        this.startDate = null;
        this.endDate = null;
    }


    /**
     * Order on success: refreshData, a toast, hand the program to TrainingBiz, then showEmpty on
     * the view.
     */
    private void handleCreateSuccess(TrainingProgramInfo trainingProgramInfo) {
        LogUtil2.debug("MakeTrainingPlanPresenter2Impl", "createSuccess");

        view.refreshData();

        showToastMessage("创建训练计划成功");

        TrainingBiz.handleNewTrainingProgramCreated2(trainingProgramInfo);

        view.showEmpty();
    }

    private void showProgress(short min, short max) {
        getModel().showProgressRange(min, max);
    }

    @Override
    public void submit() {
        // An incomplete form makes submit do nothing, with no message.
        if (isFormReady()) {
            uploadPlan();
        }
    }

    @Override
    public void setWeight(float distance) {
        this.distance = distance;
        // Like every setter here, this ends in updateSaveState, so once the form is complete each
        // change sends another train-days request.
        updateSaveState();
    }

    @Override
    public void setHeight(int days) {
        this.cycleDays = days;
        updateSaveState();
    }

    @Override
    public void setIssueChoice(int position, int value) {
        // update item
        ChoiceBean item = planDetails.getIssue().get(position);
        // Copies topic and options from the issue at this position and wraps value in a
        // one-element array; a second call for the same position replaces the first. planDetails
        // and dayItems are null until setPlanDetails has run.
        dayItems.put(position, new ChoiceBean(
                item.topic,
                item.options,
                1,
                1,
                new Integer[]{value}));
        updateSaveState();
    }

    @Override
    public void setPlanDetails(TrainingPlanDetailsResponse planDetails) {
        this.planDetails = planDetails;
        dayItems = new SparseArray<ChoiceBean>(4);
        updateSaveState();
    }

    @Override
    public void setBirthDate(Date date) {
        if (startDate == null) {
            // The Calendar is created on first use and then reused, so later calls only move its
            // time.
            startDate = Calendar.getInstance();
        }
        startDate.setTime(date);
        updateSaveState();
    }

    @Override
    public Calendar getBirthDate() {
        if (startDate == null) {
            return null;
        }
        // Returns a copy, so callers cannot move the stored date; returns null while no date is
        // set.
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(startDate.getTimeInMillis());
        return result;
    }

    @Override
    public void setStartDate(Date endDate) {
        this.endDate = endDate;
        updateSaveState();
    }

    private void updateSaveState() {
        boolean isSaveEnabled = isFormReady();
        getModel().setRefreshing(isSaveEnabled);
        if (isSaveEnabled) {
            submitCreatePlan();
        }
    }

    private boolean isFormReady() {
        // The && chain stops at the first unset value, so dayItems and planDetails are touched
        // only when the other four are set. Example: with three issues and choices at positions 0
        // and 2, a size of 2 differs from 3 and the form is not ready.
        return cycleDays != -1 &&
                distance != -1 &&
                startDate != null &&
                endDate != null &&
                dayItems.size() == planDetails.getIssue().size();
    }

    @Override
    public String getClassName() {
        return requestTag;
    }


    private void handleCreateFailed() {
        LogUtil2.debug("MakeTrainingPlanPresenter2Impl", "createFailed");

        view.refreshData();

        view.showContent();
    }

    /**
     * Reads keys 0 to size-1, not the stored keys. After isFormReady this covers every choice:
     * setIssueChoice indexes the issue list with each position, so positions lie in 0..n-1, and
     * there are n of them.
     */
    private List<ChoiceBean> collectDayItems() {
        List<ChoiceBean> result = new ArrayList<ChoiceBean>(dayItems.size());
        for (int i = 0; i < dayItems.size(); ++i) {
            result.add(dayItems.get(i));
        }
        return result;
    }

    private void submitCreatePlan() {
        getModel().showError();
        TrainDaysRequest request = new TrainDaysRequest(planDetails.getGroup(), collectDayItems());
        request.setListener(new TrainDaysCallback(this, requestTag));
        unregisterEvent(request);
    }

    private void resetProgress() {
        getModel().showProgressRange(-1, -1);
    }


    /**
     * Both callbacks act only when the referent exists and its isInitialized returns false.
     */
    private static class TrainDaysCallback extends WeakReferenceCallback<PlanFormPresenterImpl, TrainDaysResponse> {

        public TrainDaysCallback(PlanFormPresenterImpl referent, String tag) {
            super(referent, tag);
        }

        @Override
        public void onReferentReady(PlanFormPresenterImpl referent) {
            if (referent != null) {
                if (!referent.isInitialized()) {
                    referent.resetProgress();
                }
            }
        }

        @Override
        public void onReferentData(PlanFormPresenterImpl referent, TrainDaysResponse trainDaysResponse) {
            if (referent != null) {
                if (!referent.isInitialized()) {
                    if (trainDaysResponse.getErrCode() == 0) {
                        // Error code 0 sets the range from the response's cycle days to its train
                        // days; any other code resets it.
                        referent.showProgress(trainDaysResponse.getCycleDays(),
                                trainDaysResponse.getTrainDays());
                    } else {
                        referent.resetProgress();
                    }
                }
            }
        }
    }

    /**
     * Public and unguarded: startDate, endDate and planDetails are dereferenced without checks, so
     * callers other than submit must make sure isFormReady is true.
     */
    public void uploadPlan() {

        view.onRetry();

        List<ChoiceBean> items = collectDayItems();
        // Calendar.MONTH is zero-based while the birth month is sent 1-based. The year is narrowed
        // to a short and the month and day to bytes.
        short year = (short) startDate.get(Calendar.YEAR);
        byte month = (byte) (startDate.get(Calendar.MONTH) + 1);
        byte day = (byte) startDate.get(Calendar.DAY_OF_MONTH);
        // Arguments in order: group, cycle days, distance, the year, the chosen items, null,
        // end-date millis, then year, month and day; GenerateProgramCallback receives the result.
        RunApi.uploadRun(
                planDetails.getGroup(),
                cycleDays,
                distance,
                year,
                items,
                null,
                endDate.getTime(),
                year,
                month,
                day,
                new GenerateProgramCallback(this, requestTag));


        AnalyticsReporter.reportOp603(
                TrainingBiz.getProgramDays(),
                TrainingBiz.getProgramStartTime(),
                TrainingBiz.getProgramId()
        );
        // Sends 0 when the chosen start day is today and 1 otherwise.
        boolean atStartTime = DateUtils.isToday(endDate.getTime());
        AnalyticsReporter.reportIntOp604(atStartTime ? 0 : 1);
    }


    private static class GenerateProgramCallback extends WeakReferenceCallback<PlanFormPresenterImpl, GenerateTrainingProgramResponse> {

        public GenerateProgramCallback(PlanFormPresenterImpl referent, String tag) {
            super(referent, tag);
        }

        @Override
        public void onReferentReady(PlanFormPresenterImpl referent) {
            if (referent != null) {
                if (!referent.isInitialized()) {
                    referent.handleCreateFailed();
                }
            }
        }

        @Override
        public void onReferentData(PlanFormPresenterImpl referent, GenerateTrainingProgramResponse response) {
            if (referent != null) {
                if (!referent.isInitialized()) {
                    if (response.getErrCode() == 0) {
                        referent.handleCreateSuccess(response.getTrainingProgram());
                    } else {
                        referent.handleCreateFailed();
                    }
                }
            }
        }
    }
}
