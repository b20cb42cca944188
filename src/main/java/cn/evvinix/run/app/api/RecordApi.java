/*
 * Static wrappers for activity-record requests. Each builds one request message from its
 * arguments, attaches the caller's TimeoutListener and passes the message to the inherited
 * unregisterEvent; the methods hold no state of their own.
 */
package cn.evvinix.run.app.api;

import cn.evvinix.run.app.base.BaseEventHelper;
import cn.evvinix.run.message.ActivityDetailRequest;
import cn.evvinix.run.message.DeleteActivityRequest;
import cn.evvinix.run.message.IncrementalActivityListRequest;
import cn.evvinix.run.message.MonthsActivityListRequest;
import cn.evvinix.run.net.TimeoutListener;

public class RecordApi extends BaseEventHelper {
    public static void queryRecords(long timeStamp, long lastTimeStamp, TimeoutListener listener) {
        MonthsActivityListRequest request = new MonthsActivityListRequest(timeStamp, lastTimeStamp);
        request.setListener(listener);
        unregisterEvent(request);
    }

    public static void queryUser(long id, TimeoutListener listener) {
        // Builds a DeleteActivityRequest for the given id.
        DeleteActivityRequest request = new DeleteActivityRequest(id);
        request.setListener(listener);
        unregisterEvent(request);
    }

    public static void queryGoals(long id, long time, TimeoutListener listener) {
        // Sends an IncrementalActivityListRequest with the id and the time, in that order.
        IncrementalActivityListRequest request = new IncrementalActivityListRequest(id, time);
        request.setListener(listener);
        unregisterEvent(request);
    }

    public static void queryRoutes(long size, long lastTimestamp, TimeoutListener listener) {
        // Arguments reach ActivityDetailRequest in reverse of the parameter order: lastTimestamp
        // first, then size.
        ActivityDetailRequest request = new ActivityDetailRequest(lastTimestamp, size);
        request.setListener(listener);
        unregisterEvent(request);
    }
}
