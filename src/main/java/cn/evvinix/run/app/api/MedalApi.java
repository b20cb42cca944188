/*
 * Static helpers that each wrap one medal request message, log the call, attach the caller's
 * TimeoutListener when one is taken, and hand the message to the inherited unregisterEvent.
 */
package cn.evvinix.run.app.api;

import cn.evvinix.run.app.base.BaseEventHelper;
import cn.evvinix.run.message.MedalListRequest;
import cn.evvinix.run.message.MedalStatisticRequest;
import cn.evvinix.run.message.MedalViewNoticeRequest;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

import java.util.Arrays;

public class MedalApi extends BaseEventHelper {
    public static void getMedals(long requestTimestamp, TimeoutListener listener) {
        LogUtil2.debug("MedalApi", "getMedals timestamp = " + requestTimestamp);
        MedalListRequest request = new MedalListRequest(requestTimestamp);
        request.setListener(listener);
        unregisterEvent(request);
    }

    /**
     * Unlike the other two methods, this one attaches no listener to its request.
     */
    public static void notifyMedalsViewed(Long[] ids) {
        LogUtil2.debug("MedalApi", "MedalViewdNotify medalId = " + Arrays.toString(ids));
        unregisterEvent(new MedalViewNoticeRequest(ids));
    }

    public static void getMedalsOfOthers2(long userId, TimeoutListener listener) {
        LogUtil2.debug("MedalApi", "getMedalsOfOthers() called with: uid = [" + userId + "]");
        // Builds a MedalStatisticRequest for the given user id.
        MedalStatisticRequest request = new MedalStatisticRequest(userId);
        request.setListener(listener);
        unregisterEvent(request);
    }
}
