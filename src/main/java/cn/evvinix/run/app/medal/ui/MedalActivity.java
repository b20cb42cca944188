/*
 * Hosts the medal home screen for one user. Callers launch it through one of two static starters,
 * which put the user id, and optionally a medal list, into the intent. initViews reads both back
 * and adds a MedalHomeFragment built from them to the container layout.
 */
package cn.evvinix.run.app.medal.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.message.MedalInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MedalActivity extends BaseActivity {
    public static void start(Context context, long receiverUid) {
        Intent intent = new Intent(context, MedalActivity.class);
        intent.putExtra("uid", receiverUid);
        context.startActivity(intent);
    }

    public static void startWithMedals(Context context, long receiverUid, List<MedalInfo> medalList) {
        Intent intent = new Intent(context, MedalActivity.class);
        intent.putExtra("uid", receiverUid);
        // initViews casts this extra back to ArrayList, so the list passed here must be an
        // ArrayList or that cast throws; the Serializable cast here also throws for any list type
        // that is not Serializable.
        intent.putExtra("medals", (Serializable) medalList);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fragment_container;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // When the activity is started through start(), no medals extra is set, so medals is null
        // and the home fragment receives null; a missing uid reads as 0.
        long uid = getIntent().getLongExtra("uid", 0);
        ArrayList<MedalInfo> medals = (ArrayList<MedalInfo>) getIntent().getSerializableExtra("medals");

        BaseFragment homeFragment = MedalHomeFragment.newInstanceWithMedals(uid, medals);
        getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.fragment_containter, homeFragment)
            .commit();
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
