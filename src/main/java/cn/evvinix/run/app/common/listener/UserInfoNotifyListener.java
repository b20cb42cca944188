/*
 * Applies identity rank changes from user info notifications to the stored profile and broadcasts
 * the updated profile; timeouts are ignored.
 */
package cn.evvinix.run.app.common.listener;

import de.greenrobot.event.EventBus;
import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.message.UserInfoNotifyMessage;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

public class UserInfoNotifyListener extends TimeoutListener<UserInfoNotifyMessage> {

    public UserInfoNotifyListener(Object owner) {
        super(owner);
    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onResponse(UserInfoNotifyMessage msg) {
        int identityRank = msg.getIdentityRank();
        LogUtil2.debug("UserInfoNotifyMsgListener", hashCode() + " handleMessage() called with: msg = [" + msg.toJson()
                + "] identityRank = " + identityRank);
        // The stored profile is edited in place, saved, then posted. Stored rank 1 with incoming 2
        // saves and posts a profile with rank 2, while incoming 1 does nothing.
        UserBaseInfoBean userInfo = MyApplication.getUserProfile();
        // 如果用户身份未改变，则忽略
        if (userInfo.identityRank != identityRank) {
            userInfo.identityRank = identityRank;
            MyApplication.setUserProfile(userInfo);
            EventBus.getDefault().post(userInfo);
        }
    }
}
