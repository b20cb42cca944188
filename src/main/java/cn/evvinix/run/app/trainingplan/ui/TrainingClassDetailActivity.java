/*
 * Closes itself when a RecordEvent arrives on the default EventBus. It registers in initData and
 * unregisters in onDestroy, so it only receives events between those two calls.
 */
package cn.evvinix.run.app.trainingplan.ui;

import de.greenrobot.event.EventBus;

import android.os.Bundle;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.trainingplan.event.RecordEvent;

public class TrainingClassDetailActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_training_class_detail;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    protected void initData() {
        EventBus.getDefault().register(this);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this by its onEvent name for each RecordEvent posted while registered; the
     * event's content is not read.
     */
    public void onEvent(RecordEvent event) {
        finish();
    }
}
