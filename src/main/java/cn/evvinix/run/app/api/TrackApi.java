/*
 * Two static wrappers for weight records: uploadTrack sends an AddWeightRequest built from id, m
 * and time, and getTrack sends a WeightListRequest for a time. Each attaches the caller's listener
 * before handing the request to the inherited unregisterEvent.
 */
package cn.evvinix.run.app.api;

import cn.evvinix.run.app.base.BaseEventHelper;
import cn.evvinix.run.message.AddWeightRequest;
import cn.evvinix.run.message.WeightListRequest;
import cn.evvinix.run.net.TimeoutListener;

public class TrackApi extends BaseEventHelper {
    public static void uploadTrack(long id, float m, long time, TimeoutListener listener) {
        AddWeightRequest request = new AddWeightRequest(id, m, time);
        request.setListener(listener);
        unregisterEvent(request);
    }

    public static void getTrack(long time, TimeoutListener listener) {
        WeightListRequest request = new WeightListRequest(time);
        request.setListener(listener);
        unregisterEvent(request);
    }
}
