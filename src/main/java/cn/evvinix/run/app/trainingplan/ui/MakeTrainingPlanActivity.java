/*
 * Runs a four-step plan wizard in which each step is a BaseStepFragment shown in one container and
 * matched by a tab TextView at the same index. currentIndex ties the two arrays together: switchTo
 * hides the current fragment, shows the target and moves the highlight colour between tabs. Steps
 * report back through onEnabled, which advances or, after the last step, asks the presenter to
 * save. They also report through onSkipped, which goes back or, before the first step, asks
 * whether to exit. Presenter results then close the screen or open the schedule screen.
 */
package cn.evvinix.run.app.trainingplan.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingplan.presenter.PlanPresenter;
import cn.evvinix.run.app.trainingplan.presenter.PlanPresenterImpl;
import cn.evvinix.run.app.trainingplan.view.TrainingPlanView;
import cn.evvinix.run.app.trainingsummary.ui.TrainingScheduleActivity;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;

public class MakeTrainingPlanActivity extends BaseActivity implements TrainingPlanView, PlanNavigation {

    private static final String TAG = MakeTrainingPlanActivity.class.getSimpleName();

    /**
     * Built in initData, so switchTo and getFragment can only be used after that has run.
     */
    private BaseStepFragment[] fragments;
    /**
     * Index of the step whose fragment is shown and whose tab is highlighted; both arrays share
     * it.
     */
    private int currentIndex;
    private final PlanPresenter presenter = new PlanPresenterImpl(this, TAG);
    private TextView[] tabViews;

    /**
     * Back from the title bar and from the system both go to the current step through
     * notifySkipped, rather than switching steps here directly.
     */
    private void onBackRequested() {
        getFragment(currentIndex).notifySkipped();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_make_training_plan;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        tabViews = new TextView[4];
        tabViews[0] = (TextView) findViewById(R.id.tv_tab_profile);
        tabViews[1] = (TextView) findViewById(R.id.tv_tab_run_ability);
        tabViews[2] = (TextView) findViewById(R.id.tv_tab_weight_goal);
        tabViews[3] = (TextView) findViewById(R.id.tv_tab_start_date);
        int length = tabViews.length;
        for (int i = 0; i < length; i++) {
            TextView tabView = tabViews[i];
            // Each tab's own index is stored as its tag so onClick can map a click back to its
            // step.
            tabView.setTag(i);
            tabView.setOnClickListener(this);
        }
    }

    public BaseStepFragment getFragment(int index) {
        return fragments[index];
    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackRequested();
            }
        });
        titleBar.setTitle(R.string.make_training_plan);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        int part = intent.getIntExtra("intent_target_train_group", -1);

        // Without the training group extra there is nothing to plan for, so the screen closes
        // before any fragment is built.
        if (part == -1) {
            finish();
            return;
        }

        presenter.setClassCount(part);

        fragments = new BaseStepFragment[4];
        fragments[0] = BodyInfoFragment.newInstance(this);
        fragments[1] = RunAbilityFragment.newInstance(this);
        fragments[2] = ReduceWeightTargetFragment.newInstance(this);
        fragments[3] = TrainingStartTimeFragment.newInstance(this);

        // Starting from the last index keeps switchTo(0) from returning early on its equal-index
        // check. The first step is then added and highlighted, and the last tab gets the plain
        // colour.
        currentIndex = fragments.length - 1;
        switchTo(0);
    }

    public void switchTo(int index) {
        LogUtil2.debug(TAG, "switchTo.index = " + index);
        if (currentIndex == index) {
            return;
        }

        // A step can be reached only if the step right before it accepts through onRecordStart.
        // Index 0 short-circuits, so fragments[-1] is never read. Jumping from tab 0 to tab 3
        // checks only fragments[2].
        boolean canGoto = index == 0 || fragments[index - 1].onRecordStart();
        if (canGoto) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            final BaseStepFragment target = fragments[index];
            // fragment open transition
            ft.setTransition(4097);
            ft.hide(fragments[currentIndex]);

            // A fragment is added, tagged with its class name, only on its first visit; later
            // visits just show it again, so it keeps its state.
            if (!target.isAdded()) {
                ft.add(R.id.fl_plan_container, target, target.getClass().getSimpleName());
            }

            ft.show(target);
            ft.commit();

            // The old tab is dimmed before currentIndex moves, and the new tab is highlighted
            // after.
            tabViews[currentIndex].setTextColor(getResources().getColor(R.color.Ctext2));
            currentIndex = index;
            tabViews[currentIndex].setTextColor(getResources().getColor(R.color.Cm_normal));
        } else {
            // Names the earlier tab that still has to be finished, using that tab's label.
            showToastMessage("请完成[" + tabViews[index - 1].getText() + "]");
        }
    }

    @Override
    public void onEnabled() {
        // Moving past the last index means all four steps are done, so the plan is saved instead
        // of switching.
        int nextStep = currentIndex + 1;
        if (nextStep == fragments.length) {
            onPlanFinished();
        } else {
            switchTo(nextStep);
        }
    }

    @Override
    public void onRetry() {
        DialogUtil.showProgress(this);
    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    @Override
    public void onSkipped() {
        // Going back from the first step gives -1, which opens the exit dialog instead.
        int preStep = currentIndex - 1;
        if (preStep == -1) {
            confirmExit();
        } else {
            switchTo(preStep);
        }
    }

    public void onPlanFinished() {
        LogUtil2.debug(TAG, "onForwardEnd");
        presenter.savePlan();
    }

    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    public void confirmExit() {
        LogUtil2.debug(TAG, "onBackwardEnd");

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener; only the positive button ends the plan, and
                // the negative one just lets the dialog close.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    presenter.finishPlan();
                }
            }
        };

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage("确定退出制定训练计划吗?").setPositiveButton("确定", listener).setNegativeButton("取消", listener).create().show();
    }

    @Override
    public void onPlanSaved() {
        finish();
    }

    @Override
    public void onPlanFailed() {
        // On failure the user is sent to the schedule screen before this one closes.
        TrainingScheduleActivity.start(this);
        finish();
    }

    @Override
    public void hideDialog() {
        showToastMessage("创建失败，请检查网络重试");
    }

    @Override
    public void onBackPressed() {
        onBackRequested();
    }

    @Override
    public void onClick(View v) {
        Integer index = (Integer) v.getTag();
        // Only a view stored in tabViews at its own tag's slot switches steps.
        if (index >= 0 && index <= tabViews.length) {
            if (tabViews[index] == v) {
                switchTo(index);
            }
        }
    }
}
