/*
 * Static helpers let app code send data to the watch without holding the connection. Each send
 * method builds a message object, turns it into JSON with Gson and passes the string to sendMsg,
 * which posts it on the default EventBus for ProviderService to write to its socket. init checks
 * whether the Samsung Accessory SDK can run on this device, and isServiceConnected reads the
 * connection flag that ProviderService keeps. The class holds no state of its own, so sends reach
 * the watch only while a ProviderService has been created and has a connected socket.
 */
package cn.evvinix.run.gear;

import android.content.Context;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.app.record.biz.ActivityBiz;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.gear.event.SendMsgEvent;
import cn.evvinix.run.gear.message.ActivityOptionMsg;
import cn.evvinix.run.gear.message.ActivitySummaryMsg;
import cn.evvinix.run.gear.message.EmotionMsg;
import cn.evvinix.run.gear.message.RunningDataMsg;
import cn.evvinix.run.utils.LogUtil2;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 和Gear传输数据帮助类
 */

public class GearUtil {

    private static final String TAG = "GearUtil";

    /**
     * Converts each LiveMessageBean into an EmotionMsg, one for one and in the same order, copying
     * type, content, sender name, icon URL, post time, duration and sender id. The only derived
     * value is the index argument.
     */
    private static List<EmotionMsg> buildEmotionMsg(List<LiveMessageBean> list) {
        List<EmotionMsg> emotionMsgList = new ArrayList<>();
        // index is not reset inside the loop, so an item that is not contentType 3 gets the index
        // of the last type-3 item before it, or 0 if none came first. For types [3 "5", 1, 3 "2",
        // 1] the indexes are 5, 5, 2, 2. A type-3 item whose content is not an integer makes
        // Integer.valueOf throw NumberFormatException, and that exception leaves the method.
        int index=0;
        for (LiveMessageBean liveMessageBean : list) {
            if (liveMessageBean.contentType==3){
                // A contentType 3 item (a watcher's cheer) carries its index as text in content.
                index= Integer.valueOf(liveMessageBean.content);
            }
            EmotionMsg emotionMsg = new EmotionMsg(liveMessageBean.contentType, liveMessageBean.content, index,
                    liveMessageBean.senderNickname, liveMessageBean.senderIconUrl, liveMessageBean.postTime,
                    liveMessageBean.duration,liveMessageBean.senderUserid);
            emotionMsgList.add(emotionMsg);
        }
        return emotionMsgList;
    }

    /**
     * Builds a new SA instance on each call and keeps nothing, so this only probes whether the SDK
     * is usable. It returns true only when initialize does not throw and isFeatureEnabled reports
     * true. Any exception gives false.
     */
    public static boolean init(Context context){
        LogUtil2.debug(TAG, "init() called with: ");
        SA mAccessory = new SA();
        boolean initSuccess;
        try{
            mAccessory.initialize(context);
            initSuccess = mAccessory.isFeatureEnabled(0);
            LogUtil2.debug(TAG, "init:  versionCode = " + mAccessory.getVersionCode()+" versionName = "+mAccessory.getVersionName());
        }catch (SsdkUnsupportedException exception) {
            // try to handle SsdkUnsupportedException
            switch (exception.getType()){
                case SsdkUnsupportedException.VENDOR_NOT_SUPPORTED :
                case SsdkUnsupportedException.DEVICE_NOT_SUPPORTED :
                    LogUtil2.error(TAG, "DEVICE_NOT_SUPPORTED");
                    break;

                case SsdkUnsupportedException.LIBRARY_NOT_INSTALLED :
                    LogUtil2.error(TAG, "You need to install Samsung Accessory SDK to use this application.");
                    break;
                case SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED :
                    LogUtil2.error(TAG, "You need to update Samsung Accessory SDK to use this application.");
                    break;

                // The recommended-update case also falls through to initSuccess = false, so init
                // reports failure for it as well as for the hard errors above.
                case SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED :
                    LogUtil2.error(TAG, "We recommend that you update your Samsung Accessory SDK before using this application.");
                    break;
            }
                /*
                 * Your application can not use Samsung Accessory SDK. You application should work smoothly
                 * without using this SDK, or you may want to notify user and close your application gracefully
                 * (release resources, stop Service threads, close UI threads, etc.)
                 */
            initSuccess = false;
        }catch (Exception exception){
            // Any other exception, runtime ones from the SDK included, is logged only at debug
            // level and also yields false.
            LogUtil2.debug(TAG, "init: "+exception.getMessage());
            initSuccess = false;
        }
        LogUtil2.debug(TAG, "init() returned: " + initSuccess);
        return initSuccess;
    }

    /**
     * Reads the static flag that ProviderService sets when a socket is accepted and clears in
     * closeConnection. It does not query the SDK.
     */
    public static boolean isServiceConnected() {
        return ProviderService.isConnected();
    }

    public static void sendActivityFinished() {
        LogUtil2.debug(TAG, "sendActivityFinished() called with: ");
        // The four activity-state senders differ only in the code passed to ActivityOptionMsg:
        // started 0, pause 1, resume 2, finished 3. The watch side must read the same codes.
        ActivityOptionMsg activityOptionMsg = new ActivityOptionMsg(3);
        sendMsg(new Gson().toJson(activityOptionMsg));
    }

    public static void sendActivityPause() {
        LogUtil2.debug(TAG, "sendActivityPause() called with: ");
        ActivityOptionMsg activityOptionMsg = new ActivityOptionMsg(1);
        sendMsg(new Gson().toJson(activityOptionMsg));
    }

    public static void sendActivityResume() {
        LogUtil2.debug(TAG, "sendActivityResume() called with: ");
        ActivityOptionMsg activityOptionMsg = new ActivityOptionMsg(2);
        sendMsg(new Gson().toJson(activityOptionMsg));
    }

    public static void sendActivityStarted() {
        LogUtil2.debug(TAG, "sendActivityStarted() called with: ");
        ActivityOptionMsg activityOptionMsg = new ActivityOptionMsg(0);
        sendMsg(new Gson().toJson(activityOptionMsg));
    }

    public static void sendActivitySummaryMsg(float totalDistance, int duration) {
        LogUtil2.debug(TAG, "sendActivitySummaryMsg() called with: distance = [" + totalDistance + "], " +
                "count = [" + duration + "]");
        ActivitySummaryMsg summaryMsg = new ActivitySummaryMsg(totalDistance, duration);
        sendMsg(new Gson().toJson(summaryMsg));
    }

    public static void sendLiveComments(List<LiveMessageBean> liveMessageBeanList) {
        LogUtil2.debug(TAG, "sendLiveComments: ");
        // A null or empty list sends nothing at all, so the watch gets no empty array.
        if (liveMessageBeanList != null && liveMessageBeanList.size() > 0) {

            List<EmotionMsg> emotionMsg = buildEmotionMsg(liveMessageBeanList);
            // The TypeToken gives Gson the element type of the list, so the result is a JSON array
            // of EmotionMsg objects.
            Type listType = new TypeToken<List<EmotionMsg>>() {
            }.getType();
            sendMsg(new Gson().toJson(emotionMsg, listType));
        }
    }

    public static void sendLiveEmotions(List<LiveMessageBean> liveMessageBeanList) {
        LogUtil2.debug(TAG, "sendLiveEmotions");
        if (liveMessageBeanList != null && liveMessageBeanList.size() > 0) {

            List<EmotionMsg> emotionMsg = buildEmotionMsg(liveMessageBeanList);
            Type listType = new TypeToken<List<EmotionMsg>>() {
            }.getType();
            sendMsg(new Gson().toJson(emotionMsg, listType));
        }
    }

    /**
     * Every outgoing message is a JSON string wrapped in SendMsgEvent and handed to EventBus.getDefault().post.
     */
    private static void sendMsg(String msgJson) {
        LogUtil2.debug(TAG, "sendMsg() called with: msgJson = [" + msgJson + "]");
        SendMsgEvent sendMsgEvent=new SendMsgEvent(msgJson);
        // EventBus hands the event to ProviderService.onEvent, which writes it to the watch. If no
        // ProviderService is registered, nothing is sent and the caller gets no error. With the
        // onEvent naming, EventBus runs the handler on the posting thread, so the socket write
        // happens on the caller's thread.
        EventBus.getDefault().post(sendMsgEvent);
    }

    public static void sendRunningData(float totalDistance, float elevation, int totalDuration, int steps,
                                       String minsPerKM) {
        LogUtil2.debug(TAG, "sendRunningData() called with: mTotalDistance = [" + totalDistance +
                "], elevation = [" + elevation + "], mTotalDuration = [" + totalDuration + "], steps = [" + steps + "]," +
                " minsPerKM = [" + minsPerKM + "]");
        // Calories come from ActivityBiz.calculateCalories2 using only distance and duration.
        // Elevation, steps and pace do not enter that number; they are only copied into the
        // message.
        int calories = ActivityBiz.calculateCalories2(totalDistance, totalDuration);
        RunningDataMsg runningDataMsg = new RunningDataMsg(totalDistance, elevation, totalDuration, steps,
                calories, minsPerKM);
        sendMsg(new Gson().toJson(runningDataMsg));

    }
}
