/*
 * Lists registered users found among the phone's contacts. When opened with is_first_bind false
 * and ContactFragment already holds a potential friend list, it shows the visible entries of that
 * list. Otherwise it loads the cached potential friends and asks the server for matches, using the
 * stored local version. The response is merged into the cache newest first and counted as new
 * potential friends. Row actions from the adapter start activities through onIntent with request
 * code 1, and their results go back to the adapter.
 */
package cn.evvinix.run.app.contact.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.PhoneInputActivity;
import cn.evvinix.run.app.contact.adapter.FriendListAdapter;
import cn.evvinix.run.app.contact.biz.IntentCallback;
import cn.evvinix.run.app.contact.cache.PotentialFriendListCache;
import cn.evvinix.run.message.ContactInfoBean;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.message.UserInMyContactListRequest;
import cn.evvinix.run.message.UserInMyContactListResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class FriendInPhoneContactActivity extends BaseActivity implements IntentCallback {
    private List<SimpleUserInfoBean> matchedContacts = new ArrayList<>();
    private FriendListAdapter contactAdapter;
    private List<SimpleUserInfoBean> potentialFriends = new ArrayList<>();
    private ListView contactListView;
    private View noContactView;

    private boolean isFirstBind;

    /**
     * Keeps only users whose contactType is 0, the value the response handler gives to entries
     * matched by a valid phone number. Returns a new list and leaves the input unchanged.
     */
    private List<SimpleUserInfoBean> filterVisible(List<SimpleUserInfoBean> users) {
        List<SimpleUserInfoBean> items = new ArrayList<>();
        for (SimpleUserInfoBean user : users) {
            if (user.contactType == 0) {
                items.add(user);
            }
        }
        return items;
    }

    /**
     * The count argument is the stored local version; the callback is attached before the request
     * is handed to unregisterEvent.
     */
    private void requestContacts(int pfrCount) {
        UserInMyContactListRequest request = new UserInMyContactListRequest(pfrCount);
        request.setListener(new ContactListCallback("FriendInPhoneContactActivity"));
        unregisterEvent(request);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_friend_in_phone_contact;
    }

    @Override
    public void onIntent(Intent intent) {
        // Request code 1 pairs with the check in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        Intent currentIntent = getIntent();
        if (currentIntent != null) {
            isFirstBind = currentIntent.getBooleanExtra("is_first_bind", false);
        }

        contactListView = (ListView) findViewById(R.id.list_friend_in_phone);
        // The adapter starts with no contacts and is filled in initData or by the response.
        contactAdapter = new FriendListAdapter(this, null);
        contactListView.setAdapter(contactAdapter);
        contactListView.setOnItemClickListener(contactAdapter);
        noContactView = findViewById(R.id.tv_no_phone_contact_users);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("通讯录好友");
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        // In first-bind mode the shared list from ContactFragment is ignored so newly synced
        // contacts are fetched from the server.
        if (!isFirstBind && ContactFragment.potentialFriends != null) {
            matchedContacts = filterVisible(ContactFragment.potentialFriends);
            contactAdapter.setContacts(matchedContacts);
            if (contactAdapter.getCount() <= 0) {
                // The no-contact view is only ever shown here and is never hidden again on this
                // screen.
                noContactView.setVisibility(View.VISIBLE);
            }
        } else {
            // The cache is loaded before the request goes out, so the response handler can merge
            // into it.
            potentialFriends = PotentialFriendListCache.readPotentialFriendCache();
            requestContacts(MyApplication.getPotentialFriendLocalVersion());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            contactAdapter.onFriendRequestResult(data);
        }
    }

    private class ContactListCallback extends
            TimeoutListener<UserInMyContactListResponse> {
        public ContactListCallback(Object tag) {
            super(tag);
        }

        @Override
        public void onTimeout() {

        }

        @Override
        public void onResponse(UserInMyContactListResponse response) {
            if (response == null || response.getErrCode() != 0) return;

            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug("FriendInPhoneContactActivity",
                        "[UserInMyContactListResponse] = " + response.toJson());
            }
            // Both stored versions are set to the response version, so the next request sends the
            // version just received.
            MyApplication.setPotentialFriendLocalVersion(response.getContactListVersion());
            MyApplication.setPotentialFriendServerVersion(response.getContactListVersion());

            List<SimpleUserInfoBean> matchedPhoneUsers = response.getUsers();
            List<ContactInfoBean> phoneContacts = response.getContacts();

            // When no users are returned the cache is not rewritten, and the list below is
            // refreshed from the cached entries alone.
            if (matchedPhoneUsers != null && matchedPhoneUsers.size() > 0) {
                List<SimpleUserInfoBean> repeatedContacts = new ArrayList<>();
                int count = 0;
                for (int i = 0; i < matchedPhoneUsers.size(); i++) {
                    SimpleUserInfoBean user = matchedPhoneUsers.get(i);
                    // Users and contacts are paired by index, so the contacts list must be at
                    // least as long as the users list.
                    String contactId = phoneContacts.get(i).contactID;
                    // Users matched through a valid phone number get contactType 0 and show in the
                    // list; others get contactState 1 and keep their contactType.
                    boolean isPhoneContact = PhoneInputActivity.isValidPhone(contactId);
                    if (isPhoneContact) { // phone contact
                        user.contactType = 0;
                    } else {
                        user.contactState = 1;
                    }

                    boolean isExistInCache = false;
                    // A user already cached keeps its old updateTime, and its cached entry is
                    // queued for removal so it is not listed twice.
                    for (int j = 0; j < potentialFriends.size(); j++) {
                        SimpleUserInfoBean cacheUser = potentialFriends.get(j);
                        if (user.userId == cacheUser.userId) {
                            isExistInCache = true;
                            user.updateTime = cacheUser.updateTime;
                            repeatedContacts.add(cacheUser);
                            break;
                        }
                    }

                    if (!isExistInCache) { // new user not in cache
                        user.updateTime = TimeHelper.currentMillis();

                        // Counts users not found in the cache; they are stamped with the current
                        // time.
                        count++;
                    }
                }

                // remove duplicate data in cache
                LogUtil2.debug("FriendInPhoneContactActivity", "[ delete old potential friend size ] = " + repeatedContacts.size());
                // Example: cache X, Y and response Y, Z give repeated Y, so the cache becomes X,
                // then Y, Z, X after the insert below, with a new count of 1.
                potentialFriends.removeAll(repeatedContacts);

                // store new potential friends
                potentialFriends.addAll(0, matchedPhoneUsers);
                MyApplication.setNewPotentialFriendCount(count);
                PotentialFriendListCache.savePotentialFriendCache(potentialFriends);
            }

            // refresh data
            contactAdapter.setContacts(filterVisible(potentialFriends));
            if (contactAdapter.getCount() <= 0) {
                noContactView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {

    }
}
