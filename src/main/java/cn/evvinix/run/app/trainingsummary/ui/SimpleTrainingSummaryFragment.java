/*
 * Shows today's training state in the summary header. It has a circular progress view with a
 * percentage label, a period message, and a today-exercise button whose image level, clickability,
 * tip and hint change with each presenter callback. Every onResume2 resets the circle to 0, builds
 * a new TrainingSimpleSummaryPresenterImpl around this fragment and calls its onRecordStart, and
 * the presenter then reports back through the view methods below. Button taps go to the
 * presenter's startRun, and the presenter field stays null until the first onResume2 assigns it.
 */
package cn.evvinix.run.app.trainingsummary.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingsummary.presenter.TrainingSimpleSummaryPresenter;
import cn.evvinix.run.app.trainingsummary.presenter.TrainingSimpleSummaryPresenterImpl;
import cn.evvinix.run.app.trainingsummary.view.ProgressView;
import cn.evvinix.run.customviews.CircleProgressView;
import cn.evvinix.run.utils.DialogUtil;

import java.util.Locale;

public class SimpleTrainingSummaryFragment extends BaseFragment implements ProgressView {

    private TextView periodText;

    private CircleProgressView progressView;

    private ImageView exerciseButton;

    private TextView tipText;
    private TextView clickHintText;

    private TrainingSimpleSummaryPresenter presenter;

    @Override
    public void onRecordStart() {
        // Image level 1 with clicks enabled is the state where today's exercise can be started;
        // showEmpty uses level 0 and showRetry level 2, and neither of those is clickable.
        exerciseButton.setImageLevel(1);
        exerciseButton.setClickable(true);

        tipText.setText(R.string.exercise_day);
        clickHintText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        // Kept final so the listener below can write to it; each progress value is shown as a
        // whole percent, e.g. 42 becomes "42%", since "%%" prints a literal percent sign.
        final TextView progressText = (TextView) rootView.findViewById(R.id.tv_training_progress);

        progressView = (CircleProgressView) rootView.findViewById(R.id.cpv_training_progress);
        progressView.setOnProgressChangedListener(new CircleProgressView.ProgressListener() {
            @Override
            public void onProgressChanged(int value) {
                progressText.setText(String.format(Locale.getDefault(), "%d%%", value));
            }
        });

        periodText = (TextView) rootView.findViewById(R.id.tv_training_period);

        tipText = (TextView) rootView.findViewById(R.id.tv_tip_today_exercise);

        exerciseButton = (ImageView) rootView.findViewById(R.id.btn_today_exercise);
        clickHintText = (TextView) rootView.findViewById(R.id.tv_click_to_exercise);
        exerciseButton.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_simple_training_summary;
    }

    @Override
    public void showError(int progress) {
        // Passes the value to the circle with animation; the label follows through the progress
        // listener set in initViews.
        progressView.setProgressPercent(progress, true);
    }

    @Override
    public void showMessage(String message) {
        periodText.setText(message);
    }

    @Override
    protected void onStart2() {

    }

    @Override
    protected void onResume2() {
        // Resets the circle first so the value the new presenter reports animates up from zero on
        // every resume.
        progressView.setProgressPercent(0, true);
        presenter = new TrainingSimpleSummaryPresenterImpl(this);

        presenter.onRecordStart();
    }

    @Override
    public void onRetry() {
        // Shows a progress dialog that refreshData later dismisses.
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
    public void getClassName() {
        // Same enabled button as onRecordStart, but the tip text is left as it was and the hint
        // reads continue_exercise.
        exerciseButton.setImageLevel(1);
        exerciseButton.setClickable(true);

        clickHintText.setVisibility(View.VISIBLE);
        clickHintText.setText(R.string.continue_exercise);
    }

    @Override
    public void showEmpty() {
        exerciseButton.setImageLevel(0);
        exerciseButton.setClickable(false);

        tipText.setText(R.string.no_exercise_today);
        // INVISIBLE hides the hint but keeps its space in the layout.
        clickHintText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showRetry() {
        // Level 2 and not clickable, with the hint set from today_exercise_is_completed.
        exerciseButton.setImageLevel(2);
        exerciseButton.setClickable(false);

        tipText.setText(R.string.exercise_day);

        clickHintText.setVisibility(View.VISIBLE);
        clickHintText.setText(R.string.today_exercise_is_completed);
    }

    @Override
    public void onClick(View v) {
        presenter.startRun(getActivity());
    }
}
