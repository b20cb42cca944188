package cn.evvinix.run.run;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;

/** Test host: an empty app screen showing one fragment, as the main screen hosts its sections. */
public class RunHost extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fragment_container;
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

    void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_containter, fragment).commitNow();
    }
}
