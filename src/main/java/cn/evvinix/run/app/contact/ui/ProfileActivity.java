/*
 * Opens a user's moment center. It chooses the own-user fragment or the other-user fragment from
 * either a numeric uid or an encrypted uid in the intent. With neither extra present, the activity
 * finishes at once.
 */
package cn.evvinix.run.app.contact.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.moments.ui.FriendMomentCenterFragment;
import cn.evvinix.run.app.moments.ui.MyMomentCenterFragment;

/**
 * 个人信息界面
 *  1、自己的uid：显示MyMomentCenterFragment
 *  2、其他用户的uid：显示FriendMomentCenterFragment
 *
 */
public class ProfileActivity extends BaseActivity {

    /**
     * Convenience launcher that stores the uid under intent_uid.
     */
    public static void start(Context context, long uid) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("intent_uid", uid);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_profile_info;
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
        BaseFragment fragment = null;
        // The numeric uid is checked before the encrypted one, so when both extras are present the
        // encrypted one is ignored.
        if (intent.hasExtra("intent_uid")) {
            long uid = intent.getLongExtra("intent_uid", 0);
            // A uid of 0 and the current user's own id both open the current user's own center.
            // For example, start(context, 0) shows MyMomentCenterFragment.
            if (uid == MyApplication.getSyncedAtUnused() || uid == 0) {
                fragment = MyMomentCenterFragment.newInstance(MyApplication.getSyncedAtUnused());
            } else {
                fragment = FriendMomentCenterFragment.newInstanceByUid(uid);
            }
        } else if (intent.hasExtra("intent_encrypted_uid")) {
            String encryptedUid = intent.getStringExtra("intent_encrypted_uid");
            // TextUtils.equals accepts null on either side. A match with the current user's
            // encrypted id opens the own center.
            if (TextUtils.equals(MyApplication.getEncryptedUserId2(), encryptedUid)) {
                fragment = MyMomentCenterFragment.newInstance(MyApplication.getSyncedAtUnused());
            } else {
                fragment = FriendMomentCenterFragment.newInstanceByEncryptedUid(encryptedUid);
            }
        }
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {

    }
}
