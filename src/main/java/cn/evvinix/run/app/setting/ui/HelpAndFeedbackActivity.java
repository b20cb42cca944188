/*
 * Shows the help and feedback layout and adds no behaviour of its own: the view, title bar, data
 * and click hooks are all empty.
 */
package cn.evvinix.run.app.setting.ui;

import android.os.Bundle;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;

/**
 * 帮助与意见反馈
 */
public class HelpAndFeedbackActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_help_and_feedback;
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
