package cn.evvinix.run.app.common.listener;

import b.a.a.c_2;
import cn.evvinix.run.message.KickedOutNotifyMessage;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

public class KickedOutListener extends TimeoutListener<KickedOutNotifyMessage> {

    public KickedOutListener(Object owner) {
        super(owner);
    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void handle(KickedOutNotifyMessage msg) {
        LogUtil2.debug("KickedOutNotifyMessageListener", "KickedOutNotifyMessage");
        c_2.a().e(msg);
    }
}
