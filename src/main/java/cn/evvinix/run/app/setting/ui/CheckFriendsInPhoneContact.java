package cn.evvinix.run.app.setting.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.contact.cache.SyncContactCache;
import cn.evvinix.run.app.contact.d.SyncContactResListener;
import cn.evvinix.run.app.contact.ui.BindIdentityPhoneNumActivity;
import cn.evvinix.run.app.contact.ui.FriendInPhoneContactActivity;
import cn.evvinix.run.message.ContactInfoBean;
import cn.evvinix.run.message.SyncContactRequest;
import cn.evvinix.run.message.SyncContactResponse;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point for finding friends among phone contacts. With no bound number it routes to phone
 * binding. Otherwise it uploads new contacts and then opens the friend list.
 */
public class CheckFriendsInPhoneContact extends BaseActivity{

    private TextView boundNumberView;
    private Button checkWhoIsUsingButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_check_friend_in_phone_contact;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        boundNumberView = (TextView) findViewById(R.id.tv_binded_number);
        checkWhoIsUsingButton = (Button) findViewById(R.id.btn_check_who_is_using);
        // With no bound number the row is hidden and gets no listener, so clicks on
        // tv_binded_number only arrive when a number is bound.
        if (TextUtils.isEmpty(MyApplication.getLoginInfo().getMobileBinded())){
            boundNumberView.setVisibility(View.GONE);
        }else{
            // The "+86" prefix is fixed. The stored number is shown after it as-is.
            boundNumberView.setText(String.format("已关联的手机:+86 %s", MyApplication.getLoginInfo().getMobileBinded()));
            boundNumberView.setOnClickListener(this);
        }
        checkWhoIsUsingButton.setOnClickListener(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitle("帐号与通讯录");
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_binded_number:
                openBindIdentity();
                break;
            case R.id.btn_check_who_is_using:
                if (TextUtils.isEmpty(MyApplication.getLoginInfo().getMobileBinded())){
                    openBindIdentity();
                }else{
                    startContactCheck();
                }
                // Logged on every tap, whether it leads to binding or to the contact check.
                AnalyticsReporter.logEventId(this, "contactMobile");
                break;
        }
    }

    /**
     * Finishes this screen, so Back from the binding screen does not return here.
     */
    private void openBindIdentity() {
        startActivity(new Intent(this, BindIdentityPhoneNumActivity.class));
        finish();
    }

    private void startContactCheck() {
        syncPhoneContacts();
    }

    private void syncPhoneContacts() {
        try {
            // The anonymous AsyncTask refers to this activity until onPostExecute runs. The try
            // covers only creating and starting the task, not doInBackground.
            new AsyncTask<Void, Void, List<ContactInfoBean>>(){

                @Override
                protected List<ContactInfoBean> doInBackground(Void... params) {
                    List<ContactInfoBean> toSyncList = new ArrayList<>();
                    List<ContactInfoBean> cache = ContactUtil.readPhoneContacts(CheckFriendsInPhoneContact.this);
                    List<ContactInfoBean> contactInfoBeen = SyncContactCache.loadCache();
                    // The same diff as BindPhoneNumberActivity.syncContacts; keep the two in step.
                    // An empty cache means the first run, and all contacts are cached and
                    // uploaded. Otherwise only contactIDs not yet cached are uploaded and
                    // appended.
                    if (contactInfoBeen.size() == 0) {//第一次
                        SyncContactCache.saveCache(cache);
                    } else {
                        // Only contacts missing from the cache are uploaded
                        for (ContactInfoBean bean : cache) {
                            boolean equal = false;
                            for (ContactInfoBean val : contactInfoBeen) {
                                if (bean.contactID.equals(val.contactID)) {
                                    equal = true;
                                    break;
                                }
                            }
                            if (!equal) {
                                toSyncList.add(bean);
                                if (LogUtil2.isDebugEnabled()) {
                                    LogUtil2.debug("CheckFriendsInPhoneContact", "[to sync contact num] " + bean.contactID + "[name] = " + bean.contactName);
                                }
                            }
                        }
                        LogUtil2.debug("CheckFriendsInPhoneContact", "[sync contact size] = " + toSyncList.size());
                        contactInfoBeen.addAll(toSyncList);
                        // The cache is saved before the upload, so contacts from a failed upload
                        // are not retried by the next check.
                        SyncContactCache.saveCache(contactInfoBeen);
                        cache = toSyncList;
                    }

                    return cache;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    DialogUtil.showProgress(CheckFriendsInPhoneContact.this);
                }

                @Override
                protected void onPostExecute(List<ContactInfoBean> cache) {
                    LogUtil2.debug("CheckFriendsInPhoneContact", "sync contact post execute");
                    DialogUtil.dismissProgress();
                    // Every path ends in openFriendsList, whether the upload succeeds, fails, or
                    // there is nothing new, so the list opens even after a failed upload.
                    if(cache.size() > 0){
                        DialogUtil.showProgress(CheckFriendsInPhoneContact.this);
                    SyncContactRequest syncContactRequest = new SyncContactRequest(cache);
                    syncContactRequest.setListener(new SyncContactResListener("CheckFriendsInPhoneContact", new SyncContactResListener.SyncContactCallback() {
                        @Override
                        public void onFailure(int error, String msg) {
                            DialogUtil.dismissProgress();
                            openFriendsList();
                        }

                        @Override
                        public void onSuccess(SyncContactResponse msg) {
                            DialogUtil.dismissProgress();
                            LogUtil2.debug("CheckFriendsInPhoneContact", "sync contact success");
                            openFriendsList();
                        }
                    }));
                    unregisterEvent(syncContactRequest);
                    }else{
                        openFriendsList();
                    }
                }
            }.execute();
        }catch (Exception e){}
    }

    private void openFriendsList() {
        Intent intent = new Intent(this, FriendInPhoneContactActivity.class);
        // This screen always passes true.
        intent.putExtra("is_first_bind", true);
        startActivity(intent);
        finish();
    }
}
