/*
 * Handles a tap on a message sender's avatar in the timeline list. It asks
 * ContactUtil.sendMessageById about the sender, then opens a screen from the callback. It reaches
 * the host activity through UserTimelineAdapter's package-visible activity field, so it has to
 * stay in the same package. The screen it opens depends on the returned contact state, and a null
 * result shows a retry toast instead.
 */
package cn.evvinix.run.app.discover.adapter;

import android.content.Intent;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.common.listener.ContactListListener;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.app.discover.ui.UserTimelineActivity;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.utils.ContactUtil;

class AvatarClickListener implements View.OnClickListener {
        LiveMessageBean message;
        UserTimelineAdapter adapter;
        
        AvatarClickListener(UserTimelineAdapter adapter, LiveMessageBean message) {
            this.adapter = adapter;
            this.message = message;
        }
        
        
        @Override
        public void onClick(View v) {
            // Nothing opens until the callback runs; the sender id comes from the message captured
            // when the listener was built.
            ContactUtil.sendMessageById(adapter.activity, message.senderUserid, new ContactListListener.Callback2() {
                @Override
                public void onResult(SimpleUserInfoBean user) {
                    if (user != null) {
                        // contactState 1 (friend) opens the user's timeline, otherwise the profile page
                        if (user.contactState == 1) {
                            Intent intent = new Intent(adapter.activity, UserTimelineActivity.class);
                            // The two target screens read the sender id under different extra
                            // keys, "uid" and "intent_uid"; keep each key paired with the activity
                            // it starts.
                            intent.putExtra("uid", message.senderUserid);
                            adapter.activity.startActivity(intent);
                        } else {
                            Intent intent = new Intent(adapter.activity, ProfileActivity.class);
                            intent.putExtra("intent_uid", message.senderUserid);
                            adapter.activity.startActivity(intent);
                        }
                    } else {
                        adapter.activity.showToast(R.string.toast_operation_fail_try_again);
                    }
                }
            });
        }
    }
