/*
 * Logs each system preference message as JSON and stores the whole message object through
 * MyApplication.setSettings; timeouts do nothing.
 */
package cn.evvinix.run.app.common.listener;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.SystemPreferenceMessage;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

public class SystemPreferenceListener extends TimeoutListener<SystemPreferenceMessage> {

    public SystemPreferenceListener(Object owner) {
        super(owner);
    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onResponse(SystemPreferenceMessage msg) {
        // toJson runs even when debug output is off, because the string is built before the call.
        LogUtil2.debug("SystemPreferenceMsgListener", "[SystemPreferenceMessage] = " + msg.toJson());
        MyApplication.setSettings(msg);
    }
}
