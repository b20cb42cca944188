/*
 * Shows the completion text for a finished training project. start() puts the id under "train_id",
 * and initData reads it back. A TrainSuccessPresenterImpl is created only for a non-empty id, and
 * showInfo is called on it. The presenter's result reaches the screen through setCompletionText,
 * which needs initViews to have found tvCompletion first. The title bar is transparent, and its
 * back action simply finishes the activity.
 */
package cn.evvinix.run.app.record.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.record.presenter.TrainSuccessPresenter;
import cn.evvinix.run.app.record.presenter.TrainSuccessPresenterImpl;
import cn.evvinix.run.app.record.view.TrainingCompletionView;

public class TrainingProjectCompletionActivity extends BaseActivity implements TrainingCompletionView {
    private TextView tvCompletion;
    /**
     * Stays null when the intent has no train id, or an empty one. getPresenter then returns null
     * and no completion text is ever set.
     */
    private TrainSuccessPresenter presenter;

    public static void start(Context context, String trainId) {
        Intent intent = new Intent(context, TrainingProjectCompletionActivity.class);
        intent.putExtra("train_id", trainId);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_training_project_completion;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        tvCompletion = (TextView) findViewById(R.id.tv_training_completion);
    }

    @Override
    public void setCompletionText(String completionText) {
        // Writes into the view found by initViews, so it must not run before initViews.
        tvCompletion.setText(completionText);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleBar.setBackgroundColor(Color.TRANSPARENT);
        titleBar.setTitle(R.string.training_completed);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            String trainId = intent.getStringExtra("train_id");
            if (!TextUtils.isEmpty(trainId)) {
                // Created only after the empty check, so an empty or missing id shows the screen
                // with no text and no presenter.
                presenter = new TrainSuccessPresenterImpl(this, trainId);
                presenter.showInfo(trainId);
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onRetry() {

    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    @Override
    public void refreshData() {

    }
}
