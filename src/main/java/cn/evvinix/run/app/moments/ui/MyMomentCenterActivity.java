/*
 * Hosts the current user's moment center. start needs no extras. initViews adds a
 * MyMomentCenterFragment, built from MyApplication.getSyncedAtUnused(), into the shared
 * fragment-container layout; the other BaseActivity hooks are empty.
 */
package cn.evvinix.run.app.moments.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;

public class MyMomentCenterActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, MyMomentCenterActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fragment_container;
    }

    @Override
    protected void initViews(Bundle savedState) {
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_containter, MyMomentCenterFragment.newInstance(MyApplication.getSyncedAtUnused())).commit();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    public void onClick(View v) {

    }
}
