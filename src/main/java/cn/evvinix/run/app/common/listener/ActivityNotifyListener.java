package cn.evvinix.run.app.common.listener;

import b.a.a.c_2;
import cn.evvinix.run.message.ActivityNotifyMessage;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

public class ActivityNotifyListener extends TimeoutListener<ActivityNotifyMessage> {

    public ActivityNotifyListener(Object owner) {
        super(owner);
    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void handle(ActivityNotifyMessage msg) {
        LogUtil2.debug("ActivityNotifyMessageListener", "ActivityNotifyMessage");
        c_2.a().f(msg);
    }
}
