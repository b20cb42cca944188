/*
 * Forwards new timeline messages to the default EventBus unless the sender matches the value from
 * MyApplication.getSyncedAtUnused; timeouts are ignored.
 */
package cn.evvinix.run.app.common.listener;

import de.greenrobot.event.EventBus;
import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.TimeLineNewAbstractMessage;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

public class TimeLineNewListener extends TimeoutListener<TimeLineNewAbstractMessage> {

    public TimeLineNewListener(Object owner) {
        super(owner);
    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onResponse(TimeLineNewAbstractMessage msg) {
        LogUtil2.debug("TimeLineNewAbstractMessageListener", "[TimeLineNewAbstractMessageListener]");

        // A message whose sender equals that value is dropped after logging, so no subscriber sees
        // it.
        if (msg.getSenderUserid() != MyApplication.getSyncedAtUnused()) {
            EventBus.getDefault().post(msg);
        }
    }
}
