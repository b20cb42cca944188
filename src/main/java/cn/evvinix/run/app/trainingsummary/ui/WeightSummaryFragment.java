/*
 * Shows the weight page of the training header: a SimpleWeightControl fed with the target and the
 * dated weights, a line with the weight left to lose, and a button to record weight. Each
 * onResume2 wires the button, shows "-" in place of the amount and asks the WeightSummaryPresenter
 * for the summary, which it returns through setWeightData. Tapping the button calls the
 * presenter's startRun, while onRetry and refreshData show and hide a progress dialog.
 */
package cn.evvinix.run.app.trainingsummary.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingsummary.presenter.TrainingSummaryEntryPresenter;
import cn.evvinix.run.app.trainingsummary.presenter.WeightSummaryPresenter;
import cn.evvinix.run.app.trainingsummary.view.WeightView;
import cn.evvinix.run.app.trainingsummary.widget.SimpleWeightControl;
import cn.evvinix.run.message.WeightInfoBean;
import cn.evvinix.run.utils.DialogUtil;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WeightSummaryFragment extends BaseFragment implements WeightView {

    private TextView targetText;
    private SimpleWeightControl weightControl;
    private View recordButton;

    private TrainingSummaryEntryPresenter presenter;

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        targetText = (TextView) rootView.findViewById(R.id.tv_target_weight_lose);
        weightControl = (SimpleWeightControl) rootView.findViewById(R.id.weight_control);
        recordButton = rootView.findViewById(R.id.btn_record_weight);
        // Made here so BaseFragment hands it onCreate2, which registers it for added weights.
        presenter = new WeightSummaryPresenter(this);
    }

    /**
     * Refreshes the page with the presenter's data. The amount to lose is printed with one decimal
     * in the default locale, e.g. 2.36 becomes "2.4", or "2,4" in a locale with a decimal comma.
     */
    @Override
    public void setWeightData(List<WeightInfoBean> weights, float weightDifference, float targetWeight) {
        // Splits the records into parallel arrays, with index i of both coming from the same
        // record; an empty list gives empty arrays. Timestamps are taken as epoch milliseconds.
        float[] weightAry = new float[weights.size()];
        Calendar[] calendars = new Calendar[weights.size()];
        for (int i = 0; i < weights.size(); i++) {
            WeightInfoBean w = weights.get(i);
            weightAry[i] = w.weight;
            calendars[i] = Calendar.getInstance();
            calendars[i].setTimeInMillis(w.timestamp);
        }
        weightControl.setWeights(targetWeight, weightAry, calendars);

        // The format takes the weight to lose here but "-" on resume, so it must accept both.
        targetText.setText(
                MyApplication.getInstance().getString(R.string.target_weight_lose,
                        String.format(Locale.getDefault(), "%.1f", weightDifference)));

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_weight_summary;
    }

    @Override
    protected void onStart2() {

    }

    @Override
    protected void onResume2() {
        // Set on each resume; onClick reacts only when the tapped view is the record button.
        recordButton.setOnClickListener(this);

        // Placeholder until setWeightData supplies the real amount.
        targetText.setText(
                MyApplication.getInstance().getString(R.string.target_weight_lose, "-"));

        presenter.showSummary();
    }

    @Override
    public void onRetry() {
        DialogUtil.showProgress(getActivity());
    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    @Override
    public void onClick(View v) {
        if (v == recordButton) {
            presenter.startRun(getActivity());
        }
    }
}
