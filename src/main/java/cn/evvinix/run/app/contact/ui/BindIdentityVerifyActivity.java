/*
 * Verification step of phone binding. submitCode sends the bound number and the typed code in a
 * BindIdentityRequest. On success the number is stored in the login info and a background task
 * diffs the phone's contacts against SyncContactCache. Any new contacts are uploaded with a
 * SyncContactRequest. Whether the upload succeeds, fails or is skipped because nothing is new, the
 * flow ends in sendCodeRequest, which opens FriendInPhoneContactActivity in first-bind mode.
 */
package cn.evvinix.run.app.contact.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.ValidateCodeActivity;
import cn.evvinix.run.app.contact.cache.SyncContactCache;
import cn.evvinix.run.app.contact.d.SyncContactResListener;
import cn.evvinix.run.message.BindIdentityRequest;
import cn.evvinix.run.message.BindIdentityResponse;
import cn.evvinix.run.message.ContactInfoBean;
import cn.evvinix.run.message.SyncContactRequest;
import cn.evvinix.run.message.SyncContactResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;

import java.util.ArrayList;
import java.util.List;

public class BindIdentityVerifyActivity extends ValidateCodeActivity {

    private class BindIdentityCallback extends
            TimeoutListener<BindIdentityResponse> {
        public BindIdentityCallback(Object tag) {
            super(tag);
        }

        @Override
        public void onTimeout() {
            // The progress dialog from requestBindIdentity is dismissed in every outcome,
            // including a timeout.
            DialogUtil.dismissProgress();
            showToast(R.string.toast_operation_fail_try_again);
        }

        @Override
        public void onResponse(BindIdentityResponse response) {
            DialogUtil.dismissProgress();
            if (response == null) {
                showToast(R.string.toast_operation_fail_try_again);
            } else {
                // Codes 0 to 4 are handled; any other code gives no feedback and only closes the
                // dialog.
                short errCode = response.getErrCode();
                if (errCode == 0) {
                    // Saves the bound number on the login info and writes it back through
                    // setLoginInfo, so AddFriendActivity later sees a bound number and skips this
                    // flow.
                    MyApplication.getLoginInfo()
                            .setMobileBinded(phoneNumber);
                    MyApplication.setLoginInfo(MyApplication.getLoginInfo());
                    // Despite its name this starts the contact sync task, which leads on to the
                    // contact screen.
                    resendCode();
                } else if (errCode == 1) {
                    showToastMessage("登录状态无效");
                } else if (errCode == 2) {
                    showToastMessage("验证码失效");
                } else if (errCode == 3) {
                    showToastMessage("身份ID不合法");
                } else if (errCode == 4) {
                    showToastMessage("身份ID已被占用");
                }
            }
        }
    }

    /**
     * The phone number and code are passed as the request's first two arguments, and the callback
     * is attached before the request is handed to unregisterEvent.
     */
    private void requestBindIdentity(String username, String password) {
        DialogUtil.showProgress(this);
        BindIdentityRequest request = new BindIdentityRequest(
                username, password, null);
        request.setListener4(new BindIdentityCallback(
                "BindIdentityVerifyActivity"));
        unregisterEvent(request);
    }

    /**
     * Runs a contact diff in an AsyncTask, then uploads new contacts and moves on to the contact
     * screen.
     */
    private void resendCode() {
        try {
            new AsyncTask<Void, Void, List<ContactInfoBean>>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // A fresh progress dialog covers the contact read, since the bind dialog was
                    // already dismissed in the callback.
                    DialogUtil.showProgress(BindIdentityVerifyActivity.this);
                }

                @Override
                protected List<ContactInfoBean> doInBackground(
                        Void... params) {
                    List<ContactInfoBean> contactsNeedSyn = new ArrayList<ContactInfoBean>();
                    List<ContactInfoBean> phoneContactList = ContactUtil
                            .readPhoneContacts(BindIdentityVerifyActivity.this);

                    // get cache contacts
                    List<ContactInfoBean> cacheContactList = SyncContactCache
                            .loadCache();
                    // first sync
                    if (cacheContactList.size() == 0) {
                        // With an empty cache, every phone contact is saved and all of them are
                        // uploaded.
                        SyncContactCache.saveCache(phoneContactList);
                        contactsNeedSyn = phoneContactList;
                    } else {
                        boolean isExist = false;
                        // check whether the phone contacts in the cache
                        // contacts
                        for (ContactInfoBean phoneContact : phoneContactList) {
                            isExist = false;
                            for (ContactInfoBean cacheContact : cacheContactList) {
                                if (phoneContact.contactID
                                        .equals(cacheContact.contactID)) {
                                    isExist = true;
                                    break;
                                }
                            }
                            if (!isExist) {
                                contactsNeedSyn.add(phoneContact);
                                if (LogUtil2.isDebugEnabled()) {
                                    LogUtil2.debug(
                                            "BindIdentityVerifyActivity",
                                            "[to sync contact num] "
                                                    + phoneContact.contactID
                                                    + "[name] = "
                                                    + phoneContact.contactName);
                                }
                            }
                        }
                        LogUtil2.debug("BindIdentityVerifyActivity",
                                "[sync contact size] = "
                                        + contactsNeedSyn.size());

                        // update the contact cache
                        cacheContactList.addAll(contactsNeedSyn);
                        SyncContactCache.saveCache(cacheContactList);
                    }

                    return contactsNeedSyn;
                }

                @Override
                protected void onPostExecute(List<ContactInfoBean> contacts) {
                    LogUtil2.debug("BindIdentityVerifyActivity",
                            "sync contact post execute");
                    DialogUtil.dismissProgress();
                    SyncContactRequest syncContactRequest;
                    // An empty diff skips the upload and goes straight to the next screen.
                    if (contacts.size() > 0) {
                        DialogUtil.showProgress(BindIdentityVerifyActivity.this);
                        syncContactRequest = new SyncContactRequest(contacts);
                        syncContactRequest
                                .setListener(new SyncContactResListener(
                                        BindIdentityVerifyActivity.this,
                                        new SyncContactResListener.SyncContactCallback() {
                                            @Override
                                            public void onSuccess(SyncContactResponse response) {
                                                LogUtil2.debug("BindIdentityVerifyActivity",
                                                        "sync contact success");
                                                DialogUtil.dismissProgress();
                                                // Success and failure both continue to the contact
                                                // screen, so a failed upload does not block binding.
                                                sendCodeRequest();
                                            }

                                            @Override
                                            public void onFailure(int errCode,
                                                                  String errMsg) {
                                                DialogUtil.dismissProgress();
                                                sendCodeRequest();
                                            }
                                        }));
                        unregisterEvent(syncContactRequest);
                    } else {
                        sendCodeRequest();
                    }

                }

            }.execute();
        } catch (Exception e) {

        }
    }

    /**
     * Despite its name this opens FriendInPhoneContactActivity with is_first_bind set, which makes
     * that screen query the server, and finishes this one.
     */
    private void sendCodeRequest() {
        Intent intent = new Intent(BindIdentityVerifyActivity.this,
                FriendInPhoneContactActivity.class);
        intent.putExtra("is_first_bind", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitle("验证码");
    }

    /**
     * The phone number kept by ValidateCodeActivity is sent together with the code typed by the
     * user.
     */
    public void submitCode() {
        requestBindIdentity(phoneNumber, codeInput.getText().toString());
    }
}
