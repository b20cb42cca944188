package cn.evvinix.run.app.common.listener;

import b.a.a.c_2;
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
    public void handle(TimeLineRelevantNotifyMessage msg) {
        LogUtil2.debug("TimeLineRelevantNotifyMessageListener", "[TimeLineRelevantNotifyMessage]");
        c_2.a().e(msg);
    }
}
