package cn.evvinix.run.app.common.listener;

import b.a.a.c_2;
import cn.evvinix.run.message.UserNotifyMsgMessage;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

public class UserInfoUpdateListener extends TimeoutListener<UserNotifyMsgMessage> {

    public UserInfoUpdateListener(Object owner) {
        super(owner);
    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void handle(UserNotifyMsgMessage msg) {
        LogUtil2.debug("UserInfoNotifyMsgListener", hashCode() + " handleMessage() called with: msg = [" + msg.toJson() + "]");
        c_2.a().e(msg);
    }
}
