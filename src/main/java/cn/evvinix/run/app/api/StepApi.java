/*
 * Uploads step counts by wrapping WalkBean entries in a WalkUploadeRequest. Its listener, set
 * through setListener66, receives the WalkUploadeResponse, and the message is then passed to the
 * inherited unregisterEvent.
 */
package cn.evvinix.run.app.api;

import cn.evvinix.run.app.base.BaseEventHelper;
import cn.evvinix.run.message.WalkBean;
import cn.evvinix.run.message.WalkUploadeRequest;
import cn.evvinix.run.message.WalkUploadeResponse;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;

import java.util.ArrayList;
import java.util.List;

public class StepApi extends BaseEventHelper{
    public static void syncStepsOfToday(int steps, int calories, TimeoutListener<WalkUploadeResponse> listener) {
        LogUtil2.debug("StepApi", "syncStepsOfToday: ");
        List<WalkBean> walkBeanList = new ArrayList<>();
        // Builds a one-element list stamped with the current wall-clock time in milliseconds since
        // the epoch, so the entry's time is when this method runs.
        WalkBean walkBean = new WalkBean(System.currentTimeMillis(), steps, calories);
        walkBeanList.add(walkBean);
        WalkUploadeRequest request = new WalkUploadeRequest(walkBeanList);
        request.setListener66(listener);
        unregisterEvent(request);
    }

    public static void syncSteps(List<WalkBean> walkBeanList, TimeoutListener<WalkUploadeResponse> listener) {
        LogUtil2.debug("StepApi", "syncSteps: ");
        WalkUploadeRequest request = new WalkUploadeRequest(walkBeanList);
        request.setListener66(listener);
        unregisterEvent(request);
    }
}
