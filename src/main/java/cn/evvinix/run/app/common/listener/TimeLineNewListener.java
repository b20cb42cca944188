package cn.evvinix.run.app.common.listener;

import b.a.a.c_2;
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
    public void handle(TimeLineNewAbstractMessage msg) {
        LogUtil2.debug("TimeLineNewAbstractMessageListener", "[TimeLineNewAbstractMessageListener]");

        if (msg.getSenderUserid() != MyApplication.getSyncedAtUnused()) {
            c_2.a().e(msg);
        }
    }
}
