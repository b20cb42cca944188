/*
 * Hosts a RecordListFragment for the user id taken from the intent's "uid" extra, which defaults
 * to 0 when absent. The title bar, data loading and click handling are left empty.
 */
package cn.evvinix.run.app.record.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;

public class RunHistoryActivity extends BaseActivity {

    private long userId;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_run_history;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            userId = intent.getLongExtra("uid", 0);
        }
        // Runs even when the intent is null, so the fragment is still created with user id 0.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, RecordListFragment.newInstance(userId)).commit();
    }

    @Override
    protected void initTitleBar() {
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {

    }
}
