package cn.evvinix.run.app.common.listener;

import b.a.a.c_2;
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
    public void handle(ContactsUpdatedMessage msg) {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("ContactsUpdatedMessageListener", "ContactsUpdatedMessage");
            LogUtil2.debug("ContactsUpdatedMessageListener", "[getFriendListVersion] = " + msg.getFriendListVersion());
            LogUtil2.debug("ContactsUpdatedMessageListener", "[getContactListVersion] = " + msg.getContactListVersion());
        }

        MyApplication.setUserId(msg.getFriendListVersion());
        MyApplication.setLocalTimestamp(msg.getContactListVersion());

        c_2.a().e(new FriendInfoUpdatedEvent(msg.getFriendListVersion(), msg.getContactListVersion()));
    }
}
