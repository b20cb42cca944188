/*
 * Logs each user notify message as JSON with this listener's hash code, then reposts it unchanged
 * on the default EventBus; timeouts are ignored.
 */
package cn.evvinix.run.app.common.listener;

import de.greenrobot.event.EventBus;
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
    public void onResponse(UserNotifyMsgMessage msg) {
        LogUtil2.debug("UserInfoNotifyMsgListener", hashCode() + " handleMessage() called with: msg = [" + msg.toJson() + "]");
        // Non-sticky, so only subscribers registered at this moment get it.
        EventBus.getDefault().post(msg);
    }
}
