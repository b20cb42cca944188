/*
 * Opens the detail screen for one moment, given either a full serialized TimelineItem or just its
 * id. Whichever was supplied is copied under the same key into the arguments of a
 * MomentDetailFragment placed in the container. When both extras are present, the full moment
 * wins. An id of -1, or neither extra, throws IllegalArgumentException. Back presses are ignored
 * while hasBlockingFragment reports true.
 */
package cn.evvinix.run.app.moments.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.message.TimelineItem;

public class MomentDetailActivity extends BaseActivity {


    public static void startById(Context cxt, long momentId) {
        Intent intent = new Intent(cxt, MomentDetailActivity.class);
        intent.putExtra("intent_moment_id", momentId);
        cxt.startActivity(intent);
    }

    public static void startWithMoment(Context cxt, TimelineItem moment) {
        Intent intent = new Intent(cxt, MomentDetailActivity.class);
        intent.putExtra("intent_moment", moment);
        cxt.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_moment_detail;
    }

    @Override
    protected void initViews(Bundle savedState) {
        Bundle args = new Bundle();
        Intent intent = getIntent();
        if (intent.hasExtra("intent_moment")) {
            TimelineItem moment = (TimelineItem) intent.getSerializableExtra("intent_moment");
            args.putSerializable("intent_moment", moment);
        } else if (intent.hasExtra("intent_moment_id")) {
            // -1 is both the default for a missing value and the rejected value, so an explicit -1
            // fails the same way.
            long momentId = intent.getLongExtra("intent_moment_id", -1L);
            if (momentId != -1)
                args.putLong("intent_moment_id", momentId);
            else
                throw new IllegalArgumentException("moment id -1");
        } else {
            throw new IllegalArgumentException("moment bean or id unspecified");
        }

        MomentDetailFragment fragment = new MomentDetailFragment();
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace swaps out any fragment already in the container instead of stacking another on
        // top.
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    public void onBackPressed() {
        if (!hasBlockingFragment())
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

    }
}
