/*
 * Hosts a record detail screen: it reads the record, user id, activity id and a new-activity flag
 * from the Intent, and places a content fragment into the container. Clicks are handed to every
 * detail fragment that is set. When the flag is true, the first resume posts a RunStatusEvent with
 * false on the default EventBus. Back goes through navigateBack, which starts MainActivity first
 * when no instance is held.
 */
package cn.evvinix.run.app.record.ui;

import de.greenrobot.event.EventBus;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.run.event.RunStatusEvent;
import cn.evvinix.run.model.RecordData;

public class RecordDetailActivity extends BaseActivity {

    /**
     * 是否已发送运行状态事件
     */
    private boolean eventSent;

    private RecordData record;

    private long userId;

    private long activityId;

    private boolean isNewActivity;

    RecordDetailContentFragment contentFragment;

    RecordDetailStepFragment stepFragment;

    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_record_detail;
    }

    @Override
    protected void initToolbar() {

    }

    @Override
    public void onClick(View v) {
        // Both fragments get the same clicked view; each is checked for null because either may be
        // unset.
        if (contentFragment != null) {
            contentFragment.onClick(v);
        }
        if (stepFragment != null) {
            stepFragment.onClick(v);
        }
    }

    @Override
    protected void initData() {
        // Missing extras give a null record, zero ids and a false flag.
        record = (RecordData) getIntent().getSerializableExtra("record");
        userId = getIntent().getLongExtra("uid", 0);
        activityId = getIntent().getLongExtra("activity_id", 0L);
        isNewActivity = getIntent().getBooleanExtra("is_new_activity", false);
        android.support.v4.b.aq fragmentManager = f();
        contentFragment = (RecordDetailContentFragment) RecordDetailContentFragment.newInstance();
        fragmentManager.a().b(R.id.fragment_container, contentFragment).a();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isNewActivity && !eventSent) {
            EventBus.getDefault().post(new RunStatusEvent(false));
            // Set after posting so later resumes of the same instance do not post again.
            eventSent = true;
        }
    }

    public void navigateBack()
    {
        // With no MainActivity instance held, one is started before finishing so back lands on it;
        // otherwise this screen only finishes.
        if (MainActivity.instance == null) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is routed through navigateBack instead of the default handling.
        navigateBack();
    }
}
