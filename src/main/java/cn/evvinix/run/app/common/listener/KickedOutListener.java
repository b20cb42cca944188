/*
 * Forwards each kicked-out notification to the default EventBus; timeouts are ignored.
 */
package cn.evvinix.run.app.common.listener;

import de.greenrobot.event.EventBus;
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
    public void onResponse(KickedOutNotifyMessage msg) {
        LogUtil2.debug("KickedOutNotifyMessageListener", "KickedOutNotifyMessage");
        // A plain post rather than a sticky one, so only subscribers registered at this moment
        // receive it.
        EventBus.getDefault().post(msg);
    }
}
