/*
 * Handles a contacts-updated message by recording the server's friend list and contact list
 * versions in MyApplication. It then announces both versions with a FriendInfoUpdatedEvent on the
 * default EventBus; timeouts are ignored.
 */
package cn.evvinix.run.app.common.listener;

import de.greenrobot.event.EventBus;
import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.contact.e.FriendInfoUpdatedEvent;
import cn.evvinix.run.message.ContactsUpdatedMessage;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

public class ContactsUpdatedListener extends TimeoutListener<ContactsUpdatedMessage> {

    public ContactsUpdatedListener(Object owner) {
        super(owner);
    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onResponse(ContactsUpdatedMessage msg) {
        // The guard skips building the log strings when debug logging is off.
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("ContactsUpdatedMessageListener", "ContactsUpdatedMessage");
            LogUtil2.debug("ContactsUpdatedMessageListener", "[getFriendListVersion] = " + msg.getFriendListVersion());
            LogUtil2.debug("ContactsUpdatedMessageListener", "[getContactListVersion] = " + msg.getContactListVersion());
        }

        // Versions are stored before posting, so any subscriber that reads MyApplication during
        // delivery sees the new values.
        MyApplication.setRelationFriendServerVersion(msg.getFriendListVersion());
        MyApplication.setPotentialFriendServerVersion(msg.getContactListVersion());

        EventBus.getDefault().post(new FriendInfoUpdatedEvent(msg.getFriendListVersion(), msg.getContactListVersion()));
    }
}
