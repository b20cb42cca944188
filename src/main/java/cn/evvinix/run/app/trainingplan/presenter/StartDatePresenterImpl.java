/*
 * Stores the chosen start time in the shared PlanState, where PlanPresenterImpl reads it for the
 * upload, and then hides the loading state; the lifecycle hooks do nothing.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import android.os.Bundle;

import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.trainingplan.data.PlanState;
import cn.evvinix.run.app.trainingplan.view.TrainingLoadingView;

public class StartDatePresenterImpl extends BasePresenter<TrainingLoadingView> implements StartDatePresenter {


    public StartDatePresenterImpl(TrainingLoadingView view) {
        super(view);
    }


    @Override
    public void setStartTime(long timestamp) {
        // The timestamp is stored as given; PlanPresenterImpl later passes it to
        // DateUtils.isToday, which reads it as epoch milliseconds.
        PlanState.setStartTime(timestamp);
        getModel().hideLoading();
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
