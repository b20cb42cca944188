/*
 * Shows suggested users page by page and relays accept actions between the pager adapter and a
 * screen it asks to open. initData either shows the in-memory list or starts a load, showing the
 * loading view meanwhile, the empty view on error, and finishing with RESULT_OK when the load
 * returns no users. onIntent opens the requested screen with request code 1, and a RESULT_OK for
 * that code is passed to the current adapter through onAcceptSuccess. The analytics scene is set
 * to 2 on each resume and reset when the activity is destroyed.
 */
package cn.evvinix.run.app.contact.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.contact.adapter.RecommendedUsersAdapter;
import cn.evvinix.run.app.contact.biz.ContactBiz;
import cn.evvinix.run.app.contact.biz.IntentCallback;
import cn.evvinix.run.app.contact.biz.ListCallback;
import cn.evvinix.run.message.RecommendFriendInfo;
import cn.evvinix.run.platform.AnalyticsReporter;

import java.util.List;

/**
 * Shows recommended users in a ViewPager. It uses the cached list from ContactBiz, or requests
 * one if none is cached.
 */
public class RecommendedUsersActivity extends BaseActivity implements IntentCallback {

    private ViewPager viewPager;

    View emptyView;

    View loadingView;

    private RecommendedUsersAdapter adapter;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        viewPager = (ViewPager) findViewById(R.id.vp_recommended_users);
        emptyView = findViewById(R.id.empty_recommended_users);
        loadingView = findViewById(R.id.loading);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recommended_users;
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle(R.string.recommend_title);
        // Finishing here sets no result itself.
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void initData() {
        List<RecommendFriendInfo> users = ContactBiz.getInstance().getRecommendUsersFromMemory();
        // A null list and an empty list both lead to a load.
        if (users == null || users.size() <= 0) {
            loadingView.setVisibility(View.VISIBLE);
            ContactBiz.getInstance().loadRecommendUsers("RecommendedUsersActivity", new ListCallback<RecommendFriendInfo>() {
                @Override
                public void onResult(List<RecommendFriendInfo> users, Exception error) {
                    // Hidden before any branch so the indicator clears on success, empty result
                    // and error alike.
                    loadingView.setVisibility(View.GONE);
                    if (error == null) {
                        if (users != null && users.size() > 0) {
                            showUsers(users);
                        } else {
                            // A successful but empty or null result is still cached, then the
                            // screen closes with RESULT_OK so no empty pager is shown.
                            ContactBiz.getInstance().cacheRecommendUsers(users);
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else {
                        // On error only the empty view is shown; no retry happens here.
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            showUsers(users);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches onIntent. The adapter may still be null if no users were
        // shown.
        if (resultCode == RESULT_OK && requestCode == 1) {
            if (adapter != null) {
                adapter.onAcceptSuccess();
            }
        }
    }

    private void showUsers(List<RecommendFriendInfo> users) {
        // Each call builds a new adapter, so onActivityResult always notifies the one currently
        // shown.
        adapter = new RecommendedUsersAdapter(users, this, this);
        adapter.setListener(new RecommendedUsersAdapter.DataChangeListener() {
            @Override
            public void onDataChanged(RecommendedUsersAdapter changed) {

            }
        });
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnalyticsReporter.resetScene();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume so the scene is applied again whenever this screen returns to the
        // foreground, including after the screen opened by onIntent closes.
        AnalyticsReporter.setScene((short) 2);
    }

    @Override
    public void onIntent(Intent data) {
        // Request code 1 must stay equal to the one checked in onActivityResult, or accept results
        // are no longer forwarded.
        startActivityForResult(data, 1);
    }
}
