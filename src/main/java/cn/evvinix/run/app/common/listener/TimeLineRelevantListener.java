/*
 * Passes each relevant-timeline notification straight to the default EventBus as a non-sticky
 * event, after a debug log line; timeouts are ignored.
 */
package cn.evvinix.run.app.common.listener;

import de.greenrobot.event.EventBus;
import cn.evvinix.run.message.TimeLineRelevantNotifyMessage;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

public class TimeLineRelevantListener extends TimeoutListener<TimeLineRelevantNotifyMessage> {

    public TimeLineRelevantListener(Object owner) {
        super(owner);
    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onResponse(TimeLineRelevantNotifyMessage msg) {
        LogUtil2.debug("TimeLineRelevantNotifyMessageListener", "[TimeLineRelevantNotifyMessage]");
        // Subscribers receive the original message object unchanged.
        EventBus.getDefault().post(msg);
    }
}
