/*
 * Thin host for another user's friends-list fragment. initData takes the Bundle stored under the
 * "bundle" extra, hands it to FriendsOfOtherFragment.newInstance and places the fragment in
 * fl_container; without an intent nothing is shown.
 */
package cn.evvinix.run.app.contact.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;

/**
 * 特定用户的跑友列表
 */
public class FriendsOfOtherActivity extends BaseActivity {

    public FriendsOfOtherActivity() {
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_friends_of_other;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra yields null here, and that null is passed on to the fragment as is.
            Bundle bundle = intent.getBundleExtra("bundle");
            FriendsOfOtherFragment fragment = FriendsOfOtherFragment.newInstance(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_container, fragment).commit();
        }
    }
}
