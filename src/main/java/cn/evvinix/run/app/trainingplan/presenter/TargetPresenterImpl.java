/*
 * Supplies a range and a starting value for three pickers and stores the picked values in the
 * shared PlanState. Two pickers start at a value chosen from the user's gender, and the third uses
 * fixed numbers. setDistance, setPace and setTarget write straight into PlanState, and of these
 * only setTarget also hides loading.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import android.os.Bundle;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.trainingplan.data.PlanState;
import cn.evvinix.run.app.trainingplan.view.TrainingScheduleView;

public class TargetPresenterImpl extends BasePresenter<TrainingScheduleView> implements TargetPresenter {

    private String requestTag;

    public TargetPresenterImpl(TrainingScheduleView view, String requestTag) {
        super(view);
        this.requestTag = requestTag;
    }


    @Override
    public void showWeightPicker() {
        // With no profile the gender stays 0, giving a start of 60; any other gender gives 70,
        // inside the 20 to 150 range.
        byte gender = 0;
        if (MyApplication.getUserProfile() != null) {
            gender = MyApplication.getUserProfile().gender;
        }
        int current = gender == 0 ? 60 : 70;
        getModel().setDayStatus(20, 150, current);
    }

    @Override
    public void setDistance(float weight) {
        PlanState.setDistance(weight);
    }

    @Override
    public void setTarget(String target) {
        PlanState.setTarget(target);
        getModel().hideLoading();
    }

    @Override
    public void showHeightPicker() {
        byte gender = 0;
        if (MyApplication.getUserProfile() != null) {
            gender = MyApplication.getUserProfile().gender;
        }

        // Same rule: gender 0 starts at 160 and any other gender at 170, inside 120 to 230.
        int current = gender == 0 ? 160 : 170;
        getModel().setWeekStatus(120, 230, current);
    }

    @Override
    public void setPace(float height) {
        PlanState.setPace(height);
    }

    @Override
    public void showBirthYearPicker() {
        // Fixed range of 1910 to 2014, starting at 1990.
        getModel().setPlanStatus(1910, 2014, 1990);
    }

    @Override
    public void onCreate2(Bundle savedInstanceState) {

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
        return null;
    }
}
