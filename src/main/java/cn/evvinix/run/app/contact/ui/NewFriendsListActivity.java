/*
 * Lists new and recent friend contacts, merged from ContactFragment's two static lists, with
 * repeated userIds dropped and the newest updateTime first. The activity registers on EventBus in
 * initViews and unregisters in onDestroy. Each ContactDataWrapper event moves that user to the
 * top, or inserts them there, stamped with the current time. The adapter starts friend-request
 * screens through onIntent with request code 1, and a RESULT_OK reply is handed back to the
 * adapter.
 */
package cn.evvinix.run.app.contact.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.contact.adapter.FriendListAdapter;
import cn.evvinix.run.app.contact.biz.IntentCallback;
import cn.evvinix.run.app.contact.e.ContactDataWrapper;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 新的跑友列表
 */
public class NewFriendsListActivity extends BaseActivity implements IntentCallback {

    private ListView listView;
    /**
     * refreshList replaces this with a freshly built list, which is then given to the adapter.
     * After that, onEvent edits the list in place and relies on notifyDataSetChanged.
     */
    private List<SimpleUserInfoBean> friends = new ArrayList<>();  //好友列表数据
    //适配器
    private FriendListAdapter adapter;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_new_friends;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        listView = (ListView) findViewById(R.id.list_new_friend);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle(R.string.friends_request);
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        adapter = new FriendListAdapter(this, friends);
        listView.setAdapter(adapter);
        // The adapter also acts as the item click listener.
        listView.setOnItemClickListener(adapter);
        refreshList();
    }

    private void refreshList() {
        friends = loadFriends();
        adapter.setContacts(friends);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onEvent(ContactDataWrapper stateEvent) {
        LogUtil2.debug("NewFriendsListActivity", "onEvent  ContactStateChangeEvent");

        // Null events, or events without data, are ignored.
        if (!(stateEvent != null && stateEvent.getData() != null)) {
            return;
        }
        SimpleUserInfoBean friend = stateEvent.getData();
        // Removes at most one existing entry with the same userId, then re-adds the event's bean
        // at index 0 stamped with the current time, so the latest change shows on top.
        for (int i = 0; i < friends.size(); i++) {
            if (friends.get(i).userId == friend.userId) {
                friends.remove(i);
                break;
            }
        }
        friend.updateTime = TimeHelper.currentMillis();
        friends.add(0, friend);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onIntent(Intent intent) {
        // Request code 1 is the only code onActivityResult acts on.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    List<SimpleUserInfoBean> loadFriends() {
        List<SimpleUserInfoBean> result = new ArrayList();
        // Potential friends are added before relation friends, which decides which copy counts as
        // earlier in the duplicate check below.
        result.addAll(ContactFragment.potentialFriends);
        result.addAll(ContactFragment.relationFriends);
        //去除重复的用户
        List<SimpleUserInfoBean> ll = new ArrayList<>();
        // For each entry, the first later entry with the same userId is marked. With three copies,
        // i=0 marks the second and i=1 marks the third, so every copy after the first gets marked.
        for (int i = 0; i< result.size(); i++) {
            for (int j = i + 1; j < result.size(); j++) {
                if (result.get(i).userId == result.get(j).userId) {
                    ll.add(result.get(j));
                    break;
                }
            }
        }
        // Drops every element that the bean's equals matches to a marked one.
        result.removeAll(ll);
        LogUtil2.debug("NewFriendsListActivity", "sort friend list");
        try {
            Collections.sort(result, new Comparator<SimpleUserInfoBean>() {
                @Override
                public int compare(SimpleUserInfoBean lhs, SimpleUserInfoBean rhs) {
                    int ret = 0;
                    if (lhs.updateTime != rhs.updateTime) {
                        if (lhs.updateTime > rhs.updateTime) {
                            ret = -1;
                        } else if (lhs.updateTime < rhs.updateTime) {
                            ret = 1;
                        }
                    }
                    return ret;
                }
            });

        } catch (Exception e) {
            // A failing sort is only logged; the list is still returned.
            LogUtil2.error("NewFriendsListActivity", "eror sort", e);
        }

        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("NewFriendsListActivity", "[friend list count] = " + result.size());
            for (SimpleUserInfoBean user : result) {
                LogUtil2.debug("NewFriendsListActivity", "[updatetime] = " + user.updateTime);
            }
        }
        for (SimpleUserInfoBean user : result) {
            LogUtil2.error("NewFriendsListActivity", "[update time] = " + user.updateTime + "[name] = " + user.nickname);
        }


        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only replies to requests started in onIntent that come back with RESULT_OK reach the
        // adapter.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            adapter.onFriendRequestResult(data);
        }
    }
}
