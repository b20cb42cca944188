/*
 * Records the medal timestamp from each medal notification as server time and signals new medals
 * through EventBus when the local timestamp lags behind it.
 */
package cn.evvinix.run.app.common.listener;

import de.greenrobot.event.EventBus;
import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.medal.event.MedalPlaceholder;
import cn.evvinix.run.message.MedalNotifyMessage;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

public class MedalNotifyListener extends TimeoutListener<MedalNotifyMessage> {

    public MedalNotifyListener(Object owner) {
        super(owner);
    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onResponse(MedalNotifyMessage msg) {
        LogUtil2.debug("MedalNotifyMsgListener", hashCode() + " handleMessage() called with: msg = [" + msg.toJson()
                + "] local timestamp = " + MyApplication.getLocalTimestamp());
        MyApplication.setServerTime(msg.getMedalTs());
        // Posts only when the local timestamp is strictly older. Local 100 with medal 150 posts a
        // MedalPlaceholder, while 150 with 150 does not.
        if (MyApplication.getLocalTimestamp() < msg.getMedalTs())
            EventBus.getDefault().post(new MedalPlaceholder());
    }
}
