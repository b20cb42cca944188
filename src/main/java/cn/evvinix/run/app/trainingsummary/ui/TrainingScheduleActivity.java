/*
 * Hosts the training schedule layout and closes itself when a RunStopEvent or a WeekSummaryMarker
 * event arrives. start puts the current training program id from preferences into the intent extra
 * that TrainingScheduleFragment reads on resume. The activity stays registered with the default
 * EventBus from initData until onDestroy.
 */
package cn.evvinix.run.app.trainingsummary.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.greenrobot.event.EventBus;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.run.event.RunStopEvent;
import cn.evvinix.run.app.trainingsummary.model.WeekSummaryMarker;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;

public class TrainingScheduleActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, TrainingScheduleActivity.class);
        final String currTrainingProgramId = PreferenceUtil
                .getString(PreferenceUtil.currentTrainingProgramIdKey);
        intent.putExtra("intent_training_program_id", currTrainingProgramId);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_training_schedule;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void initData() {
        // greenrobot EventBus delivers posted events to the public onEvent methods according to
        // their parameter type; onDestroy unregisters this activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onBackPressed() {
        // When MainActivity.instance is null, MainActivity is started before this activity
        // finishes, so leaving this screen opens it.
        if (MainActivity.instance == null) {
            Intent backIntent = new Intent(this, MainActivity.class);
            startActivity(backIntent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Either event finishes the activity; the event's contents are only logged.
     */
    public void onEvent(RunStopEvent runEvent) {
        LogUtil2.debug("TrainingScheduleActivity", "onEvent() called with: " + "runEvent = ["
                + runEvent + "]");
        finish();
    }

    public void onEvent(WeekSummaryMarker giveUpTrainingProgramEvent) {
        LogUtil2.debug("TrainingScheduleActivity",
                "onEvent() called with: " + "giveUpTrainingProgramEvent = ["
                        + giveUpTrainingProgramEvent + "]");
        finish();
    }
}
