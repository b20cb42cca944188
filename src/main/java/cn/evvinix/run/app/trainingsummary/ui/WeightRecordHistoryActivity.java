/*
 * Supplies only the weight history layout to BaseActivity; its view, title bar and data hooks and
 * its click handler are all empty, so the screen's content comes from that layout.
 */
package cn.evvinix.run.app.trainingsummary.ui;

import android.os.Bundle;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;

public class WeightRecordHistoryActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_weight_record_history;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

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
