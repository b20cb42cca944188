/*
 * Hosts the recommended-users screen from its layout alone. Its code only wires the back button
 * and keeps the analytics scene set while the screen is in use.
 */
package cn.evvinix.run.app.contact.ui;

import android.os.Bundle;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.platform.AnalyticsReporter;

/**
 * 跑友推荐管理类
 */
public class RecommendedActivity extends BaseActivity {


    @Override
    protected int getLayoutId() {
        return R.layout.activity_recommended_users;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle(R.string.recommend_user);
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnalyticsReporter.resetScene();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so the scene is restored after returning from another screen;
        // onDestroy clears it again with resetScene.
        AnalyticsReporter.setScene((short) 2);
    }
}
