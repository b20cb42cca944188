/*
 * Hosts one best-record screen. start puts a user id into the intent. initViews reads that id
 * back, with 0 when the extra is absent, and adds a BestRecordFragment for it into the shared
 * fragment-container layout.
 */
package cn.evvinix.run.app.moments.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;

public class BestRecordActivity  extends BaseActivity {

    public static void start(Context context,long uid) {
        Intent intent = new Intent(context,BestRecordActivity.class);
        intent.putExtra("uid",uid);
        context.startActivity(intent);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_fragment_container;
    }

    @Override
    protected void initViews(Bundle savedState) {
        // A missing extra becomes 0, and that 0 is passed on to the fragment unchanged.
        long uid = getIntent().getLongExtra("uid",0);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_containter,BestRecordFragment.newInstance(uid)
                )
                .commit();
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
