/*
 * Static helper that detaches a message handler from the application instance, as
 * BaseActivity.unregisterEvent does.
 */
package cn.evvinix.run.app.base;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.message.Message2;

public class BaseEventHelper {

    private static boolean enabled = true;

    protected static void unregisterEvent(Message2 msg) {
        MyApplication app = MyApplication.getInstance();

        app.detachHandler(msg);
    }
}
