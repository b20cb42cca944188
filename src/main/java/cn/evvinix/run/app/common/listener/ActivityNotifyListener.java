/*
 * Relays each incoming activity notification onto the default EventBus as a sticky event; timeouts
 * are ignored.
 */
package cn.evvinix.run.app.common.listener;

import de.greenrobot.event.EventBus;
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
    public void onResponse(ActivityNotifyMessage msg) {
        LogUtil2.debug("ActivityNotifyMessageListener", "ActivityNotifyMessage");
        // Sticky posting keeps the last message in EventBus, so subscribers that register later
        // can still receive it.
        EventBus.getDefault().postSticky(msg);
    }
}
